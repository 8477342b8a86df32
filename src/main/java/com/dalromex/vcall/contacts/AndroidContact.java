package com.dalromex.vcall.contacts;

import com.jalvatra.contacts.Contact;

/**
 * A contact of the Android phone book, or one being built to be added to it (then its id stays
 * Contact.ID_INVALID).
 */
public class AndroidContact extends Contact {

	public AndroidContact() {
		super();
	}

	AndroidContact(long id, String displayName) {
		super();
		mId = id;
		mDisplayName = displayName;
	}

	/**
	 * @param type a Contact.Phone type (e.g. 3 mobile, 6 app id); an equal phone is not added twice
	 */
	public static void addPhone(AndroidContact contact, String number, int type) {
		contact.addPhone(number, type);
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}
}
