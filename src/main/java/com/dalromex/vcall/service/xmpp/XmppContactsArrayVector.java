package com.dalromex.vcall.service.xmpp;

import java.util.Vector;

/**
 * The list of contacts given at once to IXmppContactsRepository.setContacts.
 */
public class XmppContactsArrayVector extends Vector<XmppContact> {
	private static final long serialVersionUID = 1L;
}
