package com.dalromex.vcall.service.pjsip;

/**
 * A failed PJSIP operation; the message names the wrapper call and its status.
 */
public class PJSIPException extends Exception {

	private static final long serialVersionUID = 3925816150432107788L;

	public PJSIPException(String msg) {
		super(msg);
	}
}
