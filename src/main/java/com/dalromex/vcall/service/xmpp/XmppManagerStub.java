/*
 * Provides an IXmppManager whose operations have no effect. Lifecycle, listener, message and
 * contact calls return at once, and the queries report no account set and no registration. The
 * contacts repository it hands out is an equally inert nested class. getInstance returns one
 * static instance, and the account and repository are also static, so every caller receives the
 * same objects.
 */
package com.dalromex.vcall.service.xmpp;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stub implementation of IXmppManager
 *
 */
public class XmppManagerStub implements IXmppManager {
	/**
	 * Stores nothing: additions, deletions and setContacts are ignored, lookups return null or an
	 * empty array, and presence is always unknown.
	 */
	public static class XmppContactsRepositoryStub implements IXmppContactsRepository {
		@Override
		public void addContact(XmppContact xmppContact) throws Exception {			
		}

		@Override
		public void addListener(IXmppContactsRepositoryListener listener) {			
		}

		@Override
		public void deleteContact(XmppContact xmppContact) {			
		}

		@Override
		public void deleteContact(String jid) {			
		}

		@Override
		public XmppContact[] getContacts() {
			// An empty array instead of null lets callers loop over the result without a null
			// check.
			return new XmppContact[0];
		}

		@Override
		public XmppContact getContact(String jid) {
			return null;
		}

		@Override
		public void setContacts(XmppContactsArrayVector contacts)
				throws Exception {		
		}

		@Override
		public XmppPresence getPresence(XmppContact contact) {
			// Builds a new presence on each call with an empty jid, so getJid() on the result is
			// empty rather than the contact's jid.
			return new XmppPresence("", XmppPresence.PRESENCE_UNKNOWN, "");
		}

		@Override
		public XmppPresence getPresence(String jid) {
			return new XmppPresence("", XmppPresence.PRESENCE_UNKNOWN, "");
		}
		
		@Override
		public Bitmap getAvatar(String jid) {
			return null;
		}
		
		@Override
		public void removeListener(IXmppContactsRepositoryListener listener) {
		}
	}
	
	private static final XmppManagerStub sInstance = new XmppManagerStub();
	private static final XmppAccount mAccount = new XmppAccount();
	private static final IXmppContactsRepository mContactsRepository = new XmppContactsRepositoryStub();
	
	public static IXmppManager getInstance() {
		return sInstance;
	}
	
	@Override
	public void init(IXmppDataStorage xmppDataStorage) {
	}

	@Override
	public void addListener(IXmppListener xmppListener) {
	}

	@Override
	public void removeListener(IXmppListener xmppListener) {
	}

	@Override
	public void startXmppService(Context context) {
	}

	@Override
	public void stopXmppService(Context context) {
	}

	@Override
	public void setAccount(XmppAccount xmppAccount) {
	}

	@Override
	public XmppAccount getAccount() {		
		// Always the same default-constructed account, because setAccount discards its argument;
		// isAccountSet() still reports false.
		return mAccount;
	}

	@Override
	public boolean isAccountSet() {		
		return false;
	}

	@Override
	public boolean isRegistered() {		
		return false;
	}

	@Override
	public void sendMessage(XmppMessage message) throws XmppException {
	}

	@Override
	public void close() {		
	}

	@Override
	public void addContact(XmppContact contact) throws XmppException {
	}

	@Override
	public void deleteContact(XmppContact contact) throws XmppException {
	}

	@Override
	public void editContact(XmppContact contact) throws XmppException {
	}

	@Override
	public IXmppContactsRepository getContactsRepository() {		
		return mContactsRepository;
	}

	@Override
	public XmppError getLastRegistrationError() {		
		// No error is ever kept, so this stays null even after setLastRegistrationError.
		return null;
	}

	@Override
	public void setLastRegistrationError(XmppError error) {	
	}

	@Override
	public void showXmppRegistrationErrorDialog(Context context,
			XmppAccount account, XmppError error) {						
	}

	@Override
	public void reLogin() {		
	}	
}
