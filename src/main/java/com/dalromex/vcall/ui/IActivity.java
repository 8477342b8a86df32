package com.dalromex.vcall.ui;

import android.content.Context;

/**
 * An app screen that tells registered listeners when it finishes.
 */
public interface IActivity {

	public interface IActivityListener {
		/**
		 * Called when the activity is about to finish.
		 */
		void onFinish(IActivity activity);
	}

	Context getContext();

	void addActivityListener(IActivityListener listener);

	void removeActivityListener(IActivityListener listener);
}
