/*
 * Feeds MainVoicemailActivity.parse text shaped like the SIP MESSAGE: a SIPLINK_COMMAND
 * VOICEMAIL_MESSAGES prefix, then a voicemail_messages element wrapping voicemail_message entries.
 * The static VoiceMessagesList is cleared before each test. parse merges into it by id: a later
 * list updates the known ids in place and appends new ones in order.
 */
package com.dalromex.vcall.features.voicemail;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The voicemail list as the SIP server's MESSAGE carries it, merged into the app's list. */
public class VoicemailListParseTest {

	private static String body(String... messages) {
		StringBuilder body = new StringBuilder("SIPLINK_COMMAND VOICEMAIL_MESSAGES <voicemail_messages>");
		for (String m : messages) {
			body.append(m);
		}
		return body.append("</voicemail_messages>").toString();
	}

	private static String message(String id, int type) {
		// Only the id and message_type vary; the other fields are fixed so the first test can
		// check each one.
		return "<voicemail_message><id>" + id + "</id><caller_ani>15550177</caller_ani><display_name>Ann Smith</display_name>"
				+ "<message_type>" + type + "</message_type><message_start>2026-12-01 10:20:30</message_start>"
				+ "<duration>75</duration></voicemail_message>";
	}

	@Before
	public void emptyList() {
		MainVoicemailActivity.VoiceMessagesList.clear();
	}

	@Test
	public void eachMessageIsReadWithItsFields() {
		// message_type 0 reads as TYPE_NEW and 2 as TYPE_OLD.
		MainVoicemailActivity.parse(body(message("7", 0), message("8", 2)));

		assertEquals(2, MainVoicemailActivity.VoiceMessagesList.size());
		VoicemailXmlParser.VoiceMessage first = MainVoicemailActivity.VoiceMessagesList.get(0);
		assertEquals("7", first.id);
		assertEquals("15550177", first.from);
		assertEquals("Ann Smith", first.displayName);
		assertEquals(VoicemailXmlParser.TYPE_NEW, first.type);
		assertEquals("2026-12-01 10:20:30", first.date);
		assertEquals(75, first.duration);
		assertEquals(VoicemailXmlParser.TYPE_OLD, MainVoicemailActivity.VoiceMessagesList.get(1).type);
	}

	@Test
	public void aLaterListUpdatesTheKnownMessagesAndAddsTheNewOnes() {
		MainVoicemailActivity.parse(body(message("7", 0)));
		// Id 7 keeps position 0 but takes type 1, TYPE_UNHEARD, and id 9 is appended after it.
		MainVoicemailActivity.parse(body(message("7", 1), message("9", 0)));

		assertEquals(2, MainVoicemailActivity.VoiceMessagesList.size());
		assertEquals(VoicemailXmlParser.TYPE_UNHEARD, MainVoicemailActivity.VoiceMessagesList.get(0).type);
		assertEquals("9", MainVoicemailActivity.VoiceMessagesList.get(1).id);
	}

	@Test
	public void anIndentedListGivesOnlyItsMessages() {
		// Whitespace between the elements must not turn into extra messages.
		MainVoicemailActivity.parse(body("\n  ", message("7", 0), "\n  ", message("8", 2), "\n"));

		assertEquals(2, MainVoicemailActivity.VoiceMessagesList.size());
		assertEquals("7", MainVoicemailActivity.VoiceMessagesList.get(0).id);
		assertEquals("8", MainVoicemailActivity.VoiceMessagesList.get(1).id);
	}

	@Test
	public void aMessageWithoutAVoicemailListChangesNothing() {
		// Another command, and an empty list, both leave the list empty.
		MainVoicemailActivity.parse("SIPLINK_COMMAND ACCOUNT_STATE 12.50");
		MainVoicemailActivity.parse(body());

		assertEquals(0, MainVoicemailActivity.VoiceMessagesList.size());
	}
}
