package com.dalromex.vcall;

import com.dalromex.vcall.ui.IActivity;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A listeners registry class that holds activity listeners 
 */
public class ActivityListeners {

	/**
	 * Being copy-on-write, the set ignores duplicates, and listeners may add or remove themselves
	 * during notifyOnFinish.
	 */
	private CopyOnWriteArraySet<IActivity.IActivityListener> mActivityListeners = new CopyOnWriteArraySet<IActivity.IActivityListener>();

	/**
	 * notify registered listeners that specified activity is about to finish
	 * @param activity
	 */
	public void notifyOnFinish(IActivity activity) {
		for (IActivity.IActivityListener l : mActivityListeners) {
			l.onFinish(activity);
		}
	}

	/**
	 * register a listener to be notified of activity events
	 * @param listener
	 */
	public void add(IActivity.IActivityListener listener) {
		// Null listeners are dropped silently instead of being stored.
		if(listener != null) {
			mActivityListeners.add(listener);
		}
	}

	/**
	 * removes a registered listener
	 * @param listener
	 */
	public void remove(IActivity.IActivityListener listener) {
		mActivityListeners.remove(listener);
	}

}
