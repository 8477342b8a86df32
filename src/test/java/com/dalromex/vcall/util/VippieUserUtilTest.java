/*
 * Checks the account field rules of VippieUserUtil and EmailValidator with one passing sample and
 * several failing samples for each rule. The id check answers with the string resource that names
 * the rule a sample breaks.
 */
package com.dalromex.vcall.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalromex.vcall.R;

import org.junit.Test;

public class VippieUserUtilTest {

	@Test
	public void idChecksExplainTheFirstBrokenRule() {
		assertEquals(R.string.set_username_msg_username_correct, VippieUserUtil.isVippieIdValidWithExplain("john12"));
		// Six letters and digits pass while four letters are too short; a leading digit and an
		// underscore each get their own message, even at six or seven characters.
		assertEquals(R.string.set_username_msg_username_is_to_short, VippieUserUtil.isVippieIdValidWithExplain("john"));
		assertEquals(R.string.set_username_msg_username_can_t_start_with_number,
				VippieUserUtil.isVippieIdValidWithExplain("1john2"));
		assertEquals(R.string.set_username_msg_only_letters_and_numbers,
				VippieUserUtil.isVippieIdValidWithExplain("john_12"));
		assertFalse(VippieUserUtil.isVippieIdValid("jo hn12"));
	}

	@Test
	public void passwordNeedsSixCharacters() {
		// Five characters fail and six pass, and a null password is refused instead of throwing.
		assertFalse(VippieUserUtil.isValidPassword("12345"));
		assertTrue(VippieUserUtil.isValidPassword("123456"));
		assertFalse(VippieUserUtil.isPasswordLongEnough(null));
	}

	@Test
	public void emailNeedsLocalPartAndDottedDomain() {
		assertTrue(EmailValidator.isValidEmail("john.b@mail.example.com"));
		assertFalse(EmailValidator.isValidEmail("john@mail"));
		assertFalse(EmailValidator.isValidEmail("john b@mail.com"));
		assertFalse(EmailValidator.isValidEmail(null));
	}
}
