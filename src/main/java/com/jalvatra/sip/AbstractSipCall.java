/*
 * Subclasses drive this class through the protected setters and the notify helpers. The setters
 * for state, audio and video media state, and mute store the value and call the listener only when
 * it has changed. Each reads mListener once into a local, so a setListener(null) on another thread
 * cannot cause a null call. The start time is set at construction and the confirm time only on the
 * first CONFIRMED, and getCallDuration works out seconds from these. Local hold is taken from both
 * the flag and the audio media state, and conference membership is just a non-null parent.
 */
package com.jalvatra.sip;

/**
 * Common state of a call: type, state with its times, media states, hold, mute and the parent
 * conference. Changes are reported to one SipCallListener (the calls manager). The SIP actions
 * are left to subclasses.
 */
public abstract class AbstractSipCall implements ISipCall {

	/**
	 * Every callback passes the call itself, so one listener can serve many calls.
	 */
	public interface SipCallListener {
		void onStateChanged(AbstractSipCall call, int lastState, int newState);
		void onConference(AbstractSipCall call, boolean conference);
		void onAudioMediaStateChanged(AbstractSipCall call, int mediaState);
		void onVideoMediaStateChanged(AbstractSipCall call, int videoMediaState);
		void onNotifyRemoteVideoOffer(AbstractSipCall call);
		void onMuteChanged(AbstractSipCall call, boolean mute);
		void onDTMFSend(AbstractSipCall call, String digits);
	}

	private final int mType;
	/**
	 * volatile makes new ids and states visible to other threads; the id stays -1 until setId is
	 * called.
	 */
	private volatile int mId = -1;
	private volatile int mState = State.IDLE;
	private int mAudioMediaState = MediaState.NONE;
	/**
	 * Video starts DISABLED, so isVideoActive is false until a send or receive mode is set.
	 */
	private int mVideoMediaState = MediaMode.DISABLED;
	private boolean mLocalHold;
	private boolean mMuted;
	private boolean mConfirmed;
	/**
	 * Once set, this stays true even after video is disabled again.
	 */
	private boolean mWasVideoActive;
	private int mLastError;
	private long mStartTime;
	/**
	 * Stays 0 until the first CONFIRMED; later confirms keep the first time.
	 */
	private long mConfirmTime;
	/**
	 * Stays 0 until ENDED; getCallDuration treats 0 as a call still running.
	 */
	private long mEndTime;
	private AbstractSipCall mParent;
	private SipCallListener mListener;

	protected AbstractSipCall(int type) {
		mType = type;
		// The start time is the moment of construction, not when the call is made or answered.
		mStartTime = System.currentTimeMillis();
	}

	public static String getStateDescription(int state) {
		switch (state) {
		case State.IDLE:
			return "IDLE";
		case State.INCOMING:
			return "INCOMING";
		case State.DIALING:
			return "DIALING";
		case State.RINGING:
			return "RINGING";
		case State.CONFIRMED:
			return "CONFIRMED";
		case State.ENDED:
			return "ENDED";
		default:
			// Unknown values still print, so 9 gives "UNKNOWN(9)".
			return "UNKNOWN(" + state + ")";
		}
	}

	public void setListener(SipCallListener listener) {
		mListener = listener;
	}

	protected SipCallListener getListener() {
		return mListener;
	}

	public AbstractSipCall getParent() {
		return mParent;
	}

	public void setParent(AbstractSipCall parent) {
		mParent = parent;
	}

	/**
	 * Only a ParkingSipCall-like call may take the place of an existing call to the same user.
	 */
	protected boolean canReplaceExistingCall() {
		return false;
	}

	@Override
	public int getId() {
		return mId;
	}

	protected void setId(int id) {
		mId = id;
	}

	@Override
	public int getState() {
		return mState;
	}

	/**
	 * Records the times of confirm and end, then reports the change. Setting the current state
	 * again reports nothing.
	 */
	protected void setState(int state) {
		int lastState = mState;
		if (lastState == state) {
			return;
		}
		mState = state;
		// mConfirmed limits the confirm time to the first CONFIRMED, so a call confirmed again
		// keeps its first time and its duration.
		if (state == State.CONFIRMED && !mConfirmed) {
			mConfirmed = true;
			mConfirmTime = System.currentTimeMillis();
		} else if (state == State.ENDED) {
			mEndTime = System.currentTimeMillis();
		}
		// The fields are updated before the listener runs, so the listener sees the new state and
		// times.
		onStateChanged(lastState, state);
	}

	protected void onStateChanged(int oldState, int newState) {
		SipCallListener listener = mListener;
		if (listener != null) {
			listener.onStateChanged(this, oldState, newState);
		}
	}

	protected void setAudioMediaState(int mediaState) {
		if (mAudioMediaState != mediaState) {
			mAudioMediaState = mediaState;
			SipCallListener listener = mListener;
			if (listener != null) {
				listener.onAudioMediaStateChanged(this, mediaState);
			}
		}
	}

