package com.dalromex.vcall.messages;

/**
 * A special message carries a control mark instead of text. In a stored or received body every
 * tilde the user typed is doubled (MessageBodyEscapingHelper), so a body that starts with a single
 * "~[" opens a mark, e.g. "~[LOC J:'...']" or an attachment, and is not text to show.
 */
public class SpecialMessage {

	private static final String MARK_OPEN = "~[";

	public static boolean isSpecialMessage(String body) {
		return body != null && body.startsWith(MARK_OPEN);
	}
}
