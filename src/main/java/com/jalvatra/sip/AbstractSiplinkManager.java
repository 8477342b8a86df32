package com.jalvatra.sip;

import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Siplink: commands exchanged with the provider's server as text lines
 * "SIPLINK_COMMAND &lt;NAME&gt; [info]" in SIP MESSAGE bodies. Requests go out through
 * sendCommand; replies come in through onSiplinkMessage and go to the listeners (account state,
 * call cost, rate) or to the contacts synchronization (contacts add/delete).
 */
public abstract class AbstractSiplinkManager implements ISiplinkManager {

	/**
	 * Command names by SiplinkMessage.Type value.
	 */
	private static final String[] COMMAND_NAMES = { "UNKNOWN", "ACCOUNT_STATE", "CALL_COST", "RATE",
			"VOICEMAIL_MESSAGES", "SMS_MESSAGES", "CONTACTS_ADD", "CONTACTS_DEL" };

	protected static final String COMMAND_VOICEMAIL_SET_TYPE = "VOICEMAIL_SET_TYPE";
	protected static final String COMMAND_VOICEMAIL_DELETE = "VOICEMAIL_DELETE";

	private final CopyOnWriteArraySet<SiplinkManagerListener> mListeners = new CopyOnWriteArraySet<SiplinkManagerListener>();
	private ISipManager mSipManager;
	private String mMessageId;

	/**
	 * "SIPLINK_COMMAND RATE 48601;0.02;60;12" gives type RATE and info "48601;0.02;60;12". A line
	 * without the prefix, or with an unknown name, gives type UNKNOWN with the whole line as info.
	 */
	public static SiplinkMessage parse(String line) {
		String text = line.trim();
		if (text.startsWith(SIPLINK_COMMAND_PREFIX)) {
			String[] parts = text.substring(SIPLINK_COMMAND_PREFIX.length()).trim().split("\\s+", 2);
			for (int type = 1; type < COMMAND_NAMES.length; type++) {
				if (COMMAND_NAMES[type].equalsIgnoreCase(parts[0])) {
					return new SiplinkMessage(type, parts.length > 1 ? parts[1] : "");
				}
			}
		}
		return new SiplinkMessage(SiplinkMessage.Type.UNKNOWN, text);
	}

	protected static String buildCommand(String name, String info) {
		if (info == null || info.length() == 0) {
			return SIPLINK_COMMAND_PREFIX + " " + name;
		}
		return SIPLINK_COMMAND_PREFIX + " " + name + " " + info;
	}

	/**
	 * Sends one command line to the server.
	 */
	protected abstract void sendCommand(String command) throws SiplinkException;

	protected void open(ISipManager sipManager) {
		mSipManager = sipManager;
	}

	protected void close() {
		mSipManager = null;
	}

	protected ISipManager getSipManager() {
		return mSipManager;
	}

	/**
	 * The id of the MESSAGE whose commands are being handled.
	 */
	public void setMessagId(String messageId) {
		mMessageId = messageId;
	}

	@Override
	public boolean isSupported() {
		return mSipManager != null;
	}

	@Override
	public void registerListener(SiplinkManagerListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void unregisterListener(SiplinkManagerListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void getVoicemailMessages() throws SiplinkException {
		sendCommand(buildCommand(COMMAND_NAMES[SiplinkMessage.Type.VOICEMAIL_MESSAGES], null));
	}

	@Override
	public void getSmsMessages() throws SiplinkException {
		sendCommand(buildCommand(COMMAND_NAMES[SiplinkMessage.Type.SMS_MESSAGES], null));
	}

	@Override
	public void getAccountState() throws SiplinkException {
		sendCommand(buildCommand(COMMAND_NAMES[SiplinkMessage.Type.ACCOUNT_STATE], null));
	}

	@Override
	public void checkRate(String destination) throws SiplinkException {
		sendCommand(buildCommand(COMMAND_NAMES[SiplinkMessage.Type.RATE], destination));
	}

	@Override
	public void setVoicemailMessageType(int msgId, int msgType) throws SiplinkException {
		sendCommand(buildCommand(COMMAND_VOICEMAIL_SET_TYPE, msgId + " " + msgType));
	}

	@Override
	public void deleteVoicemailMessage(int msgId) throws SiplinkException {
		sendCommand(buildCommand(COMMAND_VOICEMAIL_DELETE, String.valueOf(msgId)));
	}

	public void onSiplinkMessage(SiplinkMessage message) {
		String info = message.getInfo();
		Log.d(String.format("AbstractSiplinkManager message id:%s type:%d info:%s", mMessageId, message.getType(), info));
		switch (message.getType()) {
		case SiplinkMessage.Type.ACCOUNT_STATE:
			for (SiplinkManagerListener l : mListeners) {
				l.onAccountState(this, info);
			}
			break;
		case SiplinkMessage.Type.CALL_COST:
			for (SiplinkManagerListener l : mListeners) {
				l.onCallCost(this, info);
			}
			break;
		case SiplinkMessage.Type.RATE:
			RateInfo rateInfo = RateInfo.buildRateInfo(info);
			for (SiplinkManagerListener l : mListeners) {
				l.onRate(this, rateInfo);
			}
			break;
		case SiplinkMessage.Type.CONTACTS_ADD:
			SipContactsSynchronizationManager addSync = getContactsSynchronizationManager();
			if (addSync != null) {
				addSync.onNewToAdd(info);
			}
			break;
		case SiplinkMessage.Type.CONTACTS_DEL:
			SipContactsSynchronizationManager deleteSync = getContactsSynchronizationManager();
			if (deleteSync != null) {
				deleteSync.onNewToDelete(info);
			}
			break;
		default:
			// voicemail lists are read from the MESSAGE body by the voicemail screen
			break;
		}
	}

	private SipContactsSynchronizationManager getContactsSynchronizationManager() {
		ISipManager sipManager = mSipManager;
		if (sipManager == null) {
			Log.w("AbstractSiplinkManager contacts command while closed");
			return null;
		}
		return sipManager.getSipContactsSynchronizationManager();
	}
}
