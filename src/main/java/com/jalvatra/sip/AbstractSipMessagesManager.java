package com.jalvatra.sip;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base for messages managers: holds the SIP manager between open and close and tells the
 * listeners about received and sent messages. Subclasses do the sending.
 */
public abstract class AbstractSipMessagesManager implements ISipMessagesManager {

	private final CopyOnWriteArraySet<MessagesManagerListener> mListeners = new CopyOnWriteArraySet<MessagesManagerListener>();
	private ISipManager mSipManager;

	@Override
	public void registerListener(MessagesManagerListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void unregisterListener(MessagesManagerListener listener) {
		mListeners.remove(listener);
	}

	protected void open(ISipManager sipManager) {
		mSipManager = sipManager;
	}

	protected void close() {
		mSipManager = null;
	}

	protected ISipManager getSipManager() {
		return mSipManager;
	}

	protected void onNewMessage(Message message) {
		for (MessagesManagerListener l : mListeners) {
			l.onNewMessage(this, message);
		}
	}

	protected void onSendMessage(Message message, String confirmationId) {
		for (MessagesManagerListener l : mListeners) {
			l.onSendMessage(this, message, confirmationId);
		}
	}

	/**
	 * Called by subclasses once the stack accepted the message: reports it as sent.
	 */
	@Override
	public boolean sendMessage(Message message, String confirmationId) {
		onSendMessage(message, confirmationId);
		return true;
	}
}
