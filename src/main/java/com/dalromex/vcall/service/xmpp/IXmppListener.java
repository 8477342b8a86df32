/*
 * Callbacks for one XMPP account. Each takes the account it concerns, then the event's data:
 * connection state or error, a message, a presence, roster changes, a subscription request, a
 * vCard or avatar data.
 */
package com.dalromex.vcall.service.xmpp;

/**
 * Receives the events of an XMPP account: connection, messages, presence, roster and vCards.
 */
public interface IXmppListener {

	void onConnected(XmppAccount account);

	void onDisconnected(XmppAccount account);

	void onConnectionError(XmppAccount account, XmppError xmppError);

	void onMessageSent(XmppAccount account, XmppMessage xmppMessage);

	void onMessageReceived(XmppAccount account, XmppMessage xmppMessage);

	void onPresenceChanged(XmppAccount account, XmppPresence xmppPresence);

	/**
	 * Here the presence comes as an int code plus status text, not as an XmppPresence.
	 */
	void onMyPresenceChanged(XmppAccount account, int xmppPresence, String xmppPresenceStatus);

	void onRosterRetrieved(XmppAccount account, XmppRoster xmppRoster);

	void onContactAdded(XmppAccount account, XmppContact xmppContact);

	void onContactDeleted(XmppAccount account, String jid);

	void onContactUpdated(XmppAccount account, XmppContact xmppContact);

	void onSubscriptionRequest(XmppAccount account, String jid);

	void onVCard(XmppAccount account, String jid, XmppVCard vcard);

	/**
	 * Carries the avatar's bytes alongside the info that announces it.
	 */
	void onAvatar(XmppAccount account, XmppAvatarInfo avatarInfo, byte[] avatarData);

	void onAvatarInfo(XmppAccount account, XmppAvatarInfo avatarInfo);
}
