package com.jalvatra.sip;

import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for message-waiting managers: reads the counts of a message-summary NOTIFY body
 * ("Voice-Message: new/old"), asks the server for the list of the voice messages and tells the listeners.
 */
public abstract class AbstractSipMwiManager implements ISipMwiManager {

	/**
	 * "Voice-Message: 2/8" or "Voice-Message: 2/8 (0/2)"; the urgent counts in brackets are not
	 * used.
	 */
	private static final Pattern VOICE_MESSAGE_PATTERN = Pattern.compile(
			"^\\s*Voice-Message\\s*:\\s*(\\d+)\\s*/\\s*(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

	private final CopyOnWriteArraySet<MwiManagerListener> mListeners = new CopyOnWriteArraySet<MwiManagerListener>();
	private ISipManager mSipManager;
	private volatile int mNewVoiceMessages;
	private volatile int mOldVoiceMessages;
	private volatile boolean mCanceled;

	@Override
	public void registerListener(MwiManagerListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void unregisterListener(MwiManagerListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public int getNewVoiceMessagesCount() {
		return mNewVoiceMessages;
	}

	@Override
	public int getOldVoiceMessagesCount() {
		return mOldVoiceMessages;
	}

	@Override
	public boolean isCanceled() {
		return mCanceled;
	}

	@Override
	public void setCancel(boolean cancel) {
		mCanceled = cancel;
	}

	protected ISipManager getSipManager() {
		return mSipManager;
	}

	protected void open(ISipManager sipManager) {
		mSipManager = sipManager;
		for (MwiManagerListener l : mListeners) {
			l.onMwiOpen(this);
		}
	}

	protected void close() {
		mSipManager = null;
		for (MwiManagerListener l : mListeners) {
			l.onMwiClose();
		}
	}

	/**
	 * Takes the counts from the body, stores them and reports them. A body without a
	 * Voice-Message line counts as no messages.
	 *
	 * @return the count of new voice messages
	 */
	protected int onMwiNotify(String body) {
		int newMessages = 0;
		int oldMessages = 0;
		if (body != null) {
			Matcher m = VOICE_MESSAGE_PATTERN.matcher(body);
			if (m.find()) {
				try {
					newMessages = Integer.parseInt(m.group(1));
					oldMessages = Integer.parseInt(m.group(2));
				} catch (NumberFormatException e) {
					Log.w("AbstractSipMwiManager wrong voice message counts: " + m.group(0));
				}
			}
		}
		Log.d(String.format("AbstractSipMwiManager voice messages new: %d old: %d", newMessages, oldMessages));
		mNewVoiceMessages = newMessages;
		mOldVoiceMessages = oldMessages;
		// the counts changed: the list of the messages comes back in a MESSAGE (MainVoicemailActivity.parse)
		ISipManager sipManager = mSipManager;
		if (sipManager != null && sipManager.getSiplinkManager() != null) {
			try {
				sipManager.getSiplinkManager().getVoicemailMessages();
			} catch (ISiplinkManager.SiplinkException e) {
				Log.w("AbstractSipMwiManager voicemail list not requested: " + e);
			}
		}
		for (MwiManagerListener l : mListeners) {
			l.onNewVoiceMessages(newMessages, oldMessages);
		}
		return newMessages;
	}
}
