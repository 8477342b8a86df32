/*
 * Entry point of the XMPP feature: initialising, listener registration, service start and stop,
 * the account, messaging, roster edits through XmppException-throwing calls, and the contacts
 * repository.
 */
package com.dalromex.vcall.service.xmpp;

import android.content.Context;

/**
 * Entry point of the XMPP feature: the account, its connection and the roster operations.
 */
public interface IXmppManager {

	/**
	 * IXmppDataStorage declares no members, so nothing beyond the reference itself can be used
	 * from it.
	 */
	void init(IXmppDataStorage xmppDataStorage);

	void addListener(IXmppListener xmppListener);

	void removeListener(IXmppListener xmppListener);

	void startXmppService(Context context);

	void stopXmppService(Context context);

	void setAccount(XmppAccount xmppAccount);

	XmppAccount getAccount();

	boolean isAccountSet();

	boolean isRegistered();

	void sendMessage(XmppMessage message) throws XmppException;

	void close();

	void addContact(XmppContact contact) throws XmppException;

	void deleteContact(XmppContact contact) throws XmppException;

	void editContact(XmppContact contact) throws XmppException;

	IXmppContactsRepository getContactsRepository();

	XmppError getLastRegistrationError();

	void setLastRegistrationError(XmppError error);

	void showXmppRegistrationErrorDialog(Context context, XmppAccount account, XmppError error);

	void reLogin();
}
