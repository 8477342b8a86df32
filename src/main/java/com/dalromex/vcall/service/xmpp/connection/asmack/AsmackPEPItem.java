/*
 * Wraps one PacketExtension as a PEP item and renders it as a pubsub publish request whose node is
 * the wrapped extension's namespace. The namespace is copied in the constructor, so a null item
 * throws NullPointerException there.
 */
package com.dalromex.vcall.service.xmpp.connection.asmack;

import org.jivesoftware.smack.packet.PacketExtension;

public class AsmackPEPItem implements PacketExtension {

	public static final String ELEMENT_NAME = "items";
	private PacketExtension item;
	private String itemId;

	public String namespace;

	public AsmackPEPItem(PacketExtension item) {
		this.item = item;
		this.namespace = item.getNamespace();
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	public PacketExtension getItem() {
		return item;
	}

	@Override
	public String toXML() {

		StringBuffer out = new StringBuffer();
		out.append("<pubsub xmlns='http://jabber.org/protocol/pubsub'>");
		// Example: a wrapped extension in namespace urn:x:mood gives <pubsub ...><publish
		// node="urn:x:mood"><item>its XML</item></publish></pubsub>.
		out.append("<publish node=\"" + namespace + "\">");

		out.append("<item>");
		out.append(item.toXML());
		out.append("</item>");

		out.append("</publish>");
		out.append("</pubsub>");
		return out.toString();

	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
}
