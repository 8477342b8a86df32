/*
 * Doubles each "~" in a message body and reverses it, e.g. "a~b" becomes "a~~b" and back.
 */
package com.dalromex.vcall.messages;

public class MessageBodyEscapingHelper {
	
	public static String escape(String body) {
		return body.replaceAll("~", "~~");
	}

	public static String unescape(String body) {
		return body.replaceAll("~~", "~");
	}
}
