/*
 * Keeps an in-memory list of roster entries, guarded by one lock, and notifies registered
 * listeners after each change. Changes arrive through the protected onEntries hooks. Each hook
 * first changes the list while holding mLock, then releases the lock and passes the same
 * collection to every listener. Because the lock is released first, a slow listener does not block
 * readers of getEntry or size on other threads.
 */
package com.dalromex.vcall.service.xmpp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Xmpp roster (contact list) implementation.
 *
 */
public class XmppRoster {
	protected final ArrayList<XmppRosterEntry> mEntries = new ArrayList<XmppRosterEntry>(50);
	/**
	 * Copy-on-write set: listeners may be added or removed while a notification loop runs, and a
	 * listener added twice is kept once.
	 */
	protected final CopyOnWriteArraySet<IXmppRosterListener> mListeners = new CopyOnWriteArraySet<IXmppRosterListener>();
	protected final Object mLock = new Object();

	protected void addEntry(XmppRosterEntry rosterEntry) throws XmppException {
		synchronized (mLock) {
			mEntries.add(rosterEntry);
		}
	}

	public XmppRosterEntry getEntry(int index) {
		synchronized (mLock) {
			return mEntries.get(index);
		}
	}

	public int size() {
		synchronized (mLock) {
			return mEntries.size();
		}
	}

	public void addRosterListener(IXmppRosterListener listener) {
		mListeners.add(listener);
	}

	public void removeRosterListener(IXmppRosterListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Ignores the stored entries and always reports unknown presence for the given jid.
	 */
	public XmppPresence getPresence(String jid) {
		return new XmppPresence(jid, XmppPresence.PRESENCE_UNKNOWN, "");
	}

	protected void onEntriesAdded(Collection<XmppRosterEntry> collection) {
		synchronized (mLock) {
			mEntries.addAll(collection);
		}

		for (IXmppRosterListener listener : mListeners) {
			listener.onEntriesAdded(this, collection);
		}
	}

	protected void onEntriesDeleted(Collection<String> collection) {
		synchronized (mLock) {
			// Each jid scans the whole list and removes every entry carrying it, so duplicates
			// added through addEntry all go.
			for (String jid : collection) {
				Iterator<XmppRosterEntry> iterator = mEntries.iterator();

				while (iterator.hasNext()) {
					XmppRosterEntry entry = iterator.next();

					if (entry.getJid().equals(jid)) {
						iterator.remove();
					}
				}
			}
		}

		for (IXmppRosterListener listener : mListeners) {
			listener.onEntriesDeleted(this, collection);
		}
	}

	protected void onEntriesUpdated(Collection<XmppRosterEntry> collection) {
		synchronized (mLock) {
			for (XmppRosterEntry entry : collection) {
				for (int i = 0; i < mEntries.size(); i++) {
					XmppRosterEntry en = mEntries.get(i);

					// equals compares jids only, so the incoming entry replaces each stored entry
					// with the same jid. An entry not already present is not added.
					if (entry.equals(en)) {
						mEntries.set(i, entry);
					}
				}
			}
		}

		for (IXmppRosterListener listener : mListeners) {
			listener.onEntriesUpdated(this, collection);
		}
	}

	protected void onPresenceChanged(XmppPresence xmppPresence) {
		for (IXmppRosterListener listener : mListeners) {
			listener.onPresenceChanged(this, xmppPresence);
		}
	}
}
