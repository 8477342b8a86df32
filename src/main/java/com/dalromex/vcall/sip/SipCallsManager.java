/*
 * Connects the call stack's broadcasts and the phone's GSM call state to the calls tracked by the
 * base calls manager. open registers five receivers and a phone-state listener, and close undoes
 * both. Each receiver reads a call id and values from its intent and schedules a handler under
 * that id; the handler later casts the call to SipCall and hands over the value through a
 * setPJSip* method. Actions asked of the base class come back through the on* hooks and go to the
 * call's own methods, which reach the SIP service. Ended calls go to the calls log, and an
 * outgoing call that rings starts the ringback tone.
 */
package com.dalromex.vcall.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Date;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.dialer.NewCallingActivity;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.pjsipwrapper.PJSIPConstants;
import com.jalvatra.sip.AbstractSipCall;
import com.jalvatra.sip.AbstractSipCallsManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

/**
 * Calls through the SIP service. The stack's broadcasts (incoming call, call and media states,
 * video offers) are applied to the calls on the calls manager's thread; the phone's GSM call
 * state holds and refuses SIP calls while a GSM call is up.
 */
public class SipCallsManager extends AbstractSipCallsManager {

	/**
	 * Extras of the calling screen, filled by getCallingActivityStartIntent; only "EXTRA_CALL_ID"
	 * is also a key that the receivers below read.
	 */
	public static final String EXTRA_CALL_URI = "EXTRA_CALL_URI";
	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
	public static final String EXTRA_CALL_TYPE = "EXTRA_CALL_TYPE";
	public static final String EXTRA_CALL_STATE = "EXTRA_CALL_STATE";
	public static final String EXTRA_CALL_VIDEO = "EXTRA_CALL_VIDEO";

	/**
	 * The call id when a broadcast carries none, and also the value of getInvalidCallId;
	 * SipCall.end treats any id below zero as a call the stack never took.
	 */
	private static final int INVALID_CALL_ID = -1;

	private final Context mContext;
	/**
	 * Written from the phone-state callback and read through getGsmCallState; it stays NONE until
	 * the first report arrives.
	 */
	private volatile int mGsmCallState = ISipCall.GmsCall.NONE;
	private PhoneStateListener mPhoneStateListener;
	/**
	 * Stops open from registering the receivers a second time; close clears it, so a later open
	 * registers them again.
	 */
	private boolean mReceiversRegistered;

	/**
	 * Applies a PJSIP call state with its SIP status to the call found by id.
	 */
	private static class PJSipStateChangeHandler implements ISipCallStateChangeHandler {
		private final int mPJSipState;
		private final int mSipStatus;

		PJSipStateChangeHandler(int pjsipState, int sipStatus) {
			mPJSipState = pjsipState;
			mSipStatus = sipStatus;
		}

		/**
		 * Runs later than the broadcast, on the call found by id; a call of another class would
		 * fail the cast with ClassCastException.
		 */
		@Override
		public void handleStateChange(ISipCall call) {
			((SipCall) call).setPJSipState(mPJSipState, mSipStatus);
		}

		@Override
		public String toString() {
			return "PJSipStateChangeHandler state:" + mPJSipState + " status:" + mSipStatus;
		}
	}

