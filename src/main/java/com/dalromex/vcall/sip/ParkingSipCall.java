/*
 * A SipCall that keeps a Replaces header and, when accepted, places a new call to user "9999" on
 * the same host through the service's makeCallToParking, then adopts that call's id. Constructors
 * given type 0 set the PJSIP state to 2. Every constructor starts a 30-second timer that ends the
 * call if it is not accepted first. Both end and accept stop ringing and knocking and cancel that
 * timer, so the call cannot be ended later by the timer.
 */
package com.dalromex.vcall.sip;

import com.dalromex.vcall.VippieApplication;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ParkingSipCall extends SipCall {
	/**
	 * Delay in milliseconds before an unanswered call is ended automatically: 30000 ms is 30 s.
	 */
	private static final int ANSWER_TIMeOUT_VALUE = 30000;
	private String mReplacesHeader;
	private Timer mAnswerTimeoutTimer;

	/**
	 * This constructor always passes true as the video flag to SipCall.
	 */
	public ParkingSipCall(SipUri uri, int type, String replacesheader) {
        super(uri, type, true);
        mReplacesHeader = replacesheader;
        if (type == 0)
        {
        	this.setPJSipState(2);
        }
        scheduleAnswerTimeoutTimer();
    }

	public ParkingSipCall(SipUri uri, int type, String replacesheader, boolean isVideoRequested) {
        super(uri, type, isVideoRequested);
        mReplacesHeader = replacesheader;
        if (type == 0)
        {
        	this.setPJSipState(2);
        }
        scheduleAnswerTimeoutTimer();
    }
	
	private void scheduleAnswerTimeoutTimer() {
		// Each Timer owns a background thread, and the task runs once after the delay.
		this.mAnswerTimeoutTimer = new Timer();
		mAnswerTimeoutTimer.schedule(new AnswerTimoutTimerTask (), ANSWER_TIMeOUT_VALUE);
	} 

	private void cancelAnswerTimeoutTimer() {
		if(this.mAnswerTimeoutTimer != null) {
			this.mAnswerTimeoutTimer.cancel();
			this.mAnswerTimeoutTimer = null;
		}
	}
	
	private class AnswerTimoutTimerTask extends TimerTask {

		@Override
		public void run() {
			try {
				// Runs on the timer's thread; end in turn cancels this same timer.
				ParkingSipCall.this.end();
			} catch (ISipCall.SipCallException e) {
				Log.e (e);
			}
		};
		
	}

	@Override
	public void end() throws ISipCall.SipCallException {
		// If super.end throws, the exception propagates before ringing is stopped and the timer is
		// cancelled.
		super.end(); 
		Log.d("ParkingSipCall end");
		VippieApplication.getSipManager().getAudioManager().stopRinging(null);
		VippieApplication.getSipManager().getAudioManager().stopKnocking(null);
		cancelAnswerTimeoutTimer();
	}

	@Override
	public void accept(boolean video) throws ISipCall.SipCallException {
		cancelAnswerTimeoutTimer();
		Log.d("ParkingSipCall accept");
		VippieApplication.getSipManager().getAudioManager().stopRinging(null);
		VippieApplication.getSipManager().getAudioManager().stopKnocking(null);
		
		int id;
        try {
        	Log.d ("ParkingSipCall: what is null ?: getUri().getUriStringWithScheme(): " + getUri().getUriStringWithScheme() + " getService() " + getService());
        	SipUri uri = this.getUri();
			// Keeps host, display name and params but replaces the user, e.g. alice@host becomes
			// 9999@host.
			SipUri newUri = SipUri.create("9999", uri.getHost(), uri.getDisplayName(), uri.getParams());
			id = getService().makeCallToParking(newUri.getUriStringWithScheme(), video, mReplacesHeader);
			setId(id);
		} catch (Exception e) {
			throw new ISipCall.SipCallException (e);
		}
		
		// A negative id signals a failed call; setId has already stored it by this point.
		if (id < 0) {
			throw new ISipCall.SipCallException ("PJSipCall: id < 0");
		}
	}

	@Override
	protected boolean canReplaceExistingCall() {
		return true;
	}
	
	@Override
	public String toString()
	{
		return String.format ("ParkingCall uri:%s id: %d state: %d", this.getUri(), this.getId(), this.getState());
	}
	
}
