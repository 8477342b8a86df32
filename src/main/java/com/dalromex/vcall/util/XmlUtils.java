package com.dalromex.vcall.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * DOM helpers for XML bodies held in strings.
 */
public final class XmlUtils {

	private XmlUtils() {
	}

	public static Document createDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * The text inside the node, or "" when the node is missing, so an absent optional element
	 * reads as empty.
	 */
	public static String getNodeTextValue(Node node) {
		if (node == null) {
			return "";
		}
		String text = node.getTextContent();
		return text != null ? text : "";
	}
}
