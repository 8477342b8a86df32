/*
 * Checks the marks of message text: escape doubles every tilde and unescape halves them, an id
 * mark "~[ID:" plus six characters and "]" is generated, read and cut off the text, and a receipt
 * built from that id yields the id back.
 */
package com.dalromex.vcall.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvatra.messages.Message;

import org.junit.Test;

/** The marks a SIP message carries: the text's escaping, its id and the delivery receipt's id. */
public class MessageMarksTest {

	@Test
	public void tildesAreDoubledOnTheWayOutAndHalvedOnTheWayIn() {
		assertEquals("a~~b~~~~c", MessageBodyEscapingHelper.escape("a~b~~c"));
		assertEquals("a~b~~c", MessageBodyEscapingHelper.unescape("a~~b~~~~c"));
	}

	@Test
	public void theIdMarkIsMadeReadAndCutOffAndTheReceiptCarriesTheSameId() {
		String mark = Message.createOnOutgoingMessageConfirmationId();
		assertTrue(mark, mark.matches("~\\[ID:[0-9a-f-]{6}\\]"));
		// Only the leading mark is read; the later "~~[ID:x]" is escaped body text and stays in
		// the text.
		String id = Message.getVippieIDId(mark + "hi ~~[ID:x]");
		assertEquals(mark, Message.createOnOutgoingMessageConfirmationId(id));
		assertEquals("hi ~~[ID:x]", Message.trimConfirmationMark(mark + "hi ~~[ID:x]"));

		String receipt = Message.createOnIncomingMessageConfirmationId(id);
		assertEquals(id, Message.getVippieConfId(receipt));
		// A receipt carries no id mark, so asking it for one gives "".
		assertEquals("", Message.getVippieIDId(receipt));
	}

	@Test
	public void aTextWithoutMarksHasNoIdsAndStaysWhole() {
		assertEquals("", Message.getVippieIDId("plain"));
		// "[CONF:1]" without the leading tilde is not a receipt mark, so no id is found.
		assertEquals("", Message.getVippieConfId("plain [CONF:1]"));
		assertEquals("plain", Message.trimConfirmationMark("plain"));
	}
}
