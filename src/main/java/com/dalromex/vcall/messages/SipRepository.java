package com.dalromex.vcall.messages;

/**
 * SIP messages (type 0) on table "messages", keyed by login like every DbMessageRepository.
 */
public class SipRepository extends DbMessageRepository {

	@Override
	protected String getTableName() {
		return "messages";
	}

	@Override
	protected int getMessagesType() {
		return 0;
	}

	@Override
	protected String getAddressPrefix() {
		return "sip";
	}
}
