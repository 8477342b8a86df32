/*
 * Holds a fixed-capacity batch of log entries and reuses batches through a static pool: create
 * takes a pooled batch if one is free, and recycle resets the count and returns the batch to the
 * pool. The LogEntry objects in its slots are kept and overwritten in place by add.
 */
package com.jalvatra.logstorage;

import com.jalvatra.util.Log;

import java.util.LinkedList;

public class LogEntriesCollection {
	
	/**
	 * Shared by every batch, so each access locks on the list itself.
	 */
	private static final LinkedList<LogEntriesCollection> sPool = new LinkedList<LogEntriesCollection>();
	private int mSize;
	private LogEntry[] mEntries;

	public LogEntriesCollection(int size) {
		mEntries = new LogEntry[size];
	}
	
	/**
	 * A pooled batch keeps the capacity it was built with, so the size argument only matters when
	 * the pool is empty.
	 */
	public static LogEntriesCollection create(int size) {
		LogEntriesCollection col = getFromPool();
		if (col == null) {
			col = new LogEntriesCollection(size);
		}	
		return col;
	}
	
	public synchronized int size() {
		return mSize;
	}
	
	public synchronized void add(long timestamp, int level, String tag, String msg) {
		final LogEntry[] entries = mEntries;
		int index = mSize;

		// Only logs the bad index; the array read on the next step then throws for it.
		if (index < 0 || index >= entries.length) {
			Log.w(String.format("LogEntriesCollection invalid index: %d length: %d", index, entries.length));
		}

		// Slots keep their LogEntry objects from earlier use and are overwritten, which avoids a
		// new allocation per entry once a batch has been recycled.
		LogEntry entry = entries[index];
		if (entry == null) {
			entry = new LogEntry();
			entries[index] = entry;
		}

		entry.timestamp = timestamp;
		entry.level = level;
		entry.tag = tag;
		entry.msg = msg;
		
		mSize++;
	}
	
	/**
	 * Not checked against mSize, so indexes at or past size() return stale entries from an earlier
	 * use or null.
	 */
	public synchronized LogEntry get(int i) {
		return mEntries[i];
	}
	
	/**
	 * Full when the count reaches the array length; LogCache flushes the batch at that point.
	 */
	public synchronized boolean isFull() {
		return mSize == mEntries.length;
	}
	/**
	 * Clears this collection of log entries and push it back to pool 
	 */
	public synchronized void recycle() {
		mSize = 0;
		pushBackToPool(this);
	}
	
	private static LogEntriesCollection getFromPool() {
		LogEntriesCollection c = null;
		synchronized (sPool) {
			c = sPool.poll();
		}
		return c;
	}
	
	private static void pushBackToPool(LogEntriesCollection col) {
		synchronized (sPool) {
			sPool.add(col);
		}
	}	
}
