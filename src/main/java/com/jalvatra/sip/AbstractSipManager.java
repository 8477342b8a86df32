package com.jalvatra.sip;

import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the listeners, the SIP profile in use and the registration state, and reports the
 * stack's life cycle (open, ready, registration, close) to the listeners. Status 200 means
 * registered.
 */
public abstract class AbstractSipManager implements ISipManager {

	public static final int REGISTRATION_STATUS_OK = 200;

	private final CopyOnWriteArraySet<SipManagerListener> mListeners = new CopyOnWriteArraySet<SipManagerListener>();
	private SipProfile mSipProfile;
	private volatile int mLastRegistrationStatus;
	private volatile boolean mRegistering;

	@Override
	public void registerListener(SipManagerListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void unregisterListener(SipManagerListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public SipProfile getSipProfile() {
		return mSipProfile;
	}

	@Override
	public boolean isRegistered() {
		return mLastRegistrationStatus == REGISTRATION_STATUS_OK;
	}

	@Override
	public boolean isRegistering() {
		return mRegistering;
	}

	protected void setRegistering(boolean registering) {
		mRegistering = registering;
	}

	@Override
	public int getLastRegistrationStatus() {
		return mLastRegistrationStatus;
	}

	/**
	 * Stores the profile and tells the listeners that registration has started. Subclasses pass
	 * the profile on to the stack.
	 */
	@Override
	public void register(SipProfile sipProfile) throws SipManagerException {
		mSipProfile = sipProfile;
		for (SipManagerListener l : mListeners) {
			l.onRegistrationStarted(this);
		}
	}

	@Override
	public void unregister() throws SipManagerException {
		mRegistering = false;
	}

	@Override
	public void close() {
		mRegistering = false;
	}

	protected void onOpen() {
		for (SipManagerListener l : mListeners) {
			l.onOpen(this);
		}
	}

	protected void onReady() {
		for (SipManagerListener l : mListeners) {
			l.onReady(this);
		}
	}

	protected void onClose() {
		for (SipManagerListener l : mListeners) {
			l.onClose(this);
		}
	}

	protected void onRegistrationResult(int status) {
		onRegistrationResult(status, null);
	}

	/**
	 * Ends any registration in progress and reports the new status with the previous one, so a
	 * listener can tell a change (e.g. 200 after 0) from a repeat.
	 */
	protected void onRegistrationResult(int status, String[] info) {
		int lastStatus = mLastRegistrationStatus;
		mLastRegistrationStatus = status;
		mRegistering = false;
		Log.d(String.format("AbstractSipManager registration result: %d (was %d)", status, lastStatus));
		for (SipManagerListener l : mListeners) {
			l.onRegistrationResult(this, status, lastStatus, info);
		}
	}
}
