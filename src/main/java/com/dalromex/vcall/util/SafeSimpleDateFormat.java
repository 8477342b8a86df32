/*
 * Serialises use of one SimpleDateFormat, which is not thread-safe, so threads take turns;
 * changing the time zone or symbols waits for a running parse or format and applies to the calls
 * after it.
 */
package com.dalromex.vcall.util;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A SimpleDateFormat that may be shared between threads: every call holds the instance's lock.
 */
public class SafeSimpleDateFormat {

	private final SimpleDateFormat mFormat;

	public SafeSimpleDateFormat(String pattern) {
		mFormat = new SimpleDateFormat(pattern);
	}

	public synchronized void setTimeZone(TimeZone zone) {
		mFormat.setTimeZone(zone);
	}

	public synchronized void setDateFormatSymbols(DateFormatSymbols symbols) {
		mFormat.setDateFormatSymbols(symbols);
	}

	public synchronized Date parse(String text) throws ParseException {
		return mFormat.parse(text);
	}

	public synchronized String format(Date date) {
		return mFormat.format(date);
	}
}
