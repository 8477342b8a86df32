package com.dalromex.vcall.util;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * Starts a new thread with its own message loop. Quitting the looper ends the thread.
 */
public class LooperCreator {

	private final HandlerThread mThread;

	public LooperCreator() {
		mThread = new HandlerThread(LooperCreator.class.getSimpleName());
		mThread.start();
	}

	/**
	 * Waits until the thread's loop is ready.
	 */
	public Looper getLooper() {
		return mThread.getLooper();
	}

	public Thread getLooperThread() {
		return mThread;
	}
}
