package com.dalromex.vcall.service.xmpp;

import java.util.Collection;

/**
 * Told by XmppRoster after its entries or a presence changed.
 */
public interface IXmppRosterListener {

	void onEntriesAdded(XmppRoster roster, Collection<XmppRosterEntry> entries);

	void onEntriesDeleted(XmppRoster roster, Collection<String> jids);

	void onEntriesUpdated(XmppRoster roster, Collection<XmppRosterEntry> entries);

	void onPresenceChanged(XmppRoster roster, XmppPresence presence);
}
