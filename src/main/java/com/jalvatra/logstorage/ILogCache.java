package com.jalvatra.logstorage;

/**
 * Buffers log entries until they are flushed.
 */
public interface ILogCache {

	public void add(long timestamp, int level, String tag, String msg);

	public void flush();
}
