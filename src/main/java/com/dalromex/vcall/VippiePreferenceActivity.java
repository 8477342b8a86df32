/*
 * Gives preference screens the shared screen lifecycle: onCreate reports the start and binds the
 * finish-request handler, onDestroy releases it, and onPause tells this screen's own listeners
 * only when the screen is really finishing.
 */
package com.dalromex.vcall;

import android.preference.PreferenceActivity;
import android.content.Context;
import android.os.Bundle;

import com.dalromex.vcall.ui.IActivity;

/**
 * Base of the app's PreferenceActivity screens: reports its start, finishes on the app's finish broadcast and
 * tells its listeners when it finishes.
 */
public class VippiePreferenceActivity extends PreferenceActivity implements IActivity {

	private ActivityListeners mListeners = new ActivityListeners();
	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VippieFragmentActivity.notifyActivityStarted();
		finishRequestHandler.init(this);
	}

	@Override
	protected void onDestroy() {
		finishRequestHandler.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A pause for another screen or for going to the background is skipped; only a pause
		// during finishing reaches the listeners.
		if (isFinishing()) {
			mListeners.notifyOnFinish(this);
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void addActivityListener(IActivityListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeActivityListener(IActivityListener listener) {
		mListeners.remove(listener);
	}
}
