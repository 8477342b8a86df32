/*
 * Authenticates with fixed credentials instead of settings: the constant is split at ':' into the
 * user name and the password.
 */
package com.dalromex.vcall.http;

import org.apache.http.auth.UsernamePasswordCredentials;

public abstract class HttpRequestToWebApiAsyncTask extends HttpRequestAsyncTask {
	protected UsernamePasswordCredentials getCredential(){
		String keyPassword = "API_USER:API_PASSWORD";
		String[] splited = keyPassword.split(":");
		return new UsernamePasswordCredentials(splited[0], splited[1]);
	}
}
