/*
 * Describes one HTTP call for HttpRequestAsyncTask: the URL, an optional body, GET or POST, and
 * how a 200 response body becomes an HttpActionResponse.
 */
package com.dalromex.vcall.http;

import org.apache.http.entity.StringEntity;

public interface IHttpAction {
	public String getUrl();
	public StringEntity getRequestBody();
	public HttpMethod getHttpMethod();
	public HttpActionResponse getActionResponse(String response);
	public void setUrl(String... params);
	public void setRequestBody(String[] params);
	
	public enum HttpMethod{
		GET,
		POST		
	}
}
