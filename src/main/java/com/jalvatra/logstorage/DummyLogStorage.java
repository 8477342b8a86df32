/*
 * Lets code hold an ILogStorage when nothing should be kept: entries and settings are dropped, and
 * the reported size is zero.
 */
package com.jalvatra.logstorage;

/**
 * Dummy log storage implementation that ignores all calls.
 */
public class DummyLogStorage implements ILogStorage {

	@Override
	public void addEntry(long timestamp, int level, String tag, String msg) {
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

	@Override
	public long getLogSize() {
		return 0L;
	}

	@Override
	public void setEntryFormatter(ILogFormatter formatter) {
	}

	@Override
	public void setLogCleanup(long cleanupTriggerSize, long afterCleanupSize) {
	}

	/**
	 * The handler is never called, so a caller waiting on it gets no stream and no exception.
	 */
	@Override
	public void requestLogInputStream(ILogInputStreamHandler handler) {
	}

}
