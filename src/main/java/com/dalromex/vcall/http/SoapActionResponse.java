/*
 * Result of a SOAP call: a status code, plus the reply object on success or the caught exception
 * on failure. SoapRequestAsyncTask sets RESPONSE_CODE_OK with a reply, or RESPONSE_CODE_FAILED
 * with a null reply.
 */
package com.dalromex.vcall.http;

import org.ksoap2.serialization.SoapObject;

public class SoapActionResponse {
	private final int status;
	private final SoapObject response;
	private final Exception exception;
	
	public SoapActionResponse(int status, SoapObject response, Exception ex) {
		this.status = status;
		this.response = response;
		this.exception = ex;
	}

	public int getStatus() {
		return status;
	}

	public SoapObject getResponse() {
		return response;
	}

	public Exception getException() {
		return exception;
	}
	
	public static int RESPONSE_CODE_OK = 1;
	public static int RESPONSE_CODE_FAILED = 2;
}
