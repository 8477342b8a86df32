/*
 * Declares the contact store: contacts are added, deleted or replaced as a whole list, looked up
 * by jid string, and each change is pushed to the listeners added here. In XmppContactsRepository
 * the key is the contact's uri string.
 */
package com.dalromex.vcall.service.xmpp;

import android.graphics.Bitmap;

import com.dalromex.vcall.service.xmpp.core.XmppContactsRepository;

/**
 * The XMPP contacts (roster) of the account with their presences and avatars.
 */
public interface IXmppContactsRepository {

	/**
	 * In XmppContactsRepository, a contact whose jid is already stored replaces the old one.
	 */
	void addContact(XmppContact xmppContact) throws Exception;

	void addListener(IXmppContactsRepositoryListener listener);

	void removeListener(IXmppContactsRepositoryListener listener);

	void deleteContact(XmppContact xmppContact);

	void deleteContact(String jid);

	XmppContact[] getContacts();

	XmppContact getContact(String jid);

	/**
	 * In XmppContactsRepository this clears the list first, then stores each given contact.
	 */
	void setContacts(XmppContactsArrayVector contacts) throws Exception;

	XmppPresence getPresence(XmppContact contact);

	XmppPresence getPresence(String jid);

	Bitmap getAvatar(String jid);

	/**
	 * Told of every change of the repository's contacts, presences and vCards.
	 */
	public interface IXmppContactsRepositoryListener {

		void onContactsChanged(IXmppContactsRepository repository);

		void onContactChanged(IXmppContactsRepository repository, XmppContact contact);

		void onPresenceChanged(IXmppContactsRepository repository, XmppContact contact, XmppPresence presence);

		void onPresencesChanged(IXmppContactsRepository repository);

		/**
		 * Unlike the other callbacks, this one receives the concrete XmppContactsRepository, not
		 * the interface.
		 */
		void onVCardChanged(XmppContactsRepository xmppContactsRepository, XmppContact contact, XmppVCard vCard);
	}
}
