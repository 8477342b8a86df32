/*
 * Base fragment activity that hooks each instance into app-wide signals. onCreate sets the
 * window's input mode and pixel format, tells the static start listener that an activity started,
 * and registers a finish-request receiver that onDestroy removes. Listeners added through the
 * IActivity methods hear of a finish from onPause.
 */
package com.dalromex.vcall;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.dalromex.vcall.ui.IActivity;

public class VippieFragmentActivity extends FragmentActivity implements IActivity {

	private static IActivityStartListener sActivityStartListener;
	private ActivityListeners mListeners = new ActivityListeners();
	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();

	/* proxy setter - used to notify that VippieActivity has been started */
	public static void setActivityStartListener(IActivityStartListener listener) {
		// Every instance shares one static listener. Each call replaces the previous one, and null
		// turns notification off.
		sActivityStartListener = listener;
	}

	public static void notifyActivityStarted() {
		// Reading the field once keeps the null check and the call on the same listener.
		IActivityStartListener listener = sActivityStartListener;
		if (listener != null) {
			listener.onActivityStarted();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		notifyActivityStarted();
		finishRequestHandler.init(this);
	}

	@Override
	protected void onDestroy() {
		finishRequestHandler.destroy();
		super.onDestroy();
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a pause caused by finishing notifies listeners, not moving to the background.
		if (isFinishing()) {
			mListeners.notifyOnFinish(this);
		}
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
