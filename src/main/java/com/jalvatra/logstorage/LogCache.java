/*
 * Buffers log entries in a LogEntriesCollection and hands each batch to a listener, either when
 * the batch reaches the flush count or when flush is called.
 */
package com.jalvatra.logstorage;

public class LogCache implements ILogCache {
	
	private LogEntriesCollection mEntries;
	private ICacheListener mListener;
	private int mFlushCount;	
	
	public LogCache(int flushCount) {		
		mFlushCount = flushCount;
	}
	
	public void setListener(ICacheListener listener) {
		mListener = listener;
	}
	
	@Override
	public synchronized void add(long timestamp, int level, String tag, String msg) {
		// A new or pooled collection is taken only after a flush has set mEntries to null, so each
		// batch goes to the listener exactly once.
		createLogEntriesCollectionIfNeeded();		
		mEntries.add(timestamp, level, tag, msg);
		if (mEntries.isFull()) {
			// This flush runs while the lock is held (Java locks are reentrant), so here the
			// listener is called under the cache lock.
			flush();
		}
	}
	
	
	private void createLogEntriesCollectionIfNeeded() {
		if (mEntries == null) {	
			mEntries = LogEntriesCollection.create(mFlushCount);
		}	
	}
	
	@Override
	public void flush() {
		ICacheListener listener;
		LogEntriesCollection entries;
		synchronized (LogCache.this) {
			listener = mListener;
			entries = mEntries;
			mEntries = null;
		}
		
		if (listener != null && entries != null) {
			listener.onCacheFlushed(LogCache.this, entries);
		}
	}
}
