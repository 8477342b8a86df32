/*
 * Checks that findActivationCode takes the first stand-alone four-digit group of at least 1000,
 * and returns null when there is none or the text is null.
 */
package com.dalromex.vcall.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ActivationCodeFromSmsTest {

	@Test
	public void codeIsTheFirstStandAloneValidFourDigitGroup() {
		assertEquals("4821", ActivationCodeFromSms.findActivationCode("Your activation code: 4821"));
		// 0048 is below 1000, 600100200 is not four digits
		assertEquals("7315", ActivationCodeFromSms.findActivationCode("From 0048 600100200 code 7315."));
		// Every group here is either below 1000 or shorter than four digits.
		assertNull(ActivationCodeFromSms.findActivationCode("call 0048 600 100 200"));
		assertNull(ActivationCodeFromSms.findActivationCode(null));
	}
}
