package com.dalromex.vcall.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.dalromex.vcall.R;

/**
 * One progress dialog per activity. A normal dismissal waits a moment, so a request that follows
 * right after keeps the same dialog on screen instead of flashing a new one. Callers may be on any
 * thread: the dialog is handled on the activity's UI thread.
 */
public class ProgressDialogHelper {

	private static final long DISMISS_DELAY_MS = 500;

	private final Activity mActivity;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog mDialog;

	private final Runnable mDismissRunnable = new Runnable() {
		@Override
		public void run() {
			forceDismissProgressDialog();
		}
	};

	public ProgressDialogHelper(Activity activity) {
		mActivity = activity;
	}

	private final Runnable mShowRunnable = new Runnable() {
		@Override
		public void run() {
			if (mDialog == null && !mActivity.isFinishing()) {
				mDialog = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.msg_loading), true, false);
			}
		}
	};

	public void showProgressDialog() {
		mHandler.removeCallbacks(mDismissRunnable);
		mActivity.runOnUiThread(mShowRunnable);
	}

	public void dismissProgressDialog() {
		mHandler.removeCallbacks(mDismissRunnable);
		mHandler.postDelayed(mDismissRunnable, DISMISS_DELAY_MS);
	}

	public void forceDismissProgressDialog() {
		mHandler.removeCallbacks(mDismissRunnable);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null) {
					if (mDialog.isShowing()) {
						mDialog.dismiss();
					}
					mDialog = null;
				}
			}
		});
	}
}
