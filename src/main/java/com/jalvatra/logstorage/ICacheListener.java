package com.jalvatra.logstorage;

/**
 * Called with each batch a cache hands off.
 */
public interface ICacheListener {

	public void onCacheFlushed(ILogCache cache, LogEntriesCollection entries);
}
