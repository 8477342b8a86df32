package com.dalromex.vcall.registration.number;

import android.os.Handler;
import android.os.Looper;

import com.dalromex.vcall.http.FastPostHttp;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks the server once for the delivery state of the registration SMS sent for a device id. The
 * request runs on a worker thread; the answer is handed to the checker on the thread that called
 * check() when that thread has a Looper.
 */
public class RegistrationSmsStateChecker {

	private static final String WS_DELIVERY_STATUS = "https://api.example/ds.ashx";

	/**
	 * State used when the server gave no readable code (failed request, empty or non-numeric
	 * reply). It is none of the codes that end polling, so the caller simply asks again.
	 */
	public static final int SMS_STATE_UNKNOWN = -1;

	private final IRegistrationSmsStateChecker mChecker;

	public RegistrationSmsStateChecker(IRegistrationSmsStateChecker checker) {
		mChecker = checker;
	}

	public void check(final String deviceId) {
		final Handler callerHandler = Looper.myLooper() != null ? new Handler() : null;
		new Thread() {
			@Override
			public void run() {
				final RegistrationSmsState state = new RegistrationSmsState(requestState(deviceId));
				Runnable report = new Runnable() {
					@Override
					public void run() {
						mChecker.onSmsState(deviceId, state);
					}
				};
				if (callerHandler != null) {
					callerHandler.post(report);
				} else {
					report.run();
				}
			}
		}.start();
	}

	private int requestState(String deviceId) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("udid", deviceId));

		String response = null;
		try {
			response = new FastPostHttp().request(nameValuePairs, WS_DELIVERY_STATUS);
			Log.d("RegistrationSmsStateChecker: delivery state response " + response);
		} catch (Exception e) {
			Log.e("RegistrationSmsStateChecker: error checking sms delivery state ", e);
		}
		return parseState(response);
	}

	/**
	 * The reply is the bare state code, e.g. "0" for delivered or "4" for failed.
	 */
	static int parseState(String response) {
		if (StringUtils.isNullOrEmptyWhenTrimmed(response)) {
			return SMS_STATE_UNKNOWN;
		}
		try {
			return Integer.parseInt(response.trim());
		} catch (NumberFormatException e) {
			Log.w("RegistrationSmsStateChecker: not a delivery state code: " + response);
			return SMS_STATE_UNKNOWN;
		}
	}

	/**
	 * Delivery state of the registration SMS: 0 delivered, 4 or 6 not delivered, 9, 11 or 15 wrong
	 * number; any other code means the SMS is still on its way.
	 */
	public static class RegistrationSmsState {
		public final int code;

		public RegistrationSmsState(int code) {
			this.code = code;
		}

		@Override
		public String toString() {
			return "RegistrationSmsState [code=" + code + "]";
		}
	}
}
