package com.jalvatra.logstorage;

/**
 * One log entry; LogEntriesCollection reuses its instances.
 */
public class LogEntry {
	public long timestamp;
	public int level;
	public String tag;
	public String msg;
}
