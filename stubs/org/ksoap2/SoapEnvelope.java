/*
 * Stand-in for ksoap2-android (org.ksoap2), a SOAP client library not served by any Maven
 * registry: the SOAP envelope. It writes the request envelope around the body a subclass writes,
 * and reads the answer envelope into bodyIn (a SoapFault when the service answered with a fault).
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {
	public static final int VER12 = 120;
	private static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";
	protected static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public final int version;
	// namespace of the envelope elements for this SOAP version
	protected final String env;
	protected Object bodyOut;
	protected Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
		this.env = version >= VER12 ? ENV12 : ENV11;
	}

	/**
	 * The request document: an envelope whose body holds bodyOut.
	 */
	public String write() {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<soap:Envelope xmlns:soap=\"").append(env).append("\" xmlns:xsi=\"").append(XSI)
				.append("\" xmlns:xsd=\"").append(XSD).append("\">");
		xml.append("<soap:Body>");
		writeBody(xml);
		xml.append("</soap:Body></soap:Envelope>");
		return xml.toString();
	}

	/**
	 * Reads the answer document: the first element in its Body becomes bodyIn.
	 */
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(in);
		} catch (SAXException e) {
			throw new XmlPullParserException("Malformed SOAP answer: " + e.getMessage(), null, e);
		} catch (ParserConfigurationException e) {
			throw new XmlPullParserException("No XML parser: " + e.getMessage(), null, e);
		}
		Element envelope = document.getDocumentElement();
		if (!"Envelope".equals(envelope.getLocalName()) || !env.equals(envelope.getNamespaceURI())) {
			throw new XmlPullParserException("Not a SOAP envelope of this version: " + envelope.getNamespaceURI() + " " + envelope.getLocalName());
		}
		Element body = firstChildElement(envelope, "Body");
		if (body == null) {
			throw new XmlPullParserException("SOAP envelope without Body");
		}
		Element content = firstChildElement(body, null);
		if (content != null && "Fault".equals(content.getLocalName()) && env.equals(content.getNamespaceURI())) {
			bodyIn = readFault(content);
		} else {
			bodyIn = content == null ? null : parseBody(content);
		}
	}

	protected abstract void writeBody(StringBuilder xml);

	protected abstract Object parseBody(Element content);

	/**
	 * SOAP 1.2: Code/Value and Reason/Text; SOAP 1.1: faultcode and faultstring.
	 */
	private SoapFault readFault(Element fault) {
		if (version >= VER12) {
			Element code = firstChildElement(fault, "Code");
			Element reason = firstChildElement(fault, "Reason");
			Element value = code == null ? null : firstChildElement(code, "Value");
			Element text = reason == null ? null : firstChildElement(reason, "Text");
			return new SoapFault(value == null ? null : value.getTextContent().trim(), text == null ? null : text.getTextContent().trim());
		}
		Element code = firstChildElement(fault, "faultcode");
		Element string = firstChildElement(fault, "faultstring");
		return new SoapFault(code == null ? null : code.getTextContent().trim(), string == null ? null : string.getTextContent().trim());
	}

	/**
	 * The first child element with this local name, or the first child element at all when the
	 * name is null.
	 */
	protected static Element firstChildElement(Element parent, String localName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(node.getLocalName()))) {
				return (Element) node;
			}
		}
		return null;
	}
}
