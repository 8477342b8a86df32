/*
 * Turns a voicemail-list XML reply into VoiceMessage objects and collects them in a list held by
 * the instance. parse first decodes XML entities in the whole text, then builds a DOM with doctype
 * declarations disallowed where the parser supports it. It treats each element child of the
 * document's first node as one message and matches known child element names, ignoring case, onto
 * its fields. It returns false when no document is produced, and repeated calls add to the same
 * list.
 */
package com.dalromex.vcall.features.voicemail;

import com.jalvatra.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VoicemailXmlParser {

	public static final int TYPE_NEW = 0; // default type

	public static final int TYPE_UNHEARD = 1;

	public static final int TYPE_OLD = 2; // old voicemail

	/**
	 * This is a filter code used by VoicemailList to select new and unheard messages together; it
	 * is not a stored message type.
	 */
	public static final int GET_NEW_UNHEARD = 4;

	/**
	 * The list is never cleared, so each parse call appends to it.
	 */
	private ArrayList<VoiceMessage> VoiceMessages = new ArrayList<VoicemailXmlParser.VoiceMessage>();

	public VoicemailXmlParser() {
	}

	public Boolean parse(final String response) {
		// Entities are decoded before parsing, so markup written as &lt;tag&gt; is parsed as
		// elements; text values are decoded too.
		final String xml = StringEscapeUtils.unescapeXml(response);

		DocumentBuilderFactory factory;
		DocumentBuilder builder;
		factory = DocumentBuilderFactory.newInstance();
		// Keep DTDs and external entities out of the parsed document
		factory.setExpandEntityReferences(false);
		try {
			// If the parser rejects this feature, the exception is only logged and parsing goes
			// on.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (final ParserConfigurationException e) {
			Log.d("Doctype restriction not supported by parser");
		}

		builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (final ParserConfigurationException e) {
			e.printStackTrace();
		}

		InputStream is = null;
		try {
			is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Create a new document from input source.
		Document dom = null;
		try {
			dom = builder.parse(is);
		} catch (final SAXException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}

		if (dom != null) {

			// The id, caller_ani, display_name, message_type, message_start
			// and duration of each voicemail message are child elements of
			// the nodes under the root element
			final Node parentNode = dom.getChildNodes().item(0);

			Log.d("Parent node to: " + parentNode.getNodeName());
			final NodeList listNode = parentNode.getChildNodes();

			dom.getElementsByTagName("voicemail_message").getLength();
			for (int i = 0; i < listNode.getLength(); i++) {
				// Whitespace text nodes between message elements are skipped.
				if (listNode.item(i).getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				final NodeList node = listNode.item(i).getChildNodes();
				final VoiceMessage message = new VoiceMessage();

				for (int j = 0; j < node.getLength(); j++) {
					final Node child = node.item(j);
					final String name = child.getNodeName();

					// Empty elements have no first child and are skipped, so the field keeps its
					// default; for example, <duration/> leaves 0.
					if (child.getFirstChild() != null) {
						if (name.equalsIgnoreCase("id")) {
							final String string = new String(child.getFirstChild().getNodeValue());
							message.id = string;

						} else if (name.equalsIgnoreCase("caller_ani")) {
							final String string = new String(child.getFirstChild().getNodeValue());
							message.from = string;
						} else if (name.equalsIgnoreCase("display_name")) {
							final String string = new String(child.getFirstChild().getNodeValue());
							message.displayName = string;
						} else if (name.equalsIgnoreCase("message_type")) {
							// Non-numeric text makes new Integer throw NumberFormatException,
							// which parse does not catch; the same holds for duration.
							final Integer integer = new Integer(child.getFirstChild().getNodeValue());
							message.type = integer;
						} else if (name.equalsIgnoreCase("message_start")) {
							final String string = new String(child.getFirstChild().getNodeValue());
							message.date = string;
						} else if (name.equalsIgnoreCase("duration")) {
							final Integer integer = new Integer(child.getFirstChild().getNodeValue());
							message.duration = integer;
						}
					}
				}
				// Every element child yields a message, even one with no matching fields, in which
				// case all its defaults remain.
				this.VoiceMessages.add(message);
			}
		} else {
			Log.d("Dom is null, exiting");
			return false;
		}
		return true;
	}

	public ArrayList<VoiceMessage> getVoiceMessages() {
		return this.VoiceMessages;
	}

	/**
	 * This is an inner class, so each instance needs an enclosing parser.
	 */
	public class VoiceMessage {
		public VoiceMessage() {
		}

		public String from = "";

		public String displayName = "";

		public String date = "";

		public String id = "";

		public int duration = 0;

		/**
		 * Messages with no message_type element count as new.
		 */
		public int type = VoicemailXmlParser.TYPE_NEW;

	}
}
