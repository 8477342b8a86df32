package com.dalromex.vcall.service.xmpp;

/**
 * Class that represents either outgoing or incoming XMPP message
 *
 */
public class XmppMessage {
	private String mJid;
	private String mFullJid;
	private String mBody;
	private Object mTag;

	public XmppMessage(String jid, String body) {
		mFullJid = jid;
		mJid = resourceTrimmedJid(jid);
		mBody = body;
	}

	private String resourceTrimmedJid(String jid) {
		int i = jid.lastIndexOf('/');

		return (i >= 0) ? jid.substring(0, i) : jid;
	}

	public String getJid() {
		return mJid;
	}

	public String getFullJid() {
		return mFullJid;
	}
	
	public String getBody() {
		return mBody;
	}

	/**
	 * Application specific tag that can be associated with the message.
	 * 
	 * @param tag
	 *            object to associate with the message
	 */
	public void setTag(Object tag) {
		mTag = tag;
	}

	/**
	 * Returns the object that was associated with the message by calling the
	 * setTag(Object) function
	 * 
	 * @return object that was associated with the message
	 */
	public Object getTag() {
		return mTag;
	}

	@Override
	public String toString() {
		// Logs the full jid, including the resource.
		return String.format("jid: %s body: %s", mFullJid, mBody);
	}
}
