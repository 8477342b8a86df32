package com.dalromex.vcall.service.xmpp;

/**
 * Signals an error condition that occurred while performing an xmpp operation.
 */
public class XmppException extends Exception {
	private static final long serialVersionUID = -7428139938695879675L;

	/**
	 * Can be null, since no constructor checks it. toString then throws NullPointerException.
	 */
	private XmppError mError;

	/**
	 * Constructs a new XmppException object
	 * 
	 * @param error
	 *            the xmpp error that occurred
	 */
	public XmppException(XmppError error) {
		// No detail message or cause is set, so getMessage() and getCause() return null.
		mError = error;
	}

	/**
	 * Constructs a new XmppException object
	 * 
	 * @param error
	 *            the xmpp error that occurred
	 * @param detailMessage
	 *            the detail message for this exception
	 * @param throwable
	 *            the throwable object that caused this exception to be thrown
	 */
	public XmppException(XmppError error, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		mError = error;
	}

	/**
	 * Constructs a new XmppException object
	 * 
	 * @param error
	 *            the xmpp error that occurred
	 * @param detailMessage
	 *            the detail message for this exception
	 */
	public XmppException(XmppError error, String detailMessage) {
		super(detailMessage);
		mError = error;
	}

	/**
	 * Constructs a new XmppException object
	 * 
	 * @param error
	 *            the xmpp error that occurred
	 * @param throwable
	 *            the throwable object that caused this exception to be thrown
	 */
	public XmppException(XmppError error, Throwable throwable) {
		super(throwable);
		mError = error;
	}

	/**
	 * Returns the xmpp error that was associated with this object
	 * 
	 * @return Returns the xmpp error that was associated with this object
	 */
	public XmppError getError() {
		return mError;
	}

	/**
	 * Reports only the error. The detail message and cause are not included.
	 */
	@Override
	public String toString() {
		return mError.toString();
	}
}
