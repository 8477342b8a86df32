/*
 * Checks how RegistrationSmsStateChecker.parseState reads a reply: a bare numeric state code comes
 * back as an int, and an empty or non-numeric reply yields SMS_STATE_UNKNOWN.
 */
package com.dalromex.vcall.registration.number;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RegistrationSmsStateCheckerTest {

	@Test
	public void replyIsTheBareStateCodeAndAnythingElseMeansAskAgain() {
		assertEquals(0, RegistrationSmsStateChecker.parseState("0"));
		// Surrounding whitespace, here a leading space and a trailing newline, is tolerated, so "
		// 4\n" still gives 4.
		assertEquals(4, RegistrationSmsStateChecker.parseState(" 4\n"));
		assertEquals(RegistrationSmsStateChecker.SMS_STATE_UNKNOWN, RegistrationSmsStateChecker.parseState(""));
		assertEquals(RegistrationSmsStateChecker.SMS_STATE_UNKNOWN, RegistrationSmsStateChecker.parseState("error"));
	}
}