	protected void setVideoMediaState(int videoMediaState) {
		if (mVideoMediaState != videoMediaState) {
			mVideoMediaState = videoMediaState;
			// This is checked after the store, so the new mode decides whether video counts as
			// having been active.
			if (isVideoActive()) {
				mWasVideoActive = true;
			}
			SipCallListener listener = mListener;
			if (listener != null) {
				listener.onVideoMediaStateChanged(this, videoMediaState);
			}
		}
	}

	protected void notifyRemoteVideoOffer() {
		SipCallListener listener = mListener;
		if (listener != null) {
			listener.onNotifyRemoteVideoOffer(this);
		}
	}

	protected void notifyConference(boolean conference) {
		SipCallListener listener = mListener;
		if (listener != null) {
			listener.onConference(this, conference);
		}
	}

	protected void notifyDTMFSend(String digits) {
		SipCallListener listener = mListener;
		if (listener != null) {
			listener.onDTMFSend(this, digits);
		}
	}

	protected void setLastError(int lastError) {
		mLastError = lastError;
	}

	public void setHold(boolean localHold) throws SipCallException {
		// Only records the flag; no listener is told.
		mLocalHold = localHold;
	}

	protected void setMute(boolean mute) throws SipCallException {
		if (mMuted != mute) {
			mMuted = mute;
			SipCallListener listener = mListener;
			if (listener != null) {
				listener.onMuteChanged(this, mute);
			}
		}
	}

	protected abstract void setConference(boolean enable) throws SipCallException;

	public abstract int make() throws SipCallException;

	public abstract void accept(boolean activeVideo) throws SipCallException;

	public abstract void end() throws SipCallException;

	public abstract void sendDTMF(String digits) throws SipCallException;

	public abstract void transfer(SipUri uri) throws SipCallException;

	public abstract void transfer(AbstractSipCall dst) throws SipCallException;

	@Override
	public boolean isMuted() {
		return mMuted;
	}

	@Override
	public boolean isLocalHeld() {
		// Local hold is reported when the flag is set or when the media state shows local hold.
		return mLocalHold || mAudioMediaState == MediaState.HOLD_LOCAL;
	}

	@Override
	public boolean isRemoteHeld() {
		return mAudioMediaState == MediaState.HOLD_REMOTE;
	}

	@Override
	public boolean hasBeenConfimed() {
		return mConfirmed;
	}

	@Override
	public boolean isRinging() {
		return mState == State.RINGING;
	}

	@Override
	public boolean isDialing() {
		return mState == State.DIALING;
	}

	@Override
	public boolean isEnded() {
		return mState == State.ENDED;
	}

	@Override
	public boolean isConfirmed() {
		return mState == State.CONFIRMED;
	}

	@Override
	public boolean inConference() {
		// Conference membership comes from the parent link alone, not from the call type.
		return mParent != null;
	}

	@Override
	public boolean isVideoActive() {
		// Any mode that sends, receives or both counts as active.
		return mVideoMediaState == MediaMode.SENDRECV || mVideoMediaState == MediaMode.SENDONLY
				|| mVideoMediaState == MediaMode.RECVONLY;
	}

	@Override
	public boolean wasVideoActive() {
		return mWasVideoActive;
	}

	@Override
	public long getStartTime() {
		return mStartTime;
	}

	@Override
	public long getConfirmTime() {
		return mConfirmTime;
	}

	@Override
	public long getEndTime() {
		return mEndTime;
	}

	@Override
	public boolean isIncoming() {
		return mState == State.INCOMING;
	}

	@Override
	public int getLastError() {
		return mLastError;
	}

	@Override
	public boolean isOutgoingCall() {
		return mType == Type.OUTGOING;
	}

	@Override
	public boolean isIncomingCall() {
		return mType == Type.INCOMING;
	}

	@Override
	public boolean isConferenceCall() {
		return mType == Type.CONFERENCE;
	}

	/**
	 * Seconds since the call was confirmed, up to its end; 0 for a call never confirmed.
	 */
	@Override
	public int getCallDuration() {
		if (!mConfirmed) {
			return 0;
		}
		// For example, confirmed at 10000 ms and ended at 75500 ms gives (75500 - 10000) / 1000 =
		// 65 seconds with the fraction dropped; a call still running uses the current time.
		long end = mEndTime > 0 ? mEndTime : System.currentTimeMillis();
		return (int) ((end - mConfirmTime) / 1000);
	}

	@Override
	public int getType() {
		return mType;
	}

	@Override
	public int getVideoMediaState() {
		return mVideoMediaState;
	}

	@Override
	public int getAudioMediaState() {
		return mAudioMediaState;
	}

	@Override
	public String toString() {
		// The id prints as -1 until one has been set.
		return String.format("Call id:%d uri:%s state:%s", mId, getUri(), getStateDescription(mState));
	}
}
