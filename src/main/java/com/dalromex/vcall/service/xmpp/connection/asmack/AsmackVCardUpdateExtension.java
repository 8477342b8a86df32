/*
 * Holds an optional photo value and writes it as an x element in the vcard-temp:x:update
 * namespace.
 */
package com.dalromex.vcall.service.xmpp.connection.asmack;

import org.jivesoftware.smack.packet.PacketExtension;

public class AsmackVCardUpdateExtension implements PacketExtension {

	public static final String ELEMENT_NAME = "x";
	public static final String NS = "vcard-temp:x:update";

	private String photo;

	/**
	 * Creates the extension with the given photo value.
	 */
	public AsmackVCardUpdateExtension(String photo) {
		this.photo = photo;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getElementName() {
		return ELEMENT_NAME;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getNamespace() {
		return NS;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toXML() {
		String out = "<x xmlns=\"vcard-temp:x:update\">";
		// With a null photo the output is an empty x element, <x xmlns="vcard-temp:x:update"></x>,
		// with no photo child.
		if (photo != null) {
			out += "<photo>" + photo + "</photo>";
		}
		return out + "</x>";
	}
	
	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}
}
