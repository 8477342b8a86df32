package com.jalvatra.sip;

import java.util.List;

/**
 * Interface for sip calls manager.
 * Provides actions for managing calls and conferences.
 */
public interface ISipCallsManager {
	/**
	 * Interface for sip calls manager listeners. Used to monitor changes in calls and conferences.
	 * 
	 */
	public interface SipCallsManagerListener {
		/**
		 * Called when request for calls list result is received.
		 * 
		 * @param calls array of received calls
		 * @param activeCall active call
		 */
		void onCalls(ISipCall[] calls, ISipCall activeCall);

		/**
		 * Called when outgoing call is initialized.
		 * 
		 * @param call outgoing call
		 */
		void onOutgoingCall(ISipCall call);

		/** 
		 * Called when incoming call is detected.
		 * 
		 * @param call incoming call
		 */
		void onIncomingCall(ISipCall call);

		/**
		 * Called when call starts it's ringing state.
		 * 
		 * @param call ringing call
		 */
		void onCallRinging(ISipCall call);

		/**
		 * Called when call is confirmed.
		 * 
		 * @param call connected call
		 */
		void onCallConfirmed(ISipCall call);

		/**
		 * Called when call is disconnected.
		 * 
		 * @param call disconnected call
		 */
		void onCallEnded(ISipCall call);

		/**
		 * Called when underlying audio stream media state has changed.
		 * 
		 * @param call call with changed audio stream media state
		 * @param mediaState media state
		 */
		void onCallAudioMediaStateChanged(ISipCall call, int mediaState);

		/**
		 * Called when mute state is changed.
		 * 
		 * @param call call with mute state change
		 * @param mute true if call is muted, false otherwise
		 */
		void onCallMute(ISipCall call, boolean mute);

		/**
		 * Called when DTMF was pressed.
		 * 
		 * @param call call with DTMF press
		 * @param digits DTMF digits sequence
		 */
		void onCallDTMF(ISipCall call, String digits);

		/**
		 * Called when underlying video stream media state has changed.
		 * 
		 * @param call call with changed video stream media state
		 * @param mode call media mode
		 */
		void onCallVideoMediaStateChanged(ISipCall call, int mode);

		/**
		 * Called when remote video offer is received.
		 * 
		 * @param call call with video offer
		 */
		void onCallRemoteVideoOffer(ISipCall call);

		/**
		 * Called when active call is changed.
		 * 
		 * @param call active call
		 */
		void onActiveCallChanged(ISipCall call);

		/**
		 * Called when call transfer to some sip uri is requested.
		 * 
		 * @param call call to be transferred
		 * @param uri destination sip uri
		 */
		void onCallTransfer(ISipCall call, SipUri uri);

		/**
		 * Called when call transfer to some call is requested.
		 * 
		 * @param fromCall call to be transferred
		 * @param toCall destination call
		 */
		void onCallTransfer(ISipCall fromCall, ISipCall toCall);

		/**
		 * Called when conference has been started.
		 * 
		 * @param conference conference
		 */
		void onConferenceStart(ConferenceCall conference);

		/** 
		 * Called when conference has been ended.
		 * 
		 * @param conference conference
		 */
		void onConferenceEnd(ConferenceCall conference);

		/**
		 * Called when an error occurred while performing requested action.
		 * 
		 * @param call call with error
		 */
		void onError(ISipCall call);
	}

	/**
	 * Subclass of Exception, thrown to indicate that some error occurred during execution of calls manager actions.
	 * 
	 * @see ISipCallsManager
	 */
	public class SipCallsManagerException extends Exception {
		/**
		 * Fixed serial version so serialized instances stay readable across builds while the class
		 * adds no fields.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Carries neither message nor cause, so getMessage() returns null.
		 */
		public SipCallsManagerException() {
			super();
		}

		/**
		 * details becomes the exception message returned by getMessage().
		 */
		public SipCallsManagerException(String details) {
			super(details);
		}

		/**
		 * Wraps a lower-level failure as the cause; the message is then taken from ex.toString(),
		 * or is null when ex is null.
		 */
		public SipCallsManagerException(Throwable ex) {
			super(ex);
		}
	}

	/**
	 * Registers a {@link SipCallsManagerListener} for listening to subsequent events notifications.
	 * 
	 * @param listener listener to register
	 * 
	 * @see #unregisterListener(SipCallsManagerListener)
	 */
	void registerListener(SipCallsManagerListener listener);

