package com.dalromex.vcall.service.xmpp;

/**
 * Announces the avatar of a jid (IXmppListener.onAvatarInfo / onAvatar): the hash that names the
 * picture.
 */
public class XmppAvatarInfo {

	private final String mJid;
	private final String mHash;

	public XmppAvatarInfo(String jid, String hash) {
		mJid = jid;
		mHash = hash;
	}

	@Override
	public String toString() {
		return String.format("avatar jid: %s hash: %s", mJid, mHash);
	}
}
