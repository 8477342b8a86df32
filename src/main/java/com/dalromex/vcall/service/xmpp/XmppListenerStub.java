/*
 * Gives each IXmppListener callback shown here an empty body, so a listener can extend this class
 * and override only the events it cares about while the others are ignored. Any callback left
 * unoverridden drops its arguments, including the account, so a subclass that tracks state must
 * override every event that changes that state. For example, onConnected and onDisconnected come
 * as a pair.
 */
package com.dalromex.vcall.service.xmpp;

/**
 * XmppListenerStub provides empty implementations of all IXmppListener callbacks
 *
 */
public class XmppListenerStub implements IXmppListener {

	@Override
	public void onConnected(XmppAccount account) {
	}

	@Override
	public void onDisconnected(XmppAccount account) {
	}

	@Override
	public void onConnectionError(XmppAccount account, XmppError xmppError) {
	}

	@Override
	public void onMessageSent(XmppAccount account, XmppMessage xmppMessage) {
	}

	@Override
	public void onMessageReceived(XmppAccount account, XmppMessage xmppMessage) {
	}

	@Override
	public void onPresenceChanged(XmppAccount account, XmppPresence xmppPresence) {
	}
	
	@Override
	public void onMyPresenceChanged(XmppAccount account, int xmppPresence, String xmppPresenceStatus) {
	}

	@Override
	public void onRosterRetrieved(XmppAccount account, XmppRoster xmppRoster) {
	}

	@Override
	public void onContactAdded(XmppAccount account, XmppContact xmppContact) {
	}

	@Override
	public void onContactDeleted(XmppAccount account, String jid) {
	}

	@Override
	public void onContactUpdated(XmppAccount account, XmppContact xmppContact) {
	}

	@Override
	public void onSubscriptionRequest(XmppAccount account, String jid) {
	}

	@Override
	public void onVCard(XmppAccount account, String jid, XmppVCard vcard) {
	}

	/**
	 * The raw avatar bytes are discarded here; a subclass that caches avatars must override this
	 * as well as onAvatarInfo.
	 */
	@Override
	public void onAvatar(XmppAccount account, XmppAvatarInfo avatarInfo, byte[] avatarData) {
	}

	@Override
	public void onAvatarInfo(XmppAccount account, XmppAvatarInfo avatarInfo) {
	}
}
