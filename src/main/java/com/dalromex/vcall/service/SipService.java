/*
 * Ties the stack's life to the service's. onCreate gives PJSIPManager the application context and
 * registers the deinit receiver; each onStartCommand cancels a waiting deinit and calls initStack;
 * a deinit broadcast posts mDeinitRunnable on mHandler, which releases the stack and calls
 * stopSelf. These steps share the main-thread handler, the one pending runnable and the last init
 * thread. Binder methods call PJSIPManager or PJSIPAudio directly on the caller's thread. A
 * PJSIPException is rethrown as RemoteException with the same message, except in sendInfo and
 * sendMessage, which log it and return false.
 */
package com.dalromex.vcall.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.service.pjsip.PJSIPException;
import com.dalromex.vcall.service.pjsip.PJSIPManager;
import com.jalvatra.pjsipwrapper.PJSIPAudio;
import com.jalvatra.util.Log;

/**
 * Hosts the SIP stack. Starting the service initializes PJSIP off the main thread and then
 * broadcasts SERVICE_INITED; binding gives the ISipService over PJSIPManager and PJSIPAudio. The
 * broadcast of createDeinitIntent releases the stack after the given delay and stops the service.
 * It runs in the application's process.
 */
public class SipService extends Service {

	public static final String ACTION_SERVICE_INITED = "com.dalromex.vcall.SERVICE_INITED";
	public static final String ACTION_SERVICE_DEINIT = "com.dalromex.vcall.SERVICE_DEINIT";
	/**
	 * The delay is in milliseconds. A missing extra reads as 0, so the release runs as soon as the
	 * handler reaches it.
	 */
	public static final String EXTRA_DEINIT_DELAY = "EXTRA_DEINIT_DELAY";

	/**
	 * Bound to the Looper of the thread that creates the service, the main thread, so deinit runs
	 * there and not on the init thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Last init thread started. initStack checks isAlive on it so that a start during init does
	 * not launch a second thread.
	 */
	private Thread mInitThread;

