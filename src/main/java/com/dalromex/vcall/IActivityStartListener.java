package com.dalromex.vcall;

/**
 * Only one instance is held, via VippieFragmentActivity.setActivityStartListener.
 */
public interface IActivityStartListener {
	/**
	 * called when any of the vippie activities is started
	 * 
	 */
	void onActivityStarted();
}
