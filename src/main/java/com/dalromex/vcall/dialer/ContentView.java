package com.dalromex.vcall.dialer;

import android.content.Intent;

import com.jalvatra.sip.ISipCall;

/**
 * One of the views the calling activity switches between. It keeps the last calls list it was
 * given, whether shown or not, so a view that is shown later starts from the current calls.
 */
public abstract class ContentView {

	private boolean mVisible;
	private ISipCall[] mCalls = new ISipCall[0];
	private ISipCall mActiveCall;

	public void onShow() {
		mVisible = true;
	}

	public void onHide() {
		mVisible = false;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void onCallsUpdated(ISipCall[] calls, ISipCall active) {
		mCalls = (calls != null) ? calls : new ISipCall[0];
		mActiveCall = active;
	}

	public ISipCall[] getCalls() {
		return mCalls;
	}

	public ISipCall getActiveCall() {
		return mActiveCall;
	}

	/** Views that start no activity for a result have nothing to do here. */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	/** Views holding no resources have nothing to release. */
	public void onDestroy() {
	}
}
