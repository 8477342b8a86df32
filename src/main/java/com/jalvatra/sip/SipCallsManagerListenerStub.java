/*
 * Gives every SipCallsManagerListener callback an empty body, so registering this class unchanged
 * has no effect.
 */
package com.jalvatra.sip;

/**
 * Empty implementation of the calls manager listener.
 * By extending this class only the events that 
 * a class wants to respond to can be implemented.
 */
public class SipCallsManagerListenerStub implements ISipCallsManager.SipCallsManagerListener {
	/**
	 * The reply to requestCalls arrives through onCalls, so a subclass that requests calls must
	 * override this method to see the list.
	 */
	@Override
	public void onCalls(ISipCall[] calls, ISipCall activeCall) {}

	@Override
	public void onOutgoingCall(ISipCall call) {}

	@Override
	public void onIncomingCall(ISipCall call) {}

	@Override
	public void onCallRinging(ISipCall call) {}

	@Override
	public void onCallConfirmed(ISipCall call) {}

	@Override
	public void onCallEnded(ISipCall call) {}

	@Override
	public void onCallAudioMediaStateChanged(ISipCall call, int mediaState) {}

	@Override
	public void onCallMute(ISipCall call, boolean mute) {}

	@Override
	public void onCallDTMF(ISipCall call, String digits) {}

	@Override
	public void onCallVideoMediaStateChanged(ISipCall call, int videoState) {}

	@Override
	public void onCallRemoteVideoOffer(ISipCall call) {}

	@Override
	public void onActiveCallChanged(ISipCall call) {}

	/**
	 * Errors reported through onError are dropped unless a subclass overrides it.
	 */
	@Override
	public void onError(ISipCall call) {}

	/**
	 * The two onCallTransfer overloads differ by their second argument: a SipUri target or another
	 * call.
	 */
	@Override
	public void onCallTransfer(ISipCall call, SipUri sipUri) {}

	@Override
	public void onCallTransfer(ISipCall callFrom, ISipCall callTo) {}

	@Override
	public void onConferenceStart(ConferenceCall conference) {}

	@Override
	public void onConferenceEnd(ConferenceCall conference) {}
}
