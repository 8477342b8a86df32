package com.jalvatra.sip;

/**
 * Handler for text/plain content type.
 * Passes the message to the messages manager.
 * 
 * @see ContentTypeHandler
 */
public class MessageTextPlain implements ContentType {

	public static final String CONTENT_TYPE = "text/plain";

	@Override
	public void handleContent(ISipManager sipManager, ISipMessagesManager.Message message) {
		// The messages manager must be an AbstractSipMessagesManager, otherwise this cast throws
		// ClassCastException.
		AbstractSipMessagesManager manager = (AbstractSipMessagesManager)sipManager.getMassagesManager();
		manager.onNewMessage(message);
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}
}
