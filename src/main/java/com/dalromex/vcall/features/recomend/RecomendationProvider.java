/*
 * Records who recommended the user, given as a phone number or a user name, and fetches the stored
 * recommender as a type and value, posting each request to one endpoint on a fresh thread. Set
 * requests are checked locally first, and only valid values are posted as a type/value pair; the
 * lookup posts no parameters. Results come back only through the IRecomendationProvider passed to
 * setRecomendationProvider. It must be set before any request, because callbacks are made without
 * a null check. A network failure shows up as an empty reply, which the length checks treat like
 * any other short reply.
 */
package com.dalromex.vcall.features.recomend;

import com.dalromex.vcall.http.FastPostHttpUserAuth;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RecomendationProvider {

	private static final String WS_RECOMENDATION_LINK = "https://api.service.example/reco.ashx";

	public static final String RECOMENDER_TYPE_PHONE_NUMBER = "pn";
	public static final String RECOMENDER_TYPE_USER_NAME = "un";

	private static final String RECOMENDER_KEY_TYPE = "t";
	private static final String RECOMENDER_KEY_VALUE = "v";

	/**
	 * Dereferenced in every callback path without a null check, so it must be set before any
	 * request thread runs.
	 */
	protected IRecomendationProvider mProvider;
	/**
	 * Phone values must have 7 to 15 characters inclusive; user names need at least 6.
	 */
	private static final int LENGTH_PHONENUMBER_MIN = 7;
	private static final int LENGTH_PHONENUNUMBER_MAX = 15;
	private static final int LENGTH_ID_MIN = 6;

	private static final int RECOMENDER_GET_ERROR = -1;
	/**
	 * Assigned when a short set reply is not a number; it matches no case, so the default branch
	 * runs.
	 */
	private static final int RECOMENDER_SET_ERROR = -2;

	/**
	 * A short set reply that parses to 426 means a recommender is already recorded.
	 */
	private static final int RECOMENDER_ALREADY_SET = 426;

	public void setRecomendationProvider(IRecomendationProvider provider) {
		mProvider = provider;
	}

	public void setRecomenderFromUsername(String value) {
		setRecomender(RECOMENDER_TYPE_USER_NAME, value);
	}

	public void setRecomenderFromPhonenumber(String value) {
		setRecomender(RECOMENDER_TYPE_PHONE_NUMBER, value);
	}

	public void getRecomender() {
		Thread inThr = new Thread() {
			public void run() {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				String response = request(nvps);
				handleGetResponse(response);

			}

		};
		inThr.start();
	}

	protected void handleGetResponse(String response) {
		// Replies of three characters or fewer, including the "" returned on failure, give no
		// callback at all.
		if (response.length() > 3) {

			try {
				JSONObject jsonObject = new JSONObject(response);
				// A missing "t" or "v" key throws JSONException, so the error is logged and no
				// callback is made.
				String type = jsonObject.getString(RECOMENDER_KEY_TYPE);
				String value = jsonObject.getString(RECOMENDER_KEY_VALUE);
				mProvider.onWhoRecomendsResponse(type, value);

			} catch (JSONException e) {
				Log.e("Problem parsing recomenderSet response: ", e);
			}
		}

	}

	private void setRecomender(String type, final String value) {
		// Invalid input is dropped silently: no thread starts and no callback fires.
		if (isSetInputDataCorrect(value, type)) {
			final List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
			nvps.add(new BasicNameValuePair(RECOMENDER_KEY_TYPE, type));
			nvps.add(new BasicNameValuePair(RECOMENDER_KEY_VALUE, value));

			Thread inThr = new Thread() {
				public void run() {
					String response = request(nvps);
					handleSetResponse(response, value);
				}

			};
			inThr.start();
		}
	}

	/**
	 * Takes value before type, the reverse of setRecomender. Examples: "5551234" as a phone value
	 * has 7 characters and passes; "abcdef" as a user name passes; "abc12x" fails the letters
	 * check.
	 */
	private boolean isSetInputDataCorrect(String value, String type) {

		if (RECOMENDER_TYPE_PHONE_NUMBER.equals(type)) {
			// Counts every character, not just digits, so "+1 555 12" (9 characters) passes.
			int len = value.length();
			if (len >= LENGTH_PHONENUMBER_MIN && len <= LENGTH_PHONENUNUMBER_MAX) {

				return true;
			} else {

				return false;
			}

		} else if (RECOMENDER_TYPE_USER_NAME.equals(type)) {
			if (value.length() >= LENGTH_ID_MIN) {
				if (hasOnlyLetters(value)) {
					return true;
				} else {
					return false;
				}
			} else {

				return false;
			}
		} else {
			return false;
		}

	}

	public boolean hasOnlyLetters(final String name) {
		// matches() needs the whole string to fit the pattern, so one digit, space or non-ASCII
		// letter such as "é" makes it false; a null name throws.
		return name.matches("^[a-zA-Z]+$");
	}

	private void handleSetResponse(String response, String value) {
		Log.d("RecomendationProvider set response: " + response);
		if (response.length() > 3) {

			try {
				JSONObject jsonObject = new JSONObject(response);

			} catch (JSONException e) {
				Log.e("Problem parsing recomenderSet response: ", e);
			}
		} else {
			// A non-numeric short reply, such as "" from a failed request, is passed on as text
			// through onRecomenderSetResponse.
			try {
				// Exceptions thrown by the provider callbacks are logged here instead of ending
				// the thread with an uncaught error.
				handleSetError(response, value);
			} catch (Exception ex) {
				Log.e("RecomendationProvider: recomender set, p[roblem parsing response", ex);
			}
		}

	}

	/**
	 * Example: reply "426" calls onRecomenderAlreadySet with the value the user submitted, while
	 * reply "500" parses but matches no case and goes to onRecomenderSetResponse as "500".
	 */
	private void handleSetError(String response, String value) {
		int errorCode;
		try {
			errorCode = Integer.parseInt(response);
		} catch (NumberFormatException e) {
			errorCode = RECOMENDER_SET_ERROR;
		}
		switch (errorCode) {
		case RECOMENDER_ALREADY_SET:
			mProvider.onRecomenderAlreadySet(value);
			break;
		default:
			mProvider.onRecomenderSetResponse(response);
		}
	}

	/**
	 * Returns "" when nvps is null or the post throws, and the callers' length checks handle that
	 * like any other short reply.
	 */
	private String request(final List<NameValuePair> nvps) {
		String ret = "";
		if (nvps != null) {
			FastPostHttpUserAuth fph = new FastPostHttpUserAuth();
			try {
				ret = fph.request(nvps, WS_RECOMENDATION_LINK);
				Log.d("response: " + ret);
			} catch (Exception ex) {
				Log.e(ex);
			}
		}
		return ret;
	}

}
