package com.dalromex.vcall;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalromex.vcall.ui.IActivity;

/**
 * Base of the app's Activity screens: reports its start, finishes on the app's finish broadcast and
 * tells its listeners when it finishes.
 */
public class VippieActivity extends Activity implements IActivity {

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

	/**
	 * Hides the soft keyboard of the focused view, or of the window when nothing has focus.
	 */
	public void hideKeyboard() {
		View view = getCurrentFocus();
		if (view == null) {
			view = getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
