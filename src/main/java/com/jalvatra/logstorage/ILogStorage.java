package com.jalvatra.logstorage;

/**
 * Stores log entries and hands the stored log back as one stream.
 */
public interface ILogStorage {

	public void addEntry(long timestamp, int level, String tag, String msg);

	public void flush();

	public void close();

	public long getLogSize();

	public void setEntryFormatter(ILogFormatter formatter);

	public void setLogCleanup(long cleanupTriggerSize, long afterCleanupSize);

	public void requestLogInputStream(ILogInputStreamHandler handler);
}
