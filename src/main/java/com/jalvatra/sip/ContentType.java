/*
 * Contract for a handler that processes one received message of a given content type.
 */
package com.jalvatra.sip;

public interface ContentType {
	public void handleContent(ISipManager manager, ISipMessagesManager.Message message);
	public String getContentType();
}
