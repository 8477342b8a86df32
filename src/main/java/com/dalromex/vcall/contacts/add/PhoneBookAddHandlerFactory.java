package com.dalromex.vcall.contacts.add;

import com.dalromex.vcall.contacts.AndroidContact;

/**
 * Gives the handler that adds a contact's numbers to the phone book.
 */
public class PhoneBookAddHandlerFactory {

	private PhoneBookAddHandlerFactory() {
	}

	public static PhoneBookAdd getPhoneBookAddHandler(AndroidContact contact) {
		return new PhoneBookAdd(contact);
	}
}
