/*
 * Stores and fetches a user's voicemail settings (a mode code and a notification email) by sending
 * name/value pairs to one endpoint, with the stored user name and password included on every call.
 * sendVoicemailSettings adds the "vm" and "em" pairs and reports success only when the reply text
 * is exactly "200". retrieveVoicemailSettings sends only the credentials and reads the JSON reply
 * into a Settings object. An empty email goes out as the "NULL" sentinel and comes back as "", so
 * callers only ever see the empty string.
 */
package com.dalromex.vcall.features.voicemail;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.http.FastPostHttp;
import com.dalromex.vcall.settings.AndroidSettings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Voicemail {
	/**
	 * Both sending and fetching use this address; a request differs only in whether the "vm" and
	 * "em" pairs are present.
	 */
	public static final String VOICEMAIL_VS_METHOD = "https://voicemail.example/vm.ashx";

	/**
	 * VoicemailList.callToVoicemail dials this prefix with the message id appended, e.g. id "17"
	 * becomes "950msg17".
	 */
	public static final String VOICEMAIL_NUMBER = "950msg";

	public static final String GREETING_NUMBER = "750";

	public static final String VOICEMAIL_AUDIO = "0";

	public static final String VOICEMAIL_VIDEO = "1";

	public static final String VOICEMAIL_DISABLED = "-1";

	public static final String VOICEMAIL_MODE_PART = "vm";

	public static final String VOICEMAIL_EMAIL_PART = "em";

	/**
	 * Sentinel sent on the wire for "no email"; it is mapped to "" when read back and when passed
	 * through Email.
	 */
	public static final String VOICEMAIL_EMAIL_NONE = "NULL";

	/**
	 * The email must be non-null, and an empty one is sent as the NULL sentinel. Any exception is
	 * logged and gives false, as does any reply other than "200".
	 */
	public static boolean sendVoicemailSettings(final Voicemail.Settings voicemailSettings)
	{
		// Capacity 4 matches the four pairs added: l, p, vm and em.
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		final AndroidSettings settings = VippieApplication.getSettings();
		nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
		nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
		nameValuePairs.add(new BasicNameValuePair(Voicemail.VOICEMAIL_MODE_PART, voicemailSettings.mode));
		String email = voicemailSettings.email;
		if (email.equals("")) {
			nameValuePairs.add(new BasicNameValuePair(Voicemail.VOICEMAIL_EMAIL_PART, Voicemail.VOICEMAIL_EMAIL_NONE));
		} else {
			nameValuePairs.add(new BasicNameValuePair(Voicemail.VOICEMAIL_EMAIL_PART, email));
		}
		final FastPostHttp http = new FastPostHttp();
		boolean sent = false;
		try {
			final String response = http.request(nameValuePairs, Voicemail.VOICEMAIL_VS_METHOD);
			// A null response also gives false, because "200".equals(null) is false.
			sent = "200".equals(response);
		} catch (final Exception e) {
			Log.e("Error setting voicemail attachmend send email ", e);
		}
		return sent;
	}

	/**
	 * Returns the raw reply text, or null if the request throws.
	 */
	public static String requestVoicemailSettings() {
		final AndroidSettings settings = VippieApplication.getSettings();
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
		nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));

		final FastPostHttp http = new FastPostHttp();
		String response = null;
		try {
			response = http.request(nameValuePairs, Voicemail.VOICEMAIL_VS_METHOD);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Returns null when the request failed, the reply is not JSON, or either key is missing,
	 * because getString throws and the catch resets settings.
	 */
	public static Voicemail.Settings retrieveVoicemailSettings() {
		final String response = requestVoicemailSettings();
		Log.v("Voicemail response: " + response);
		Voicemail.Settings settings = null;
		if (response != null) {
			try {
				final JSONObject data = new JSONObject(response);
				settings = new Voicemail.Settings();
				String email = data.getString(Voicemail.VOICEMAIL_EMAIL_PART);
				// For example, {"vm":"0","em":"NULL"} gives mode "0" and email "".
				if (Voicemail.VOICEMAIL_EMAIL_NONE.equals(email)) {
					email = "";
				}
				settings.email = email;
				settings.mode = data.getString(Voicemail.VOICEMAIL_MODE_PART);
			} catch (final Exception e) {
				Log.e("MainVoicemailActivity: problem parsing response", e);
				settings = null;
			}
		}
		return settings;
	}

	/**
	 * Returns "" for null settings, a null email or the NULL sentinel; otherwise it returns the
	 * stored email.
	 */
	protected String Email(final Voicemail.Settings voicemail) {
		String email = "";
		if (voicemail != null) {
			email = voicemail.email;
			if ((email == null) || Voicemail.VOICEMAIL_EMAIL_NONE.equals(email)) {
				email = "";
			}
		}
		return email;
	}

	static public class Settings {
		public String mode; // 0 is audio only // 1 is video // -1 disabled

		public String email;

		/**
		 * Compares mode and email by value, so two fetches of the same server state are equal;
		 * both fields of the other object must be set.
		 */
		@Override
		public boolean equals(final Object o) {
			if (!(o instanceof Settings)) {
				return false;
			}
			if (o == this) {
				return true;
			}
			final Settings other = (Settings) o;

			return other.mode.equals(this.mode) && other.email.equals(this.email);
		}

		@Override
		public String toString() {
			return String.format("mode(%s) email(%s)", this.mode, this.email);
		}
	}

}
