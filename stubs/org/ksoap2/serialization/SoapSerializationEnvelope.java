/*
 * Stand-in for ksoap2-android (org.ksoap2), a SOAP client library not served by any Maven
 * registry: the envelope that writes a SoapObject request and reads the answer into SoapObjects.
 * Writing: properties become child elements; with dotNet they take the namespace of their parent
 * and no type, otherwise they are unqualified and carry an xsi:type. Reading: an element with
 * child elements, or with no content at all, becomes a SoapObject (its attributes kept); an
 * element holding only text becomes that text (a String); xsi:nil="true" becomes null.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {
	private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * The result held by the answer element: its only property, all its properties as a Vector
	 * when there are several, or null when there are none.
	 */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		if (!(bodyIn instanceof SoapObject)) {
			return bodyIn;
		}
		SoapObject body = (SoapObject) bodyIn;
		if (body.getPropertyCount() == 0) {
			return null;
		}
		if (body.getPropertyCount() == 1) {
			return body.getProperty(0);
		}
		Vector<Object> all = new Vector<Object>();
		for (int i = 0; i < body.getPropertyCount(); i++) {
			all.add(body.getProperty(i));
		}
		return all;
	}

	@Override
	protected void writeBody(StringBuilder xml) {
		SoapObject request = (SoapObject) bodyOut;
		xml.append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace() == null ? "" : request.getNamespace())).append("\">");
		writeProperties(xml, request);
		xml.append("</").append(request.getName()).append('>');
	}

	private void writeProperties(StringBuilder xml, SoapObject object) {
		for (int i = 0; i < object.getPropertyCount(); i++) {
			String name = object.getPropertyName(i);
			Object value = object.getProperty(i);
			xml.append('<').append(name);
			if (value instanceof SoapObject) {
				SoapObject child = (SoapObject) value;
				String namespace = child.getNamespace() == null ? "" : child.getNamespace();
				if (!dotNet || !namespace.equals(object.getNamespace())) {
					xml.append(" xmlns=\"").append(escape(namespace)).append('"');
				}
				xml.append('>');
				writeProperties(xml, child);
			} else {
				if (!dotNet) {
					xml.append(" xmlns=\"\"");
				}
				if (value == null) {
					xml.append(" xsi:nil=\"true\"/>");
					continue;
				}
				if (!dotNet) {
					xml.append(" xsi:type=\"xsd:").append(xsdType(value)).append('"');
				}
				xml.append('>').append(escape(value.toString()));
			}
			xml.append("</").append(name).append('>');
		}
	}

	private static String xsdType(Object value) {
		if (value instanceof Integer) {
			return "int";
		} else if (value instanceof Long) {
			return "long";
		} else if (value instanceof Double) {
			return "double";
		} else if (value instanceof Float) {
			return "float";
		} else if (value instanceof Boolean) {
			return "boolean";
		}
		return "string";
	}

	private static String escape(String text) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&apos;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	@Override
	protected Object parseBody(Element content) {
		return read(content);
	}

	private Object read(Element element) {
		if ("true".equals(element.getAttributeNS(XSI, "nil"))) {
			return null;
		}
		boolean hasChildElements = firstChildElement(element, null) != null;
		String text = element.getTextContent();
		if (!hasChildElements && text.length() > 0) {
			return text;
		}
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			if (!XMLNS.equals(attribute.getNamespaceURI())) {
				object.addAttribute(attribute.getLocalName(), attribute.getValue());
			}
		}
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				object.addProperty(node.getLocalName(), read((Element) node));
			}
		}
		return object;
	}
}
