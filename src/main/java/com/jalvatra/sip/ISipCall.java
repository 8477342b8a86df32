/*
 * Read-only view of a SIP call covering identity, state, hold, mute, video and timing. It also
 * defines int constants, grouped in nested classes, for call type, media state, call state and
 * media mode. Because these values are plain ints, results from getState, getType and the
 * media-state getters are compared against the constants.
 */
package com.jalvatra.sip;

public interface ISipCall {
	/**
	 * Checked exception thrown by call operations; it can be empty, wrap a cause or carry a
	 * message.
	 */
	class SipCallException extends Exception {

		private static final long serialVersionUID = -4147432921836421743L;

		public SipCallException() {
			super();
		}

		public SipCallException(Throwable e) {
			super(e);
		}

		public SipCallException(String msg) {
			super(msg);
		}
	}

	/**
	 * ConferenceCall passes CONFERENCE to its base constructor.
	 */
	class Type {
		public static final int INCOMING = 0;
		public static final int OUTGOING = 1;
		public static final int CONFERENCE = 2;
	}

	/**
	 * ConferenceCall starts with its audio media state set to ACTIVE.
	 */
	class MediaState {
		public static final int NONE = 0;
		public static final int ACTIVE = 1;
		public static final int HOLD_LOCAL = 2;
		public static final int HOLD_REMOTE = 3;
		public static final int ERROR = 4;
	}

	class State {
		public static final int IDLE = 0;
		public static final int INCOMING = 1;
		public static final int DIALING = 2;
		public static final int RINGING = 3;
		public static final int CONFIRMED = 4;
		public static final int ENDED = 5;
	}

	class MediaMode {
		public static final int DISABLED = 0;
		public static final int INACTIVE = 1;
		public static final int SENDONLY = 2;
		public static final int RECVONLY = 3;
		public static final int SENDRECV = 4;
	}

	int getId();
	SipUri getUri();	
	int getState();

	boolean isMuted();
	boolean isLocalHeld();
	boolean isRemoteHeld();
	boolean hasBeenConfimed();
	boolean isRinging();
	boolean isDialing();
	boolean isEnded();
	boolean isConfirmed();
	boolean inConference();

	boolean isVideoActive();
	boolean isVideoRequested();
	boolean isRecording();

	long getStartTime();
	long getConfirmTime();
	public long getEndTime();

	boolean isIncoming();

	int getLastError();
	boolean wasVideoActive();

	boolean isOutgoingCall();
	boolean isIncomingCall();
	boolean isConferenceCall();
	public int getCallDuration();
	int getType();
	int getVideoMediaState();
	int getAudioMediaState();

	String getCallInfoFromPJSIP();

	class GmsCall {
		public static final int NONE = 0;
		public static final int RINGING = 1;
		public static final int IN_PROGRESS = 2;
	}
}
