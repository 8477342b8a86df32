/*
 * Listener contract: one callback takes the contacts as a JSON string, and the other takes no
 * arguments.
 */
package com.dalromex.vcall.sip;

public interface IOnSyncContactsListener {
	void onSynchronizedContactsChanged (String contactsJson);
	void onSipContactsSyncInited();
}