	/**
	 * One shared instance, so removeCallbacks can cancel a waiting deinit by identity.
	 */
	private final Runnable mDeinitRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d("SipService deinit: releasing stack and stopping");
			releaseStack();
			stopSelf();
		}
	};

	private final BroadcastReceiver mDeinitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int delay = intent.getIntExtra(EXTRA_DEINIT_DELAY, 0);
			Log.d("SipService deinit requested in " + delay + " ms");
			// Removing first makes a new request restart the wait instead of queuing a second
			// release. Example: a 5000 ms request at t=0 and a 2000 ms one at t=1000 give one
			// release, at t=3000.
			mHandler.removeCallbacks(mDeinitRunnable);
			mHandler.postDelayed(mDeinitRunnable, delay);
		}
	};

	/**
	 * The broadcast that makes the running service release the stack after delayMs and stop.
	 */
	public static Intent createDeinitIntent(int delayMs) {
		Intent intent = new Intent(ACTION_SERVICE_DEINIT);
		intent.putExtra(EXTRA_DEINIT_DELAY, delayMs);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("SipService created");
		// Set before any onStartCommand, so the context is in place when init runs.
		PJSIPManager.setContext(getApplicationContext());
		// Registered once per service instance; onDestroy unregisters it.
		VippieApplication.registerNotExportedReceiver(this, mDeinitReceiver, new IntentFilter(ACTION_SERVICE_DEINIT));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// a new start cancels a deinit still waiting
		mHandler.removeCallbacks(mDeinitRunnable);
		initStack();
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// until something starts it again.
		return START_NOT_STICKY;
	}

	/**
	 * Initializes PJSIP on a worker thread and then tells the application; when the stack is
	 * already up the application is told at once.
	 */
	private synchronized void initStack() {
		// When the stack is already up, no thread is started, but the broadcast is still sent, so
		// a later caller of startService is told too.
		if (PJSIPManager.isInited()) {
			broadcastServiceInited();
			return;
		}
		// Together with the method's lock, this keeps this instance to at most one running init
		// thread.
		if (mInitThread != null && mInitThread.isAlive()) {
			Log.d("SipService init already running");
			return;
		}
		mInitThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d("SipService initializing PJSIP...");
					PJSIPManager.init();
					Log.d("SipService PJSIP initialized");
					// Sent only on success. A failed init is only logged, so receivers hear
					// nothing, and the next start runs a new thread if the stack still reports not
					// inited.
					broadcastServiceInited();
				} catch (PJSIPException e) {
					Log.e("SipService PJSIP init error: " + e);
				} catch (Exception e) {
					// Any other exception is logged, so the worker thread ends without taking down
					// the process.
					Log.e(e);
				}
			}
		}, "SipServiceInit");
		mInitThread.start();
	}

	private void broadcastServiceInited() {
		Intent intent = new Intent(ACTION_SERVICE_INITED);
		// Limits delivery to components of this application's package.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void releaseStack() {
		try {
			// A release failure is logged and swallowed, so deinit still reaches stopSelf and
			// onDestroy still reaches super.onDestroy.
			PJSIPManager.release();
		} catch (PJSIPException e) {
			Log.w("SipService PJSIP release error: " + e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same Stub; asInterface on it returns that object itself.
		return mBinder;
	}

	@Override
	public void onDestroy() {
		Log.d("SipService destroyed");
		// Drops a waiting deinit so it cannot run after destruction; the stack is released below
		// in any case.
		mHandler.removeCallbacks(mDeinitRunnable);
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is only logged here.
			unregisterReceiver(mDeinitReceiver);
		} catch (IllegalArgumentException e) {
			Log.d("SipService deinit receiver was not registered");
		}
		// Runs even when a deinit has already released the stack.
		releaseStack();
		super.onDestroy();
	}

	private static RemoteException toRemoteException(PJSIPException e) {
		// Only the message is kept; the exception's type and stack trace are dropped.
		return new RemoteException(e.getMessage());
	}

	private final ISipService.Stub mBinder = new ISipService.Stub() {

		@Override
		public void register(String userName, String password, String proxy, int port, String authName,
				String displayName, boolean allowContactRewrite, boolean fromPush) throws RemoteException {
			try {
				PJSIPManager.register(userName, password, proxy, port, authName, displayName, allowContactRewrite,
						fromPush);
			} catch (PJSIPException e) {
				throw toRemoteException(e);
			}
		}

		@Override
		public void unregister() {
			PJSIPManager.unregister();
		}

		@Override
		public int getRegistrationStatus() {
			return PJSIPManager.getRegistrationStatus();
		}

		@Override
		public void setMute(boolean mute) {
			PJSIPAudio.setMute(mute);
		}

		@Override
		public boolean isMuted() {
			return PJSIPAudio.isMuted();
		}

		@Override
		public void setSpeakerEnable(boolean enable) {
			PJSIPAudio.setSpeaker(enable);
		}

		@Override
		public boolean isSpeakerEnabled() {
			return PJSIPAudio.isSpeakerEnable();
		}

		@Override
		public void setBluetoothEnable(boolean enable) {
			PJSIPAudio.setBluetoothEnable(enable);
		}

		@Override
		public void setCodecPriority(String codecId, int priority, int mediaType) {
			PJSIPManager.setCodecPriority(codecId, priority, mediaType);
		}

		@Override
		public int makeCall(String uri, boolean video) throws RemoteException {
			try {
				return PJSIPManager.makeCall(uri, video);
			} catch (PJSIPException e) {
				throw toRemoteException(e);
			}
		}

		@Override
		public int makeCallToParking(String uri, boolean video, String replacesHeader) throws RemoteException {
			try {
				return PJSIPManager.makeCallToParking(uri, video, replacesHeader);
			} catch (PJSIPException e) {
				throw toRemoteException(e);
			}
		}

		@Override
		public void acceptCall(int callId, boolean video) throws RemoteException {
			try {
				PJSIPManager.acceptCall(callId, video);
			} catch (PJSIPException e) {
				throw toRemoteException(e);
			}
		}

		@Override
		public void rejectCall(int callId) throws RemoteException {
			try {
				PJSIPManager.rejectCall(callId);
			} catch (PJSIPException e) {
				throw toRemoteException(e);
			}
		}

		@Override
		public void releaseCall(int callId) throws RemoteException {
			try {
				PJSIPManager.releaseCall(callId);
			} catch (PJSIPException e) {
				throw toRemoteException(e);
			}
		}

		@Override
		public String getCallInfo(int callId) {
			return PJSIPManager.getCallInfo(callId);
		}

		@Override
		public void dialDTMF(int callId, String digits, int duration) throws RemoteException {
			try {
				PJSIPManager.dialDTMF(callId, digits, duration);
			} catch (PJSIPException e) {
				throw toRemoteException(e);
			}
		}

		@Override
		public void setCallHold(int callId, boolean hold) throws RemoteException {
			try {
				PJSIPManager.setCallHold(callId, hold);
			} catch (PJSIPException e) {
				throw toRemoteException(e);
			}
		}

		@Override
		public void setCallVideo(int callId, boolean video) throws RemoteException {
			try {
				PJSIPManager.setCallVideo(callId, video);
			} catch (PJSIPException e) {
				throw toRemoteException(e);
			}
		}

		@Override
		public void addToConference(int callId) {
			PJSIPManager.addToConference(callId);
		}

		@Override
		public void removeFromConference(int callId) {
			PJSIPManager.removeFromConference(callId);
		}

		@Override
		public void transferCall(int callId, String uri) throws RemoteException {
			try {
				PJSIPManager.transferCall(callId, uri);
			} catch (PJSIPException e) {
				throw toRemoteException(e);
			}
		}

		@Override
		public void transferCalls(int fromCallId, int toCallId) throws RemoteException {
			try {
				PJSIPManager.transferCalls(fromCallId, toCallId);
			} catch (PJSIPException e) {
				throw toRemoteException(e);
			}
		}

		@Override
		public boolean sendInfo(String text, String uri, String contentType, String callId) {
			try {
				PJSIPManager.sendInfo(text, uri, contentType, callId);
				return true;
			} catch (PJSIPException e) {
				Log.w("SipService sendInfo error: " + e);
				return false;
			}
		}

		@Override
		public boolean sendMessage(String body, String uri, String contentType, String id, String confirmationId) {
			try {
				PJSIPManager.sendMessage(body, uri, contentType, id, confirmationId);
				return true;
			} catch (PJSIPException e) {
				Log.w("SipService sendMessage error: " + e);
				return false;
			}
		}

		@Override
		public int publishMyPresence(int presenceStatus, String presenceText) {
			// The int status from PJSIPManager is passed through unchanged, as for the other
			// presence calls below.
			return PJSIPManager.publishMyPresence(presenceStatus, presenceText);
		}

		@Override
		public int subscribeForPresence(String uri, boolean subscribe) {
			return PJSIPManager.subscribeForPresence(uri, subscribe);
		}

		@Override
		public int sendPresenceSubscribeRequestResponse(String uri, boolean allow) {
			return PJSIPManager.sendPresenceSubscribeRequestResponse(uri, allow);
		}

		@Override
		public int rlmiSubscribeToList(String listUri) {
			return PJSIPManager.rlmiSubscribeToList(listUri);
		}

		@Override
		public int rlmiUnsubscribeFromList(String listUri) {
			return PJSIPManager.rlmiUnsubscribeFromList(listUri);
		}
	};
}
