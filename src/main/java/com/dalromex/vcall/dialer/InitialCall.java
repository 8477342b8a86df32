/*
 * Fixed ISipCall snapshot that keeps only the URI, id, type, state and video-request flag given to
 * its constructor. Every other query returns a constant neutral value: 0 for media states, times,
 * duration and last error, false for each remaining flag, and an empty string for the call info.
 */
package com.dalromex.vcall.dialer;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

public class InitialCall implements ISipCall {

	private SipUri mUri;
	private int mId, mType, mState;
	private boolean mIsVideoRequested;

	/**
	 * Stores the values as given, with no checks; the URI is kept by reference.
	 */
	public InitialCall(SipUri uri, int id, int type, int state, boolean isVideoRequested) {
		this.mUri = uri;
		this.mId = id;
		this.mType = type;
		this.mState = state;
		this.mIsVideoRequested = isVideoRequested;
	}

	@Override
	public int getId() {
		return mId;
	}

	@Override
	public int getType() {
		return mType;
	}

	@Override
	public int getState() {
		return mState;
	}

	@Override
	public int getVideoMediaState() {
		return 0;
	}

	@Override
	public int getAudioMediaState() {
		return 0;
	}

	@Override
	public boolean isLocalHeld() {
		return false;
	}

	@Override
	public boolean isRemoteHeld() {
		return false;
	}

	@Override
	public boolean isMuted() {
		return false;
	}

	@Override
	public boolean isVideoActive() {
		return false;
	}

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public boolean hasBeenConfimed() {
		return false;
	}

	@Override
	public boolean inConference() {
		return false;
	}

	@Override
	public long getStartTime() {
		return 0;
	}

	@Override
	public long getConfirmTime() {
		return 0;
	}

	@Override
	public long getEndTime() {
		return 0;
	}

	@Override
	public int getCallDuration() {
		return 0;
	}

	@Override
	public SipUri getUri() {
		return mUri;
	}

	@Override
	public boolean isIncoming() {
		return false;
	}

	@Override
	public boolean isDialing() {
		return false;
	}

	@Override
	public boolean isRinging() {
		return false;
	}

	/**
	 * The boolean state checks ignore mState: isDialing, isRinging, isConfirmed and isEnded all
	 * return false whatever state was passed in.
	 */
	@Override
	public boolean isConfirmed() {
		return false;
	}

	@Override
	public boolean isEnded() {
		return false;
	}

	@Override
	public boolean isOutgoingCall() {
		return false;
	}

	@Override
	public boolean isIncomingCall() {
		return false;
	}

	@Override
	public boolean isConferenceCall() {
		return false;
	}

	@Override
	public boolean isVideoRequested() {
		return mIsVideoRequested;
	}

	@Override
	public int getLastError() {
		return 0;
	}

	@Override
	public String getCallInfoFromPJSIP() {
		return "";
	}

	@Override
	public boolean wasVideoActive() {
		return false;
	}

}
