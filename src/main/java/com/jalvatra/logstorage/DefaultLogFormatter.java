/*
 * Formats an entry as "date-tag[level]- message", with the timestamp rendered to milliseconds.
 */
package com.jalvatra.logstorage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DefaultLogFormatter implements ILogFormatter {
	
	/**
	 * SimpleDateFormat is not thread-safe and mDate is reused between calls, so getFormattedDate
	 * is synchronized.
	 */
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	private final Date mDate = new Date();
	
	@Override
	public String format(long timestamp, int level, String tag, String msg) {
		String formatString = "%s-%s[%d]- %s";		
		// A null tag is printed as an empty string, so the line then starts with "date-[level]".
		return String.format(formatString, getFormattedDate(timestamp), (tag == null ? "" : tag), level, msg);
	}
	
	private synchronized String getFormattedDate(long timestamp) {
		mDate.setTime(timestamp);
		return mDateFormat.format(mDate);
	}
	
}
