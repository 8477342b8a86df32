/*
 * Sends the same POST as its parent but authorizes it with the stored username and password,
 * joined as name:password and Base64-encoded into a Basic Authorization header.
 */
package com.dalromex.vcall.http;

import com.dalromex.vcall.VippieApplication;
import com.jalvatra.settings.Settings;

import org.jivesoftware.smack.util.Base64;

public class FastPostHttpUserAuth extends FastPostHttp {
	

	public static final String AUTH_FORMAT = "%s:%s";
	

	@Override
	protected void setPostAuthorizationHeader() {		
		Settings settings = VippieApplication.getSettings();
		
		String base = String.format(AUTH_FORMAT, settings.getUserName(), settings.getPassword());
		
		mPost.setHeader("Authorization", "Basic " + Base64.encodeBytes(base.getBytes()));
	}
}
