/*
 * Parses SIP addresses in the forms the app meets and builds them back as strings, checking each
 * part that SipUri keeps.
 */
package com.jalvatra.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.http.ParseException;
import org.junit.Test;

public class SipUriTest {

	@Test
	public void parsesNameAddressWithParamsAndDropsHeaderParams() {
		// Parameters inside the angle brackets stay with the URI, leading semicolon included,
		// while the tag after the closing bracket is dropped.
		SipUri uri = SipUri.parse("\"Bob Smith\" <sip:bob@sip.example;transport=tcp>;tag=1234");

		assertEquals("bob", uri.getUser());
		assertEquals("sip.example", uri.getHost());
		assertEquals("Bob Smith", uri.getDisplayName());
		assertEquals(";transport=tcp", uri.getParams());
		assertEquals("sip:bob@sip.example;transport=tcp", uri.getUriStringWithScheme());
	}

	@Test
	public void parsesBareNumberWithGivenDisplayName() {
		SipUri uri = SipUri.parse("750", "Voicemail");

		assertEquals("750", uri.getUser());
		assertTrue(uri.hasEmptyHost());
		assertEquals("Voicemail", uri.getDisplayName());
		// With no host, the string has no @ part.
		assertEquals("sip:750", uri.getUriStringWithScheme());
	}

	@Test
	public void parsesUserAtHostWithPortAndNoScheme() {
		SipUri uri = SipUri.parse("alice@sip.example:5070");

		assertEquals("alice", uri.getUser());
		// The port stays in the host, and the display name falls back to the user.
		assertEquals("sip.example:5070", uri.getHost());
		assertEquals("alice", uri.getDisplayName());
		assertFalse(uri.hasEmptyHost());
	}

	@Test
	public void buildsWithNewHostKeepingTheRest() {
		// The outer create takes the user, display name and params from the inner URI and sets
		// only the new host.
		SipUri uri = SipUri.create(SipUri.create("bob", "", "Bob", ";lr"), "sip.example");

		assertEquals("sip:bob@sip.example;lr", uri.getUriStringWithScheme());
		assertEquals("\"Bob\" sip:bob@sip.example;lr", uri.getUriStringWithSchemeWithDisplayname());
		assertEquals(SipUri.parse("sip:bob@sip.example;lr"), uri);
	}

	@Test(expected = ParseException.class)
	public void rejectsTextWithoutUser() {
		// Text with no user, here only spaces, is refused with the Apache HTTP ParseException.
		SipUri.parse("  ");
	}
}