	private final BroadcastReceiver mIncomingCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int callId = intent.getIntExtra("EXTRA_CALL_ID", INVALID_CALL_ID);
			String from = intent.getStringExtra("EXTRA_URI");
			boolean video = intent.getBooleanExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", false);
			Log.d(String.format("SipCallsManager incoming call id:%d from:%s video:%b", callId, from, video));
			try {
				// Any exception from parsing the sender or building the call is logged in the
				// catch, and that broadcast adds no call.
				SipCall call = new SipCall(SipUri.parse(from), ISipCall.Type.INCOMING, video);
				call.setId(callId);
				// The id and the INCOMING state are set here, before scheduling, because
				// setPJSipState maps PJSIP_STATE_INCOMING to State.INCOMING.
				call.setPJSipState(SipCall.PJSIP_STATE_INCOMING);
				scheduleIncomingCall(call);
			} catch (Exception e) {
				Log.w("SipCallsManager incoming call error: " + e);
			}
		}
	};

	private final BroadcastReceiver mCallStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int callId = intent.getIntExtra("EXTRA_CALL_ID", INVALID_CALL_ID);
			// A missing state gives 0, PJSIP_STATE_NULL, which setPJSipState leaves as it is. A
			// missing status gives 0, which is below MULTIPLE_CHOICES and so records no error.
			int state = intent.getIntExtra("EXTRA_CALLSTATE", 0);
			int status = intent.getIntExtra("EXTRA_STATUS", 0);
			Log.d(String.format("SipCallsManager call id:%d pjsip state:%d status:%d %s", callId, state, status,
					intent.getStringExtra("EXTRA_STATUS_INFO")));
			// The status counts only for DISCONNECTED on a call that was never confirmed and not
			// ended locally: state 6 with status 486 stores 486 as the last error.
			scheduleCallStateChange(callId, new PJSipStateChangeHandler(state, status));
		}
	};

	private final BroadcastReceiver mMediaStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int callId = intent.getIntExtra("EXTRA_CALL_ID", INVALID_CALL_ID);
			// Declared final so the anonymous handler can capture it; a missing extra gives
			// MediaState.NONE.
			final int mediaState = intent.getIntExtra("EXTRA_AUDIO_MEDIA_STATE", ISipCall.MediaState.NONE);
			scheduleCallStateChange(callId, new ISipCallStateChangeHandler() {
				@Override
				public void handleStateChange(ISipCall call) {
					((SipCall) call).setPJSipAudioMediaState(mediaState);
				}
			});
		}
	};

	private final BroadcastReceiver mVideoModeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int callId = intent.getIntExtra("EXTRA_CALL_ID", INVALID_CALL_ID);
			// Read as an int and passed on as the call's video media state; a missing extra gives
			// MediaMode.DISABLED.
			final int videoMode = intent.getIntExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", ISipCall.MediaMode.DISABLED);
			scheduleCallStateChange(callId, new ISipCallStateChangeHandler() {
				@Override
				public void handleStateChange(ISipCall call) {
					((SipCall) call).setPJSipVideoMediaState(videoMode);
				}
			});
		}
	};

	private final BroadcastReceiver mRemoteVideoOfferReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int callId = intent.getIntExtra("EXTRA_CALL_ID", INVALID_CALL_ID);
			scheduleCallStateChange(callId, new ISipCallStateChangeHandler() {
				@Override
				public void handleStateChange(ISipCall call) {
					((SipCall) call).onPJSipRemoteVideoOffer();
				}
			});
		}
	};

	public SipCallsManager(Context context) {
		super();
		mContext = context;
	}

	public static Intent getDefaultCallingActivityStartIntent() {
		return new Intent(VippieApplication.getContext(), NewCallingActivity.class);
	}

	/**
	 * The calling screen with the call's data, shown before the calls manager reports its calls.
	 */
	private Intent getCallingActivityStartIntent(ISipCall call) {
		Intent intent = getDefaultCallingActivityStartIntent();
		// Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a Context that is not an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_CALL_URI, call.getUri());
		intent.putExtra(EXTRA_CALL_ID, call.getId());
		intent.putExtra(EXTRA_CALL_TYPE, call.getType());
		intent.putExtra(EXTRA_CALL_STATE, call.getState());
		intent.putExtra(EXTRA_CALL_VIDEO, call.isVideoRequested());
		return intent;
	}

	@Override
	protected void open(ISipManager sipManager) {
		// super.open runs on every call; only the registration below is guarded.
		super.open(sipManager);
		if (mReceiversRegistered) {
			return;
		}
		mReceiversRegistered = true;
		VippieApplication.registerNotExportedReceiver(mContext, mIncomingCallReceiver, new IntentFilter("com.dalromex.vcall.INCOMING_CALL"));
		VippieApplication.registerNotExportedReceiver(mContext, mCallStateReceiver, new IntentFilter("com.dalromex.vcall.CALLSTATE_CHANGED"));
		VippieApplication.registerNotExportedReceiver(mContext, mMediaStateReceiver, new IntentFilter("com.dalromex.vcall.MEDIASTATE_CHANGED"));
		VippieApplication.registerNotExportedReceiver(mContext, mVideoModeReceiver, new IntentFilter("com.dalromex.vcall.VIDEOMODE_CHANGED"));
		VippieApplication.registerNotExportedReceiver(mContext, mRemoteVideoOfferReceiver, new IntentFilter(
				"com.dalromex.vcall.INTENT_REMOTE_VIDEO_OFFER"));
		listenPhoneState(true);
	}

	@Override
	protected void close() {
		// Phone-state reports stop first, so no GSM change gets scheduled while the receivers are
		// removed.
		listenPhoneState(false);
		mReceiversRegistered = false;
		BroadcastReceiver[] receivers = { mIncomingCallReceiver, mCallStateReceiver, mMediaStateReceiver,
				mVideoModeReceiver, mRemoteVideoOfferReceiver };
		// Android throws IllegalArgumentException for a receiver that is not registered, as with
		// close without open. It is caught for each receiver, so the rest are still removed and
		// super.close still runs.
		for (BroadcastReceiver receiver : receivers) {
			try {
				mContext.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				Log.d("SipCallsManager receiver was not registered");
			}
		}
		super.close();
	}

	private void listenPhoneState(boolean listen) {
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// With no telephony service, nothing is listened to and the GSM state keeps its last
		// value.
		if (telephonyManager == null) {
			return;
		}
		try {
			if (listen) {
				// The listener is made once and kept, so LISTEN_NONE on close goes to the same
				// object that was registered.
				if (mPhoneStateListener == null) {
					mPhoneStateListener = new PhoneStateListener() {
						@Override
						public void onCallStateChanged(int state, String incomingNumber) {
							onGsmCallStateChanged(state);
						}
					};
				}
				telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			} else if (mPhoneStateListener != null) {
				telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
		} catch (SecurityException e) {
			Log.w("SipCallsManager phone state not available: " + e);
		}
	}

	private void onGsmCallStateChanged(int telephonyState) {
		int gsmCallState;
		// RINGING maps to RINGING and OFFHOOK to IN_PROGRESS; IDLE or any other value maps to
		// NONE.
		switch (telephonyState) {
		case TelephonyManager.CALL_STATE_RINGING:
			gsmCallState = ISipCall.GmsCall.RINGING;
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			gsmCallState = ISipCall.GmsCall.IN_PROGRESS;
			break;
		default:
			gsmCallState = ISipCall.GmsCall.NONE;
			break;
		}
		// A change is scheduled only when the mapped state differs, so OFFHOOK reported twice
		// schedules it once.
		if (gsmCallState != mGsmCallState) {
			Log.d("SipCallsManager GSM call state: " + gsmCallState);
			mGsmCallState = gsmCallState;
			scheduleGsmCallStateChange();
		}
	}

	@Override
	protected int getGsmCallState() {
		return mGsmCallState;
	}

	/**
	 * The far end of an outgoing call rings: play the ringback tone until it is answered or ends.
	 */
	@Override
	protected void onStateChanged(ISipCall call, int lastState, int newState) {
		// The ringback tone plays only for an outgoing call and only while a SIP manager is
		// present.
		if (newState == ISipCall.State.RINGING && call.isOutgoingCall()) {
			ISipManager sipManager = getSipManager();
			if (sipManager != null) {
				sipManager.getAudioManager().startDialing(call);
			}
		} else if (newState == ISipCall.State.ENDED && !call.isConferenceCall()) {
			addToCallLog(call);
		}
	}

	/**
	 * An ended call goes to the calls log: an incoming call never answered as missed, an outgoing
	 * call that got an error as failed; the duration counts from the answer.
	 */
	private static void addToCallLog(ISipCall call) {
		int type;
		// An incoming call never confirmed is MISSED. An outgoing call with a last error above 0,
		// such as 486, is FAILED.
		if (call.isIncomingCall()) {
			type = call.hasBeenConfimed() ? CallsLogEntry.Type.INCOMING : CallsLogEntry.Type.MISSED;
		} else {
			type = call.getLastError() > 0 ? CallsLogEntry.Type.FAILED : CallsLogEntry.Type.OUTGOING;
		}
		// The duration counts from confirmation to this moment, in whole seconds: 65,400 ms gives
		// 65.
		int duration = call.hasBeenConfimed() ? (int) ((System.currentTimeMillis() - call.getConfirmTime()) / 1000) : 0;
		VippieApplication.getCallLog().add(call.getUri(), type, duration, new Date());
	}

	@Override
	protected void onIncomingCall(ISipCall call) {
		// If the calling screen cannot start, this is only logged, and the call stays with the
		// manager.
		super.onIncomingCall(call);
		try {
			mContext.startActivity(getCallingActivityStartIntent(call));
		} catch (Exception e) {
			Log.w("SipCallsManager cannot show the calling screen: " + e);
		}
	}

	@Override
	protected AbstractSipCall createCall(SipUri uri, int type, boolean cameraOn) {
		// cameraOn becomes the call's video-requested flag, which make passes to the service.
		return new SipCall(uri, type, cameraOn);
	}

	@Override
	protected AbstractSipCall createParkingCall(SipUri uri, int type, String replacesHeader) {
		return new ParkingSipCall(uri, type, replacesHeader);
	}

	@Override
	protected int getMaxCallsCount() {
		return PJSIPConstants.MAX_CALLS;
	}

	@Override
	protected int getInvalidCallId() {
		return INVALID_CALL_ID;
	}

	@Override
	protected int onMakeCall(ISipCall call) throws ISipCall.SipCallException {
		// make returns the service's call id; it throws after storing SERVICE_UNAVAILABLE when the
		// service is unbound, fails or returns an id below zero.
		return ((AbstractSipCall) call).make();
	}

	@Override
	protected void onAcceptCall(ISipCall call, boolean allowVideo) throws ISipCall.SipCallException {
		((AbstractSipCall) call).accept(allowVideo);
	}

	@Override
	protected void onEndCall(ISipCall call) throws ISipCall.SipCallException {
		((AbstractSipCall) call).end();
	}

	@Override
	protected void onRejectCall(ISipCall call) {
		// onRejectCall declares no exception, so a failed reject is logged and dropped.
		try {
			((SipCall) call).reject();
		} catch (Exception e) {
			Log.w("SipCallsManager reject call error: " + e);
		}
	}

	@Override
	protected void onSendDTMF(ISipCall call, String digits) throws ISipCall.SipCallException {
		((AbstractSipCall) call).sendDTMF(digits);
	}

	@Override
	protected void onTransferCall(ISipCall call, SipUri uri) throws ISipCall.SipCallException {
		((AbstractSipCall) call).transfer(uri);
	}

	@Override
	protected void onTransferCall(ISipCall call1, ISipCall call2) throws ISipCall.SipCallException {
		((AbstractSipCall) call1).transfer((AbstractSipCall) call2);
	}

	@Override
	protected void onToggleCallVideoStream(ISipCall call) throws ISipCall.SipCallException {
		// Only a SipCall can switch its video; the new value is the reverse of isVideoActive.
		// Other calls are logged and left as they are.
		if (call instanceof SipCall) {
			((SipCall) call).setVideo(!call.isVideoActive());
		} else {
			Log.w("SipCallsManager video toggle ignored for: " + call);
		}
	}

	@Override
	protected void onSetCallHold(ISipCall call, boolean hold) throws ISipCall.SipCallException {
		((AbstractSipCall) call).setHold(hold);
	}

	@Override
	public String getCallInfo(ISipCall call) {
		// SipCall returns "" when the service is unbound or the remote call fails.
		return call.getCallInfoFromPJSIP();
	}
}
