/*
 * Static front for logging: every call is forwarded to one shared Logger, which starts as a
 * DummyLogger until setLogger installs another.
 */
package com.jalvatra.util;

/**
 * Log wrapper.
 */
public final class Log {
	private static Logger sLogger;
	static {
		sLogger = new DummyLogger();
	}

	public static final void setLogger(Logger logger) {
		// Passing null restores a DummyLogger, so sLogger is never null and the forwarding methods
		// need no null check.
		if (logger == null){
			sLogger = new DummyLogger();
		} else {
			sLogger = logger;
		}
	}

	/**
	 * Each forwarding method uses whichever logger is installed at the moment of the call, so
	 * replacing it affects later calls only.
	 */
	public static final void v(String msg) {
		sLogger.v(msg);
	}

	public static final void v(Throwable t) {
		sLogger.v(t);
	}

	public static final void v(String msg, Throwable t) {
		sLogger.v(msg, t);
	}

	public static final void d(String msg) {
		sLogger.d(msg);
	}

	public static final void d(Throwable t) {
		sLogger.d(t);
	}

	public static final void d(String msg, Throwable t) {
		sLogger.d(msg, t);
	}

	public static final void i(String msg) {
		sLogger.i(msg);
	}

	public static final void i(Throwable t) {
		sLogger.i(t);
	}

	public static final void i(String msg, Throwable t) {
		sLogger.i(msg, t);
	}

	public static final void w(String msg) {
		sLogger.w(msg);
	}

	public static final void w(Throwable t) {
		sLogger.w(t);
	}

	public static final void w(String msg, Throwable t) {
		sLogger.w(msg, t);
	}

	public static final void e(String msg) {
		sLogger.e(msg);
	}

	public static final void e(Throwable t) {
		sLogger.e(t);
	}

	public static final void e(String msg, Throwable t) {
		sLogger.e(msg, t);
	}
}