	/**
	 * Removes a {@link SipCallsManagerListener} to stop listening to events.
	 * 
	 * @param listener listener to unregister
	 * 
	 * @see #registerListener(SipCallsManagerListener)
	 */
	void unregisterListener(SipCallsManagerListener listener);

	/** 
	 * Makes an outgoing sip call.
	 * 
	 * @param sipUri uri of party to call
	 * @param withVideo should call be initialized with video
	 * @throws SipCallsManagerException when the action has failed
	 */
	void makeCall(SipUri sipUri, boolean withVideo) throws SipCallsManagerException;
	
	/**
	 * Makes an outgoing sip call to parking slot.
	 * 
	 * @param sipUri uri of pbx
	 * @param extension extension of parking line
	 * @throws SipCallsManagerException when the action has failed
	 */
	void makeCallToParking(SipUri sipUri, String extension) throws SipCallsManagerException;

	/**
	 * Requests the calls list.
	 * The result of the command is received through {@link SipCallsManagerListener#onCalls(ISipCall[], ISipCall)} notification.
	 * 
	 * @param listener notifications listener object
	 * @throws SipCallsManagerException when the action has failed
	 */
	void requestCalls(SipCallsManagerListener listener) throws SipCallsManagerException;

	/**
	 * Schedules an incoming call.
	 * 
	 * @param incomingCall incoming call
	 * @throws SipCallsManagerException when the action has failed
	 */
	void scheduleIncomingCall(AbstractSipCall incomingCall) throws SipCallsManagerException;

	/** 
	 * Simple method for accepting incoming call.
	 * 
	 * @param call incoming call
	 * @param acceptVideo should call be accepted with video
	 * @throws SipCallsManagerException when the action has failed
	 */
	void acceptCall(ISipCall call, boolean acceptVideo) throws SipCallsManagerException;

	/** 
	 * Simple method for ending the call.
	 * 
	 * @param call call to end
	 * @throws SipCallsManagerException when the action has failed
	 */
	void endCall(ISipCall call) throws SipCallsManagerException;
	
	/** 
	 * Simple method for getting some details about the call.
	 * 
	 * @param call call to retrieve info from
	 * @return details about the call
	 * @throws SipCallsManagerException when the action has failed
	 */
	String getCallInfo(ISipCall call) throws SipCallsManagerException;

	/**
	 * Simple method for sending DTMF.
	 * 
	 * @param call call which will send the DTMF
	 * @param digits digits to send
	 * @throws SipCallsManagerException when the action has failed
	 */
	void sendDTMF(ISipCall call, String digits) throws SipCallsManagerException;

	/**
	 * Simple method for holding and unholding call.
	 * 
	 * @param call call to hold or unhold
	 * @param hold true for holding call, false for unholding
	 * @throws SipCallsManagerException when the action has failed
	 */
	void setCallHold(ISipCall call, boolean hold) throws SipCallsManagerException;

	/**
	 * Simple method for toggling video stream in the call.
	 * 
	 * @param call call which will toggle video
	 * @throws SipCallsManagerException when the action has failed
	 */
	void toggleVideoStream(ISipCall call) throws SipCallsManagerException;

	/**
	 * Simple method for transferring a call to some sip uri.
	 * 
	 * @param call call to be transfered
	 * @param sipUri destination sip uri
	 * @throws SipCallsManagerException when the action has failed
	 */
	void transferCall(ISipCall call, SipUri sipUri) throws SipCallsManagerException;

	/**
	 * Simple method for transferring a call to some call.
	 * 
	 * @param callFrom call to be transferred
	 * @param callTo  destination call
	 * @throws SipCallsManagerException when the action has failed
	 */
	void transferCall(ISipCall callFrom, ISipCall callTo) throws SipCallsManagerException;

	/**
	 * Simple method for setting the active call.
	 * 
	 * @param call call to become active
	 * @throws SipCallsManagerException when the action has failed
	 */
	void setActiveCall(ISipCall call) throws SipCallsManagerException;

	/**
	 * Simple method for making a conference.
	 * 
	 * @throws SipCallsManagerException when the action has failed
	 */
	void makeConference() throws SipCallsManagerException;

	/**
	 * Simple method for making a conference from list of calls.
	 * 
	 * @param calls list of calls to be included in conference
	 * @throws SipCallsManagerException when the action has failed
	 */
	void makeConference(List<ISipCall> calls) throws SipCallsManagerException;

	/**
	 * Simple method for ending the conference.
	 * 
	 * @param conference conference to be ended
	 * @throws SipCallsManagerException when the action has failed
	 */
	void endConference(ConferenceCall conference) throws SipCallsManagerException;
}
