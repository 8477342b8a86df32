package com.dalromex.vcall.service.xmpp;

/**
 * Represents a roster entry in the contact list.
 *
 */
public abstract class XmppRosterEntry {
	/**
	 * Entry status: subscription pending.
	 */
	public static final int STATUS_SUBSCRIPTION_PENDING = 1;
	/**
	 * Entry status: unsubscription pending.
	 */
	public static final int STATUS_UNSUBSCRIPTION_PENDING = 2;

	public abstract String getJid();

	public abstract String getName();

	@Override
	public int hashCode() {
		return getJid().hashCode();
	}

	/**
	 * Equality and hashCode use only the jid, so entries of different subclasses with the same jid
	 * are equal. getJid() must not return null.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj == this) {
			equal = true;
		} else if (obj != null) {
			if (obj instanceof XmppRosterEntry) {
				XmppRosterEntry other = (XmppRosterEntry) obj;
				equal = other.getJid().equals(getJid());
			}
		}

		return equal;
	}
}
