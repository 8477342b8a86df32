package com.dalromex.vcall.service.xmpp.connection.asmack;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The pubsub event element of an incoming message, carrying one parsed PEP item
 * (AsmackPEPProvider builds it, AsmackPEPHandler routes it by the item's namespace).
 */
public class AsmackPEPEvent implements PacketExtension {

	public static final String ELEMENT_NAME = "event";
	public static final String NAMESPACE = "http://jabber.org/protocol/pubsub#event";

	private final AsmackPEPItem mItem;

	public AsmackPEPEvent(AsmackPEPItem item) {
		mItem = item;
	}

	public AsmackPEPItem getItem() {
		return mItem;
	}

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String toXML() {
		StringBuilder out = new StringBuilder();
		out.append("<event xmlns='").append(NAMESPACE).append("'>");
		out.append(mItem.toXML());
		out.append("</event>");
		return out.toString();
	}
}
