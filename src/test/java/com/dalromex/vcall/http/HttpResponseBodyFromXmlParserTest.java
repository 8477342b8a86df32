/*
 * Checks parseCallThruNumbersFromXml. A callthru entry without a number is dropped, so Spain is
 * skipped and Germany lands at index 1 of the parallel countries and numbers arrays. A body that
 * is not XML gives a zero-length numbers array instead of failing.
 */
package com.dalromex.vcall.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HttpResponseBodyFromXmlParserTest {

	@Test
	public void completeEntriesBecomeCountriesAndNumbers() {
		String xml = "<list><callthru><country>Poland</country><number>+48221234567</number></callthru>"
				+ "<callthru><country>Spain</country></callthru>"
				+ "<callthru><country>Germany</country><number>+4930123456</number></callthru></list>";
		HttpResponseBodyFromXmlParser.CallThruNumberArray cta = new HttpResponseBodyFromXmlParser()
				.parseCallThruNumbersFromXml(xml);
		assertEquals(2, cta.countries.length);
		assertEquals("Germany", cta.countries[1].toString());
		assertEquals("+4930123456", cta.numbers[1].toString());
	}

	@Test
	public void bodyThatIsNotXmlGivesNoEntries() {
		assertEquals(0, new HttpResponseBodyFromXmlParser().parseCallThruNumbersFromXml("404").numbers.length);
	}
}
