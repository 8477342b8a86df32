/*
 * Static helpers that format call dates, times and durations for list rows in the default locale,
 * and parse date strings in three fixed layouts. The display methods show a localised today
 * string, or the time of day, when isToday finds the date on the current calendar day. Parsing
 * checks each layout's regular expression in turn and parses with the paired pattern in the given
 * time zone.
 */
package com.dalromex.vcall.util;

import android.content.Context;

import com.dalromex.vcall.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateAndTimeFormater {

	private static final String LIST_ROW_DATE_AND_TIME_FORMAT = "%s %s";

	private static final String LIST_ROW_DATE_AND_TIME_FORMAT_TWO_LINES = "%s\n%s";
	
	private static final String LIST_ROW_DURATION_FORMAT = "%s:%s:%s";

	/**
	 * Each array pairs a regular expression that must match the whole string (index 0) with the
	 * date pattern used to parse it (index 1).
	 */
	public static final String[] dateFormatMain = { "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d",
			"yyyy-MM-dd HH:mm:ss" };
	
	public static final String[] dateFormatOther = { "\\d{2}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d",
			"yy-MM-dd HH:mm:ss" };
	
	public static final String[] dateFormatOld = { "\\d{2}/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d \\w{2}",
			"MM/dd/yyyy hh:mm:ss a" };

	private static String getTodayStringResource(Context ctx) {
		return ctx.getResources().getString(R.string.date_today);
	}

	// expected format = h:mm:ss
	public static String formatTimeAsListRow(int callTime) {
		// format time
		int hours = callTime / 3600;
		// Worked example: 3725 seconds gives hours 1, mins 125 / 60 = 2 and sec 5, formatted as
		// "1:02:05". Hours are neither padded nor capped at 24.
		int mins = (callTime % 3600) / 60;
		int sec = ((callTime % 3600) % 60);

		String minsStr = String.valueOf(mins);
		String secStr = String.valueOf(sec);		
		
		if(mins < 10)minsStr = "0" + minsStr;
		if(sec < 10)secStr = "0" + secStr;
		
		return String.format(LIST_ROW_DURATION_FORMAT, hours, minsStr, secStr);
	}

	public static String formatDateDayAsListRow(Context ctx, Date date) {
		DateFormat outputformatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		
		// Today's date shows the date_today resource string instead of the short date.
		return isToday(date) ? getTodayStringResource(ctx) : outputformatter.format(date);
	}
	
	public static String formatDateDayMedium(Date date) {

		DateFormat outputformatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

		return outputformatter.format(date);
	}

	public static String formatDateTimeAsListRow(Date date) {
		DateFormat outputformatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
		outputformatter.setTimeZone(TimeZone.getDefault());

		return outputformatter.format(date);
	}

	/**
	 * A date from today shows only its short time; any other date shows only its short date.
	 */
	public static String formatDateAsDateOrTime(Date date) {
		DateFormat outputformatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
		outputformatter.setTimeZone(TimeZone.getDefault());

		return isToday(date) ? formatDateTimeAsListRow(date) : outputformatter.format(date);
	}

	public static String formatDateAsDateAndTime(Context ctx, Date date) {
		String day = formatDateDayAsListRow(ctx, date);
		String time = formatDateTimeAsListRow(date);

		return String.format(LIST_ROW_DATE_AND_TIME_FORMAT, day, time);
	}

	public static String formatDateAsDateAndTimeTwoLines(Context ctx, Date date) {
		String day = formatDateDayAsListRow(ctx, date);
		String time = formatDateTimeAsListRow(date);

		return String.format(LIST_ROW_DATE_AND_TIME_FORMAT_TWO_LINES, day, time);
	}

	@SuppressWarnings("deprecation")
	public static boolean isToday(Date date) {
		Date today = Calendar.getInstance().getTime();

		// A null date yields false rather than an exception.
		return date != null && today != null ? compareDatesByDate(date, today) : false;
	}
	
	@SuppressWarnings("deprecation")
	public static boolean compareDatesByDate(Date d1, Date d2){
		return d1.getYear() == d2.getYear() && d1.getMonth() == d2.getMonth()
		&& d1.getDate() == d2.getDate();
	}

	// parse a UTC date string to java.util.Date
	public static Date parseToDateFromUTC(String utcDate) throws ParseException {
		// Interprets the string as UTC, using the same three-layout detection as parseToDate.
		return parseToDate(utcDate, TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Layouts are tried in the order main, other, old. Because each regex must match the whole
	 * string, a four-digit year never reaches the two-digit pattern. A string matching none throws
	 * ParseException with offset 0.
	 */
	public static Date parseToDate(String date, TimeZone tz)
			throws ParseException {
		Date out = null;
		Pattern pattern = Pattern.compile(dateFormatMain[0]);
		Matcher m = pattern.matcher(date);
		if (m.matches()) {
			out = parseDateByFormat(date, dateFormatMain[1], tz);
		}else{
			pattern = Pattern.compile(dateFormatOther[0]);
			if(pattern.matcher(date).matches()){
				out = parseDateByFormat(date, dateFormatOther[1], tz);
			}else{
				pattern = Pattern.compile(dateFormatOld[0]);
				if(pattern.matcher(date).matches()){
					out = parseDateByFormat(date, dateFormatOld[1], tz);
				}else{
					throw new ParseException("Error parsing date: " + date, 0);
				}
			}
		}
		return out;
	}
	
	public static Date parseDateByFormatFromUTC(String date, String format)
			throws ParseException {
		return parseDateByFormat(date, format, TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Builds a fresh formatter on each call in the supplied zone. The Date created before parse is
	 * replaced by the parse result.
	 */
	public static Date parseDateByFormat(String date, String format, TimeZone tz)
			throws ParseException {
		SafeSimpleDateFormat inputformatter = new SafeSimpleDateFormat(format);
		inputformatter.setTimeZone(tz);
		Date utcDate = new Date();
		utcDate = inputformatter.parse(date);
		return utcDate;
	}
	
}
