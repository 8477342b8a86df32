package com.dalromex.vcall.sip;

import android.os.Handler;
import android.os.Looper;

import com.dalromex.vcall.VippieApplication;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.SipCallsManagerListenerStub;

/**
 * Asks the calls manager for its current calls and hands them to onInitialCallsUpdated on the
 * main thread, where subclasses act on them (e.g. reopen the calling screen).
 */
public class SipCallsManagerStateHolder {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ISipCall[] mCalls = new ISipCall[0];
	private ISipCall mActiveCall;

	public void refresh() throws ISipCallsManager.SipCallsManagerException {
		VippieApplication.getSipManager().getCallManager().requestCalls(new SipCallsManagerListenerStub() {
			@Override
			public void onCalls(final ISipCall[] calls, final ISipCall activeCall) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onInitialCallsUpdated(calls, activeCall);
					}
				});
			}
		});
	}

	protected void onInitialCallsUpdated(ISipCall[] calls, ISipCall activeCall) {
		mCalls = calls;
		mActiveCall = activeCall;
	}

	public ISipCall[] getCalls() {
		return mCalls;
	}

	public ISipCall getActiveCall() {
		return mActiveCall;
	}
}
