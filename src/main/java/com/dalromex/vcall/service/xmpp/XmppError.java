package com.dalromex.vcall.service.xmpp;

/**
 * An error of an XMPP operation. Callers test the code: 7 means the account is not registered.
 */
public class XmppError {

	private final int mErrorCode;
	private final String mDescription;

	public XmppError(int errorCode, String description) {
		mErrorCode = errorCode;
		mDescription = description;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public String toString() {
		return String.format("XmppError code: %d description: %s", mErrorCode, mDescription);
	}
}
