/*
 * Runs the lifecycle shared by the calling screens and turns calls manager callbacks into hooks
 * that subclasses can override. onCreate records the screen-lock state and calls onActivitySetup.
 * onPostCreate calls onInflateViews and onSetupViews, then registers the listener and asks for the
 * current calls. Each callback is posted to the UI thread and dropped if the activity is finishing
 * by then. The hooks only log by default, except onCallsUpdated, which stores the calls and active
 * call that the count, active-call and wake-lock methods read. onDestroy unregisters the listener,
 * then releases the proximity sensor and wake lock.
 */
package com.dalromex.vcall.dialer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import com.dalromex.vcall.ActivityFinishRequestHandler;
import com.dalromex.vcall.VippieApplication;
import com.jalvatra.sip.ConferenceCall;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

/**
 * Base of the calling screens. It listens to the calls manager while the activity lives and hands
 * each event to a hook on the UI thread; the calls manager reports from its own looper thread.
 * The first calls list (requested once the subclass has built its views) goes to
 * onInitialCallsUpdated, every later one to onCallsUpdated.
 */
public abstract class BaseCallingActivity extends Activity {

	/** True when the screen was locked as the activity was created. */
	protected boolean mStartedInScreenLock;

	/**
	 * Last calls list seen on the UI thread. It starts empty and is never null, so getCallsCount
	 * is 0 before the first list and the counting loops need no null check.
	 */
	private ISipCall[] mCalls = new ISipCall[0];
	/**
	 * May be null. onCallsUpdated sets it, and onActiveCallChanged also sets it between full
	 * lists.
	 */
	private ISipCall mActiveCall;

	private PowerManager.WakeLock mWakeLock;
	private ProximitySensor mProximitySensor;
	/**
	 * Tracks the sensor state apart from mProximitySensor, which is kept once created, so repeated
	 * enable or disable calls act only once.
	 */
	private boolean mProximitySensorEnabled;
	/**
	 * Set only after registerListener has returned, so stopListening unregisters only a listener
	 * that really was registered.
	 */
	private boolean mListening;
	private final ActivityFinishRequestHandler mFinishRequestHandler = new ActivityFinishRequestHandler();

	/**
	 * Registered from onPostCreate until onDestroy; every event it gets goes through the UI-thread
	 * post and the finishing check.
	 */
	private final ISipCallsManager.SipCallsManagerListener mCallsListener = new CallsListener();

