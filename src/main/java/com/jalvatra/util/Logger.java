/*
 * Declares five levels, v, d, i, w and e, each in three overloads (a message, a throwable, or
 * both), so callers choose only the level and the implementation decides where output goes.
 */
package com.jalvatra.util;

/**
 * Logger that Log delegates to.
 */
public interface Logger {

	public void v(String msg);

	public void v(Throwable t);

	public void v(String msg, Throwable t);

	public void d(String msg);

	public void d(Throwable t);

	public void d(String msg, Throwable t);

	public void i(String msg);

	public void i(Throwable t);

	public void i(String msg, Throwable t);

	public void w(String msg);

	public void w(Throwable t);

	public void w(String msg, Throwable t);

	public void e(String msg);

	public void e(Throwable t);

	public void e(String msg, Throwable t);
}
