package com.jalvatra.sip;

/**
 * Base for audio managers: holds the SIP manager between open and close.
 */
public abstract class AbstractSipAudioManager implements ISipAudioManager {

	private ISipManager mSipManager;

	public void open(ISipManager sipManager) {
		mSipManager = sipManager;
	}

	public void close() {
		mSipManager = null;
	}

	protected ISipManager getSipManager() {
		return mSipManager;
	}
}
