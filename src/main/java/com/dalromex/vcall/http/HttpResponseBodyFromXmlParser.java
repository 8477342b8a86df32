package com.dalromex.vcall.http;

import com.jalvatra.util.Log;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads XML bodies of HTTP replies.
 */
public class HttpResponseBodyFromXmlParser {

	public HttpResponseBodyFromXmlParser() {
	}

	/**
	 * Countries and their call-through access numbers, in the same order.
	 */
	public static class CallThruNumberArray {
		public CharSequence[] countries;
		public CharSequence[] numbers;

		public CallThruNumberArray(CharSequence[] countries, CharSequence[] numbers) {
			this.countries = countries;
			this.numbers = numbers;
		}
	}

	/**
	 * Reads every &lt;callthru&gt; element with a &lt;country&gt; and a &lt;number&gt; child,
	 * e.g. &lt;callthru&gt;&lt;country&gt;Poland&lt;/country&gt;&lt;number&gt;+48221234567&lt;/number&gt;&lt;/callthru&gt;.
	 * Elements missing either child are skipped; a body that is not XML gives empty arrays.
	 */
	public CallThruNumberArray parseCallThruNumbersFromXml(String xml) {
		List<CharSequence> countries = new ArrayList<CharSequence>();
		List<CharSequence> numbers = new ArrayList<CharSequence>();
		try {
			Document doc = newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			NodeList entries = doc.getElementsByTagName("callthru");
			for (int i = 0; i < entries.getLength(); i++) {
				Element entry = (Element) entries.item(i);
				String country = getChildText(entry, "country");
				String number = getChildText(entry, "number");
				if (country != null && number != null) {
					countries.add(country);
					numbers.add(number);
				}
			}
		} catch (Exception ex) {
			Log.e("HttpResponseBodyFromXmlParser: Problems with parsing call thru numbers Xml", ex);
		}
		Log.d(String.format("HttpResponseBodyFromXmlParser: %d call thru numbers parsed", numbers.size()));
		return new CallThruNumberArray(countries.toArray(new CharSequence[countries.size()]),
				numbers.toArray(new CharSequence[numbers.size()]));
	}

	private static String getChildText(Element parent, String tagName) {
		NodeList nl = parent.getElementsByTagName(tagName);
		if (nl.getLength() == 0) {
			return null;
		}
		return nl.item(0).getTextContent().trim();
	}

	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Refuse DTDs so the reply cannot pull in external entities
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			dbf.setExpandEntityReferences(false);
		}
		return dbf.newDocumentBuilder();
	}
}