	/**
	 * One-shot listener for the initial calls request; it is never registered, so it gets only
	 * the answer to that request.
	 */
	private final ISipCallsManager.SipCallsManagerListener mInitialCallsListener = new CallsListener() {
		@Override
		public void onCalls(final ISipCall[] calls, final ISipCall activeCall) {
			// Uses the same UI-thread hop and finishing check as CallsListener.post, but routes
			// the list to onInitialCallsUpdated instead of onCallsUpdated.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						onInitialCallsUpdated(calls, activeCall);
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before any window flags are added, so it reflects the lock state at launch.
		mStartedInScreenLock = isScreenLocked();
		Log.d("BaseCallingActivity started in screen lock: " + mStartedInScreenLock);
		mFinishRequestHandler.init(this);
		onActivitySetup();
	}

	/**
	 * The subclass has set its content in onCreate by now, so the views are inflated and set up
	 * here, and only then the calls are requested.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Views are found, then configured, and only then is the listener started, so any calls
		// list delivered afterwards finds views that are already set up.
		onInflateViews();
		onSetupViews();
		startListening();
	}

	@Override
	protected void onDestroy() {
		// Unregisters first, so no further events arrive while the sensor and wake lock are
		// released.
		stopListening();
		disableProximitySensor();
		disableWakeLock();
		mFinishRequestHandler.destroy();
		super.onDestroy();
	}

	private void startListening() {
		try {
			ISipCallsManager callsManager = getCallsManager();
			// If registerListener throws, mListening stays false and no calls are requested. If
			// only requestCalls throws, mListening is already true, so onDestroy still removes the
			// listener.
			callsManager.registerListener(mCallsListener);
			mListening = true;
			callsManager.requestCalls(mInitialCallsListener);
		} catch (Exception e) {
			Log.e("BaseCallingActivity error requesting calls: " + e);
		}
	}

	private void stopListening() {
		// Covers an onDestroy that follows a failed startListening, where nothing was registered.
		if (mListening) {
			mListening = false;
			try {
				getCallsManager().unregisterListener(mCallsListener);
			} catch (Exception e) {
				Log.w("BaseCallingActivity error unregistering calls listener: " + e);
			}
		}
	}

	private boolean isScreenLocked() {
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// A missing KeyguardManager counts as unlocked.
		return keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode();
	}

	/** Runs in onCreate, after the screen-lock state is known and before the subclass sets its content. */
	protected void onActivitySetup() {
		Window window = getWindow();
		// Lets the activity show over the lock screen from the start; disableKeyguard adds the
		// dismiss and turn-on flags only when a subclass calls it.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	protected abstract void onInflateViews();

	protected abstract void onSetupViews();

	/** The default treats the first list as any other update. */
	protected void onInitialCallsUpdated(ISipCall[] calls, ISipCall active) {
		// A subclass can override this to treat the first list differently, for example to decide
		// whether to stay open.
		onCallsUpdated(calls, active);
	}

	protected void onCallsUpdated(ISipCall[] calls, ISipCall active) {
		// A subclass that overrides this without calling super leaves mCalls and mActiveCall stale
		// for getCallsCount, getConfirmedCallsCount and enableWakeLock. A null list becomes an
		// empty array.
		mCalls = (calls != null) ? calls : new ISipCall[0];
		mActiveCall = active;
	}

	protected void onOutgoingCall(ISipCall sipCall) {
		Log.d("BaseCallingActivity outgoing call: " + sipCall);
	}

	protected void onIncomingCall(ISipCall sipCall) {
		Log.d("BaseCallingActivity incoming call: " + sipCall);
	}

	protected void onCallRinging(ISipCall sipCall) {
		Log.d("BaseCallingActivity call ringing: " + sipCall);
	}

	protected void onCallConfirmed(ISipCall sipCall) {
		Log.d("BaseCallingActivity call confirmed: " + sipCall);
	}

	protected void onCallEnded(ISipCall sipCall) {
		Log.d("BaseCallingActivity call ended: " + sipCall);
	}

	protected void onError(ISipCall sipCall) {
		Log.w("BaseCallingActivity call error: " + sipCall);
	}

	protected void onAudioMediaStateChanged(ISipCall sipCall, int audioState) {
		Log.v("BaseCallingActivity audio media state " + audioState + ": " + sipCall);
	}

	protected void onCallMute(ISipCall sipCall, boolean isMute) {
		Log.v("BaseCallingActivity mute " + isMute + ": " + sipCall);
	}

	protected void onCallDTMF(ISipCall sipCall, String dtmfDigits) {
		Log.v("BaseCallingActivity DTMF " + dtmfDigits + ": " + sipCall);
	}

	protected void onCallVideoMediaState(ISipCall sipCall, int videoMediaState) {
		Log.v("BaseCallingActivity video media state " + videoMediaState + ": " + sipCall);
	}

	protected void onCallRemoteVideoOffer(ISipCall call) {
		Log.d("BaseCallingActivity remote video offer: " + call);
	}

	protected void onActiveCallChanged(ISipCall activeCall) {
		Log.v("BaseCallingActivity active call: " + activeCall);
	}

	protected void onCallTransfer(ISipCall sipCall, SipUri sipUri) {
		Log.d("BaseCallingActivity transfer " + sipCall + " to " + sipUri);
	}

	protected void onCallTransfer(ISipCall sipCall, ISipCall otherSipCall) {
		Log.d("BaseCallingActivity transfer " + sipCall + " to " + otherSipCall);
	}

	protected void onConferenceStart(ConferenceCall conferenceCall) {
		Log.d("BaseCallingActivity conference start: " + conferenceCall);
	}

	protected void onConferenceEnd(ConferenceCall conferenceCall) {
		Log.d("BaseCallingActivity conference end: " + conferenceCall);
	}

	protected ISipCall getActiveCall() {
		return mActiveCall;
	}

	protected int getCallsCount() {
		return mCalls.length;
	}

	protected int getConfirmedCallsCount() {
		int count = 0;
		for (ISipCall call : mCalls) {
			// For example, one answered call and one ringing call give 1.
			if (call.isConfirmed()) {
				count++;
			}
		}
		return count;
	}

	protected ISipCallsManager getCallsManager() {
		return VippieApplication.getSipManager().getCallManager();
	}

	protected ISipAudioManager getAudioManager() {
		return VippieApplication.getSipManager().getAudioManager();
	}

	/**
	 * Keeps the screen on and wakes it while calls exist; released once no call remains or the
	 * activity is destroyed.
	 */
	@SuppressWarnings("deprecation")
	protected void enableWakeLock() {
		// With no calls, calling this releases the lock instead, so it can be called after every
		// calls update.
		if (getCallsCount() > 0) {
			if (mWakeLock == null) {
				PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// Created once and reused. The flags keep the screen bright and turn it on when
				// the lock is acquired.
				mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "vcall:calling");
				// Not reference counted, so one release undoes any number of acquires; the isHeld
				// check still skips acquiring twice.
				mWakeLock.setReferenceCounted(false);
			}
			if (!mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
		} else {
			disableWakeLock();
		}
	}

	private void disableWakeLock() {
		// Does nothing when the lock was never created or is not held, so onDestroy can always
		// call it.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	/** Lets the calling screen show over the lock screen and dismiss it. */
	@SuppressWarnings("deprecation")
	protected void disableKeyguard() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}

	protected void enableProximitySensor() {
		// Repeated enables do nothing. The sensor object is created on first use and kept for
		// later enables.
		if (!mProximitySensorEnabled) {
			if (mProximitySensor == null) {
				mProximitySensor = new ProximitySensor(this);
			}
			mProximitySensor.setEnabled(true);
			mProximitySensorEnabled = true;
		}
	}

	protected void disableProximitySensor() {
		// mProximitySensor is touched only when enabled, which means it exists, so onDestroy may
		// call this without any prior enable.
		if (mProximitySensorEnabled) {
			mProximitySensor.setEnabled(false);
			mProximitySensorEnabled = false;
		}
	}

	/**
	 * Forwards every calls manager event to the UI thread. Events arriving after finish() are
	 * dropped.
	 */
	private class CallsListener implements ISipCallsManager.SipCallsManagerListener {

		private void post(final Runnable runnable) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked when the runnable runs, not when it is posted, so an event queued
					// before finish() is dropped as well.
					if (!isFinishing()) {
						runnable.run();
					}
				}
			});
		}

		@Override
		public void onCalls(final ISipCall[] calls, final ISipCall activeCall) {
			post(new Runnable() {
				public void run() {
					onCallsUpdated(calls, activeCall);
				}
			});
		}

		@Override
		public void onOutgoingCall(final ISipCall call) {
			post(new Runnable() {
				public void run() {
					BaseCallingActivity.this.onOutgoingCall(call);
				}
			});
		}

		@Override
		public void onIncomingCall(final ISipCall call) {
			post(new Runnable() {
				public void run() {
					BaseCallingActivity.this.onIncomingCall(call);
				}
			});
		}

		@Override
		public void onCallRinging(final ISipCall call) {
			post(new Runnable() {
				public void run() {
					BaseCallingActivity.this.onCallRinging(call);
				}
			});
		}

		@Override
		public void onCallConfirmed(final ISipCall call) {
			post(new Runnable() {
				public void run() {
					BaseCallingActivity.this.onCallConfirmed(call);
				}
			});
		}

		@Override
		public void onCallEnded(final ISipCall call) {
			post(new Runnable() {
				public void run() {
					BaseCallingActivity.this.onCallEnded(call);
				}
			});
		}

		@Override
		public void onCallAudioMediaStateChanged(final ISipCall call, final int mediaState) {
			post(new Runnable() {
				public void run() {
					BaseCallingActivity.this.onAudioMediaStateChanged(call, mediaState);
				}
			});
		}

		@Override
		public void onCallMute(final ISipCall call, final boolean mute) {
			post(new Runnable() {
				public void run() {
					BaseCallingActivity.this.onCallMute(call, mute);
				}
			});
		}

		@Override
		public void onCallDTMF(final ISipCall call, final String digits) {
			post(new Runnable() {
				public void run() {
					BaseCallingActivity.this.onCallDTMF(call, digits);
				}
			});
		}

		@Override
		public void onCallVideoMediaStateChanged(final ISipCall call, final int mode) {
			post(new Runnable() {
				public void run() {
					BaseCallingActivity.this.onCallVideoMediaState(call, mode);
				}
			});
		}

		@Override
		public void onCallRemoteVideoOffer(final ISipCall call) {
			post(new Runnable() {
				public void run() {
					BaseCallingActivity.this.onCallRemoteVideoOffer(call);
				}
			});
		}

		@Override
		public void onActiveCallChanged(final ISipCall call) {
			post(new Runnable() {
				public void run() {
					// Stored before the hook runs, so getActiveCall inside the hook already
					// returns the new call; mCalls stays as it was until the next full list.
					mActiveCall = call;
					BaseCallingActivity.this.onActiveCallChanged(call);
				}
			});
		}

		@Override
		public void onCallTransfer(final ISipCall call, final SipUri uri) {
			post(new Runnable() {
				public void run() {
					BaseCallingActivity.this.onCallTransfer(call, uri);
				}
			});
		}

		@Override
		public void onCallTransfer(final ISipCall fromCall, final ISipCall toCall) {
			post(new Runnable() {
				public void run() {
					BaseCallingActivity.this.onCallTransfer(fromCall, toCall);
				}
			});
		}

		@Override
		public void onConferenceStart(final ConferenceCall conference) {
			post(new Runnable() {
				public void run() {
					BaseCallingActivity.this.onConferenceStart(conference);
				}
			});
		}

		@Override
		public void onConferenceEnd(final ConferenceCall conference) {
			post(new Runnable() {
				public void run() {
					BaseCallingActivity.this.onConferenceEnd(conference);
				}
			});
		}

		@Override
		public void onError(final ISipCall call) {
			post(new Runnable() {
				public void run() {
					BaseCallingActivity.this.onError(call);
				}
			});
		}
	}
}
