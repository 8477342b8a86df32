/*
 * Implements Logger by turning every call into an entry in a pluggable log storage. The fifteen
 * level methods differ only in the level number they pass. Three private helpers stamp each entry
 * with the current time and the fixed tag and build its text. When no storage is supplied a
 * DummyLogStorage is used, and the storage can later be replaced or asked for an input stream.
 */
package com.jalvatra.util;

import com.jalvatra.logstorage.DummyLogStorage;
import com.jalvatra.logstorage.ILogInputStreamHandler;
import com.jalvatra.logstorage.ILogStorage;

public class AndroidLogger implements Logger {
	public static final String TAG = "Vippie";

	/**
	 * Lower numbers mean more severe levels, from 1 for error to 5 for verbose; these are the
	 * values handed to the storage.
	 */
	public static final int LEVEL_ERROR = 1;
	public static final int LEVEL_WARN = 2;
	public static final int LEVEL_INFO = 3;
	public static final int LEVEL_DEBUG = 4;
	public static final int LEVEL_VERBOSE = 5;

	private ILogStorage mLogStorage = new DummyLogStorage();

	public AndroidLogger(ILogStorage logStorage) {
		if (logStorage == null) {
			mLogStorage = new DummyLogStorage();
		} else {
			mLogStorage = logStorage;
		}
	}

	/**
	 * by default use dummy log storage
	 */
	public AndroidLogger() {
		this(null);
	}

	public ILogStorage getLogStorage() {
		return mLogStorage;
	}

	@Override
	public void v(String msg) {
		addToLogStorage(LEVEL_VERBOSE, msg);
	}

	@Override
	public void v(Throwable t) {
		addToLogStorage(LEVEL_VERBOSE, t);
	}

	@Override
	public void v(String msg, Throwable t) {
		addToLogStorage(LEVEL_VERBOSE, msg, t);
	}

	@Override
	public void d(String msg) {
		addToLogStorage(LEVEL_DEBUG, msg);
	}

	@Override
	public void d(Throwable t) {
		addToLogStorage(LEVEL_DEBUG, t);
	}

	@Override
	public void d(String msg, Throwable t) {
		addToLogStorage(LEVEL_DEBUG, msg, t);
	}

	@Override
	public void i(String msg) {
		addToLogStorage(LEVEL_INFO, msg);
	}

	@Override
	public void i(Throwable t) {
		addToLogStorage(LEVEL_INFO, t);
	}

	@Override
	public void i(String msg, Throwable t) {
		addToLogStorage(LEVEL_INFO, msg, t);
	}

	@Override
	public void w(String msg) {
		addToLogStorage(LEVEL_WARN, msg);
	}

	@Override
	public void w(Throwable t) {
		addToLogStorage(LEVEL_WARN, t);
	}

	@Override
	public void w(String msg, Throwable t) {
		addToLogStorage(LEVEL_WARN, msg, t);
	}

	@Override
	public void e(String msg) {
		addToLogStorage(LEVEL_ERROR, msg);
	}

	@Override
	public void e(Throwable t) {
		addToLogStorage(LEVEL_ERROR, t);
	}

	@Override
	public void e(String msg, Throwable t) {
		addToLogStorage(LEVEL_ERROR, msg, t);
	}

	/**
	 * add entry to storage
	 * 
	 * @param level
	 * @param msg
	 */
	private void addToLogStorage(int level, String msg) {
		mLogStorage.addEntry(System.currentTimeMillis(), level, TAG, msg);
	}

	/**
	 * add entry to storage
	 * 
	 * @param level
	 * @param t
	 */
	private void addToLogStorage(int level, Throwable t) {
		// Only the throwable's toString text is stored, so its stack trace is not recorded.
		mLogStorage.addEntry(System.currentTimeMillis(), level, TAG, t.toString());
	}

	/**
	 * add entry to storage
	 * 
	 * @param level
	 * @param msg
	 * @param t
	 */
	private void addToLogStorage(int level, String msg, Throwable t) {
		// Produces "msg e: t", for example "send failed e: java.io.IOException: closed"; a null
		// message or throwable appears as the word null.
		mLogStorage.addEntry(System.currentTimeMillis(), level, TAG, String.format("%s e: %s", msg, t));
	}

	/**
	 * Hands the handler to whichever storage is current at the time of the call.
	 */
	public void requesLogStorageInputStream(ILogInputStreamHandler handler) {
		mLogStorage.requestLogInputStream(handler);
	}

	/**
	 * set log storage
	 * 
	 * @param logStorage
	 */
	public void setLogStorage(ILogStorage logStorage) {
		// Stores the argument as given, without the null substitution that the constructor
		// applies.
		mLogStorage = logStorage;
	}
}
