/*
 * Points the database message repository at XMPP messages through a table name, messages type 1
 * and the "xmpp" address prefix.
 */
package com.dalromex.vcall.messages;

public class XmppRepository extends DbMessageRepository {

	@Override
	protected String getTableName() {
		return "xmpp_messages";
	}

	@Override
	protected int getMessagesType() {
		return 1;
	}

	@Override
	protected String getAddressPrefix() {
		return "xmpp";
	}
}
