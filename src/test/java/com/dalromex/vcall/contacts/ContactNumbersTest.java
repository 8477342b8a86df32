/*
 * Checks how ContactNumbers counts numbers and picks the current one on a contact with one Jabber,
 * one mobile and one ID number, where a type mask decides which numbers count. TYPES_SIP takes the
 * mobile and the ID, TYPES_XMPP takes the Jabber address, and Integer.MAX_VALUE takes all three.
 */
package com.dalromex.vcall.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalvatra.contacts.Contact;

import org.junit.Test;

public class ContactNumbersTest {

	@Test
	public void masksNumbersBySipAndJabberTypes() {
		AndroidContact contact = new AndroidContact();
		AndroidContact.addPhone(contact, "jan@jabber.example", Contact.Phone.TYPE_XMPP);
		AndroidContact.addPhone(contact, "0048600100200", Contact.Phone.TYPE_MOBILE);
		AndroidContact.addPhone(contact, "jank", Contact.Phone.TYPE_VIPPIE_ID);

		assertEquals(2, ContactNumbers.getNumbersCount(contact, ContactNumbers.TYPES_SIP));
		assertEquals(1, ContactNumbers.getNumbersCount(contact, ContactNumbers.TYPES_XMPP));
		assertEquals(3, ContactNumbers.getNumbersCount(contact, Integer.MAX_VALUE));

		// The current phone (index 0, Jabber) does not pass the SIP mask: the first SIP number is used.
		assertEquals("0048600100200", ContactNumbers.getCurrentUri(contact, ContactNumbers.TYPES_SIP).getUser());
		// Index 2 is the ID, which passes the SIP mask, so it becomes the current number.
		contact.setCurrentPhone(2);
		assertEquals("jank", ContactNumbers.getCurrentUri(contact, ContactNumbers.TYPES_SIP).getUser());
		// A contact with no numbers gives null.
		assertNull(ContactNumbers.getCurrentUri(new AndroidContact(), ContactNumbers.TYPES_SIP));
	}
}
