package com.dalromex.vcall.service.xmpp.core;

import android.graphics.Bitmap;

import com.dalromex.vcall.service.xmpp.IXmppContactsRepository;
import com.dalromex.vcall.service.xmpp.XmppContact;
import com.dalromex.vcall.service.xmpp.XmppContactsArrayVector;
import com.dalromex.vcall.service.xmpp.XmppPresence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The contacts of a connected XMPP account, keyed by jid (the contact's uri string), in the order
 * they were added. Nothing here feeds presences or avatars, so every presence is UNKNOWN (as in
 * XmppRoster.getPresence) and no avatar is held. Every change is told to the listeners after the
 * lock is released.
 */
public class XmppContactsRepository implements IXmppContactsRepository {

	private final Map<String, XmppContact> mContacts = new LinkedHashMap<String, XmppContact>();
	private final CopyOnWriteArraySet<IXmppContactsRepositoryListener> mListeners = new CopyOnWriteArraySet<IXmppContactsRepositoryListener>();
	private final Object mLock = new Object();

	private static String jidOf(XmppContact contact) {
		return contact.getUri().getUriString();
	}

	/**
	 * A contact already present under the same jid is replaced, and reported as changed.
	 */
	@Override
	public void addContact(XmppContact xmppContact) throws Exception {
		XmppContact previous;
		synchronized (mLock) {
			previous = mContacts.put(jidOf(xmppContact), xmppContact);
		}

		for (IXmppContactsRepositoryListener listener : mListeners) {
			if (previous != null) {
				listener.onContactChanged(this, xmppContact);
			} else {
				listener.onContactsChanged(this);
			}
		}
	}

	@Override
	public void addListener(IXmppContactsRepositoryListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeListener(IXmppContactsRepositoryListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void deleteContact(XmppContact xmppContact) {
		deleteContact(jidOf(xmppContact));
	}

	/**
	 * An unknown jid changes nothing.
	 */
	@Override
	public void deleteContact(String jid) {
		boolean removed;
		synchronized (mLock) {
			removed = mContacts.remove(jid) != null;
		}

		if (removed) {
			for (IXmppContactsRepositoryListener listener : mListeners) {
				listener.onContactsChanged(this);
			}
		}
	}

	@Override
	public XmppContact[] getContacts() {
		synchronized (mLock) {
			return mContacts.values().toArray(new XmppContact[mContacts.size()]);
		}
	}

	@Override
	public XmppContact getContact(String jid) {
		synchronized (mLock) {
			return mContacts.get(jid);
		}
	}

	/**
	 * Replaces the whole list.
	 */
	@Override
	public void setContacts(XmppContactsArrayVector contacts) throws Exception {
		synchronized (mLock) {
			mContacts.clear();
			for (XmppContact contact : contacts) {
				mContacts.put(jidOf(contact), contact);
			}
		}

		for (IXmppContactsRepositoryListener listener : mListeners) {
			listener.onContactsChanged(this);
		}
	}

	@Override
	public XmppPresence getPresence(XmppContact contact) {
		return getPresence(jidOf(contact));
	}

	@Override
	public XmppPresence getPresence(String jid) {
		return new XmppPresence(jid, XmppPresence.PRESENCE_UNKNOWN, "");
	}

	@Override
	public Bitmap getAvatar(String jid) {
		return null;
	}
}
