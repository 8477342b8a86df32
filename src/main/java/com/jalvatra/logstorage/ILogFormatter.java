package com.jalvatra.logstorage;

/**
 * Turns one log entry into the line that is stored.
 */
public interface ILogFormatter {

	public String format(long timestamp, int level, String tag, String msg);
}
