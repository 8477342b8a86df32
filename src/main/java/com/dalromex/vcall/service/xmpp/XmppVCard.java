/*
 * Describes a contact card whose fields are supplied by subclasses. Integer codes select which
 * phone number or address part to read: the phone getters take a PHONE_TYPE constant and the
 * address getters take an ADDRESS constant. toString combines the jid, the avatar hash and whether
 * avatar bytes exist.
 */
package com.dalromex.vcall.service.xmpp;

/**
 * A class that represents a virtual contact card in Xmpp network.
 *
 */
public abstract class XmppVCard {

	///////////////////////////////////////////////////////////////////////
	// Phone numbers types - public constants
	public static final int PHONE_TYPE_INVALID = 0;
	/**
	 * Codes for getPhoneWork and getPhoneHome. Zero is the invalid value here, as it is for the
	 * address codes.
	 */
	public static final int PHONE_TYPE_VOICE = 1;
	public static final int PHONE_TYPE_FAX = 2;
	public static final int PHONE_TYPE_PAGER = 3;
	public static final int PHONE_TYPE_MSG = 4;
	public static final int PHONE_TYPE_CELL = 5;

	///////////////////////////////////////////////////////////////////////
	// Address fields types - public constants
	public static final int ADDRESS_TYPE_INVALID = 0;
	public static final int ADDRESS_COUNTRY = 1;
	public static final int ADDRESS_LOCALITY = 2;
	public static final int ADDRESS_STREET = 3;

	public abstract String getJid();

	public abstract byte[] getAvatar();

	public abstract String getAvatarHash();

	public abstract String getFirstName();

	public abstract String getMiddleName();

	public abstract String getLastName();

	public abstract String getNickName();

	public abstract String getEmailWork();

	public abstract String getEmailHome();

	public abstract String getPhoneWork(int phone_type);

	public abstract String getPhoneHome(int phone_type);

	public abstract String getAddressFieldWork(int address_field_type);

	public abstract String getAddressFieldHome(int address_field_type);

	@Override
	public String toString() {
		// Prints only whether avatar bytes are present, via a null check, never the bytes
		// themselves.
		return String.format("vCard jid: %s avatarHash: %s avatarData: %b",
				getJid(), getAvatarHash(), getAvatar()!=null);
	}
}
