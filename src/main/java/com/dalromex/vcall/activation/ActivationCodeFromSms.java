package com.dalromex.vcall.activation;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalromex.vcall.registration.RegistrationUtils;
import com.jalvatra.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the registration activation code in received SMS. The code is the first stand-alone group
 * of four digits in the message that RegistrationUtils.isCodeValid accepts (1000-9999).
 */
public class ActivationCodeFromSms {

	private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

	/**
	 * Only messages received within this time are searched, so an old message holding four digits
	 * is not taken for the code. One hour in ms.
	 */
	private static final long INBOX_SEARCH_PERIOD = 60L * 60L * 1000L;

	private static final Pattern CODE_PATTERN = Pattern.compile("(?<!\\d)(\\d{4})(?!\\d)");

	private final Context mContext;

	/**
	 * The context is only kept here; it is first used by readActivationCodeFromInbox, so an
	 * activity may pass itself from a field initializer.
	 */
	public ActivationCodeFromSms(Context context) {
		mContext = context;
	}

	/**
	 * Newest first, the code of the first recent inbox message that holds one; null when none
	 * does or the inbox cannot be read.
	 */
	public String readActivationCodeFromInbox() {
		String since = String.valueOf(System.currentTimeMillis() - INBOX_SEARCH_PERIOD);
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(SMS_INBOX, new String[] { "body" }, "date > ?",
					new String[] { since }, "date DESC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String code = findActivationCode(cursor.getString(0));
					if (code != null) {
						return code;
					}
				}
			}
		} catch (Exception e) {
			Log.w("ActivationCodeFromSms: cannot read sms inbox " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * "Your code: 4821" gives "4821"; "call 0048 600 100 200" gives null (0048 is below 1000 and
	 * the other groups are not four digits).
	 */
	public static String findActivationCode(String messageBody) {
		if (messageBody == null) {
			return null;
		}
		Matcher matcher = CODE_PATTERN.matcher(messageBody);
		while (matcher.find()) {
			String code = matcher.group(1);
			if (RegistrationUtils.isCodeValid(code)) {
				return code;
			}
		}
		return null;
	}
}
