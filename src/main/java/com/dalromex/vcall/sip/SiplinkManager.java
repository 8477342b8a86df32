package com.dalromex.vcall.sip;

import com.jalvatra.sip.AbstractSiplinkManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.sip.MessageTextPlain;
import com.jalvatra.sip.SipUri;

/**
 * Sends siplink commands as text MESSAGEs to the siplink user of the SIP server.
 */
public class SiplinkManager extends AbstractSiplinkManager {

	public static final String SIPLINK_USER = "siplink";

	/** The confirmation id of messages that need no delivery confirmation. */
	private static final String NO_CONFIRMATION_ID = "-1";

	public SiplinkManager() {
		super();
	}

	@Override
	protected void open(ISipManager sipManager) {
		super.open(sipManager);
	}

	@Override
	protected void close() {
		super.close();
	}

	@Override
	protected void sendCommand(String command) throws SiplinkException {
		ISipManager sipManager = getSipManager();
		if (sipManager == null) {
			throw new SiplinkException("SiplinkManager closed");
		}
		// an empty host is filled in with the SIP server by the messages manager
		SipUri uri = SipUri.create(SIPLINK_USER, "", null, "");
		ISipMessagesManager.Message message = new ISipMessagesManager.Message(MessageTextPlain.CONTENT_TYPE, uri,
				null, command);
		if (!sipManager.getMassagesManager().sendMessage(message, NO_CONFIRMATION_ID)) {
			throw new SiplinkException("SiplinkManager command not sent: " + command);
		}
	}
}
