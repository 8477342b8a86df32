/*
 * Implements the Logger interface by sending warning and error messages to the Android log under
 * one tag. The verbose, debug and info methods, and the warning and error methods that take only a
 * throwable, have empty bodies, so those calls are dropped.
 */
package com.dalromex.vcall.util;

import android.util.Log;

import com.jalvatra.util.Logger;

public class AndroidLogger implements Logger {
	
	/**
	 * Tag used by every Log.w and Log.e call in this class.
	 */
	public static final String TAG = "Vippie";

	public void v(String message) {
	}

	public void v(Throwable throwable) {
	}

	public void v(String message, Throwable throwable) {
	}

	public void d(String message) {
	}

	public void d(Throwable throwable) {
	}

	public void d(String message, Throwable throwable) {
	}

	public void i(String message) {
	}

	public void i(Throwable throwable) {
	}

	public void i(String message, Throwable throwable) {
	}

	public void w(String message) {
		Log.w(TAG, message);
	}

	public void w(Throwable throwable) {
	}

	public void w(String message, Throwable throwable) {
		Log.w(TAG, message, throwable);
	}

	public void e(String message) {
		Log.e(TAG, message);
	}

	public void e(Throwable throwable) {
	}

	public void e(String message, Throwable throwable) {
		Log.e(TAG, message, throwable);

	}
}
