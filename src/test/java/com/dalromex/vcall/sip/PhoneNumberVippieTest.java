/*
 * Fixes how PhoneNumberVippie turns typed numbers into country code plus digits, and how
 * getRawNumber strips a given country code.
 */
package com.dalromex.vcall.sip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhoneNumberVippieTest {

	@Test
	public void typedNumbersBecomeCountryCodeAndDigits() {
		assertEquals("48600100200", PhoneNumberVippie.vippieParseStandard("+48 600-100-200", "48"));
		assertEquals("48600100200", PhoneNumberVippie.vippieParseStandard("0048600100200", "48"));
		// A single leading zero is dropped and replaced by the country code 48.
		assertEquals("48600100200", PhoneNumberVippie.vippieParseStandard("0600100200", "48"));
		assertEquals("48600100200", PhoneNumberVippie.vippieParseStandard("600 100 200", "48"));
		// A leading 011 is read as an international prefix, so the given code 48 is not added.
		assertEquals("15550100", PhoneNumberVippie.vippieParseStandard("011 1 555 0100", "48"));
		// applied twice (LoginActivity does) the result stays the same
		assertEquals("48600100200", PhoneNumberVippie.vippieParseStandard("48600100200", "48"));
		// without a country code a national number keeps its digits
		assertEquals("0600100200", PhoneNumberVippie.vippieParseStandard("0600100200", ""));
	}

	@Test
	public void rawNumberDropsOnlyTheGivenCountryCode() {
		assertEquals("600100200", PhoneNumberVippie.getRawNumber("+48 600 100 200", "48"));
		// A different country code is not stripped; only its plus sign and spaces go.
		assertEquals("4420123456", PhoneNumberVippie.getRawNumber("+44 20 123456", "48"));
	}
}
