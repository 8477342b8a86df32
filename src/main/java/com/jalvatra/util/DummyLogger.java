/*
 * Implements every Logger method with an empty body, so any level call, with a message, a
 * throwable or both, returns at once and writes nothing.
 */
package com.jalvatra.util;

/**
 * Logger that ignores all calls; Log uses it until a logger is set.
 */
public class DummyLogger implements Logger {

	@Override
	public void v(String msg) {
	}

	@Override
	public void v(Throwable t) {
	}

	@Override
	public void v(String msg, Throwable t) {
	}

	@Override
	public void d(String msg) {
	}

	@Override
	public void d(Throwable t) {
	}

	@Override
	public void d(String msg, Throwable t) {
	}

	@Override
	public void i(String msg) {
	}

	@Override
	public void i(Throwable t) {
	}

	@Override
	public void i(String msg, Throwable t) {
	}

	@Override
	public void w(String msg) {
	}

	@Override
	public void w(Throwable t) {
	}

	@Override
	public void w(String msg, Throwable t) {
	}

	/**
	 * Even error-level calls are dropped here, so a failure logged through this implementation
	 * leaves no trace.
	 */
	@Override
	public void e(String msg) {
	}

	@Override
	public void e(Throwable t) {
	}

	@Override
	public void e(String msg, Throwable t) {
	}
}
