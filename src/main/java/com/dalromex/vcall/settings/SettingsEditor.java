package com.dalromex.vcall.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

import com.jalvatra.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Typed key/value store with defaults, kept in a private preferences file. Every value is held as
 * text and converted on read, so a key written as text can be read as int or boolean. Only the
 * keys defined here exist; get returns null for any other key.
 */
public class SettingsEditor {

	public static final int TYPE_STRING = 0;
	public static final int TYPE_INT = 1;
	public static final int TYPE_BOOLEAN = 2;

	public static final boolean DEFAULT_REGISTERED = false;
	public static final boolean DEFAULT_FIRST_AVATAR_CHECK = true;

	/**
	 * One key with its type, default and current value.
	 */
	public static class Setting {
		private final String mKey;
		private final int mType;
		private final String mDefaultValue;
		private volatile String mValue;

		Setting(String key, int type, String defaultValue) {
			mKey = key;
			mType = type;
			mDefaultValue = defaultValue;
			mValue = defaultValue;
		}

		public String getKey() {
			return mKey;
		}

		public int getType() {
			return mType;
		}

		public String getValue() {
			return mValue;
		}

		/**
		 * Throws NumberFormatException when the value is no number.
		 */
		public int getValueInt() {
			return Integer.parseInt(mValue.trim());
		}

		public boolean getValueBoolean() {
			return mValue != null && Boolean.parseBoolean(mValue.trim());
		}

		/**
		 * Text is converted to the key's type: an int key takes only a number and a boolean key
		 * only "true" or "false". Returns false and keeps the old value when it does not convert.
		 */
		public boolean setValue(String value) {
			if (value == null) {
				if (mType != TYPE_STRING) {
					return false;
				}
				mValue = null;
				return true;
			}
			switch (mType) {
				case TYPE_INT:
					try {
						mValue = String.valueOf(Integer.parseInt(value.trim()));
					} catch (NumberFormatException e) {
						return false;
					}
					return true;
				case TYPE_BOOLEAN:
					String v = value.trim();
					if (!"true".equalsIgnoreCase(v) && !"false".equalsIgnoreCase(v)) {
						return false;
					}
					mValue = String.valueOf(Boolean.parseBoolean(v));
					return true;
				default:
					mValue = value;
					return true;
			}
		}

		public boolean setValue(boolean value) {
			return setValue(String.valueOf(value));
		}

		public boolean setValue(int value) {
			return setValue(String.valueOf(value));
		}

		void reset() {
			mValue = mDefaultValue;
		}
	}

	private final Map<String, Setting> mSettings = new LinkedHashMap<String, Setting>();
	private final SharedPreferences mStore;

	/**
	 * Defines every key with its default, then loads the values stored in the private file
	 * fileName.
	 */
	public SettingsEditor(Context context, String fileName) {
		defineDefaults(context);
		mStore = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		Map<String, ?> stored = mStore.getAll();
		for (Setting s : mSettings.values()) {
			Object value = stored.get(s.getKey());
			if (value != null && !s.setValue(String.valueOf(value))) {
				Log.w("SettingsEditor: ignoring stored value of " + s.getKey() + ": " + value);
			}
		}
	}

	private void defineDefaults(Context context) {
		// account and SIP
		define("settings_key_user_name", TYPE_STRING, "");
		define("settings_key_password", TYPE_STRING, "");
		define("settings_key_display_name", TYPE_STRING, "");
		define("settings_key_sip_server", TYPE_STRING, "sip.provider.example");
		define("settings_key_sip_port", TYPE_INT, "5060");
		define("settings_key_auth_user_name", TYPE_STRING, "");
		define("settings_key_outbound_proxy", TYPE_STRING, "");
		define("settings_key_sip_presence", TYPE_INT, "2");
		define("settings_key_sip_presence_status", TYPE_STRING, "");
		define("settings_key_sip_presence_publish_method", TYPE_INT, "2");
		define("settings_key_sip_instance", TYPE_STRING, null);
		define("settings_key_reg_id", TYPE_INT, "0");
		define("settings_key_transport", TYPE_STRING, "3");
		define("settings_key_call_security_mode", TYPE_INT, "0");
		define("settings_key_dtmf_mode", TYPE_INT, "0");
		define("settings_key_message_type", TYPE_INT, "0");
		define("settings_key_allow_contact_rewrite", TYPE_BOOLEAN, "false");
		define("settings_disable_auto_server", TYPE_BOOLEAN, "false");
		define("settings_force_custom_server", TYPE_BOOLEAN, "false");
		define("settings_key_log_sender_email", TYPE_STRING, "");
		// NAT traversal
		define("settings_key_stun_mode", TYPE_STRING, "1");
		define("settings_key_stun_server", TYPE_STRING, "");
		define("settings_key_enabled_ice", TYPE_BOOLEAN, "true");
		define("settings_key_enabled_turn", TYPE_BOOLEAN, "false");
		define("settings_key_turn_server", TYPE_STRING, "");
		define("settings_key_turn_realm", TYPE_STRING, "");
		define("settings_key_turn_username", TYPE_STRING, "");
		define("settings_key_turn_password", TYPE_STRING, "");
		// tunnels: ';'-separated lists indexed by settings_key_tunnel_current
		define("settings_key_sip_tunnel_port", TYPE_STRING, "1305");
		define("settings_key_sip_tunnel_remote_port", TYPE_STRING, "6060");
		define("settings_key_sip_tunnel_local_id", TYPE_STRING, "sip.provider.example");
		define("settings_key_sip_tunnel_remote_ip", TYPE_STRING, "sip.provider.example");
		define("settings_key_tunnel_ids", TYPE_STRING, "");
		define("settings_key_tunnel_current", TYPE_INT, "0");
		define("settings_key_tunnel_use_next", TYPE_BOOLEAN, "false");
		// calls and video
		define("settings_key_default_call", TYPE_INT, "0");
		define("settings_key_native_call_mode", TYPE_INT, "0");
		define("settings_key_native_calllog", TYPE_BOOLEAN, "true");
		define("settings_key_service_auto_start", TYPE_BOOLEAN, "true");
		define("settings_key_video_front_camera", TYPE_BOOLEAN, "true");
		define("settings_key_video_tablet_fix", TYPE_BOOLEAN, "false");
		define("settings_key_video_preview_horizontal_flip_fix", TYPE_BOOLEAN, "false");
		define("settings_key_video_bps", TYPE_INT, "192000");
		define("settings_key_video_fps", TYPE_INT, "10");
		define("settings_key_video_res", TYPE_STRING, "0");
		define("settings_key_callthru_number", TYPE_STRING, "");
		define("settings_key_callthru_enabled", TYPE_BOOLEAN, "false");
		// audio
		define("settings_key_ringtone", TYPE_STRING, getDefaultRingtone(context));
		define("settings_sms_key_ringtone", TYPE_STRING, getDefaultRingtoneSMS(context));
		define("settings_use_vippie_ringtone", TYPE_BOOLEAN, "false");
		define("settings_use_vippie_sms_ring", TYPE_BOOLEAN, "false");
		define("settings_key_keytones", TYPE_BOOLEAN, "true");
		define("settings_key_vibration", TYPE_BOOLEAN, "true");
		define("settings_key_bluetooth", TYPE_BOOLEAN, "false");
		define("settings_key_ec", TYPE_BOOLEAN, "true");
		define("settings_key_voice", TYPE_STRING, "");
		// XMPP: read with no fallback, so every key must exist
		define("settings_key_xmpp_server", TYPE_STRING, "");
		define("settings_key_xmpp_port", TYPE_INT, "5222");
		define("settings_key_xmpp_service", TYPE_STRING, "");
		define("settings_key_xmpp_user_name", TYPE_STRING, "");
		define("settings_key_xmpp_password", TYPE_STRING, "");
		define("settings_key_xmpp_register_on_startup", TYPE_BOOLEAN, "false");
		define("settings_key_xmpp_presence", TYPE_INT, "2");
		define("settings_key_xmpp_presence_status", TYPE_STRING, "");
		define("settings_key_xmpp_server_list", TYPE_STRING, "");
		// registration state
		define("settings_key_first_run", TYPE_BOOLEAN, "true");
		define("settings_key_registered", TYPE_BOOLEAN, String.valueOf(DEFAULT_REGISTERED));
		define("settings_key_was_registered", TYPE_BOOLEAN, "false");
		define("settings_key_registration_username", TYPE_STRING, "");
		define("settings_key_country_code", TYPE_STRING, "");
		define("own_msisdn_prefix", TYPE_STRING, "");
		define("settings_key_was_sms_send", TYPE_BOOLEAN, "false");
		define("was_intro", TYPE_BOOLEAN, "false");
		// profile and voicemail
		define("first_avatar_check", TYPE_BOOLEAN, String.valueOf(DEFAULT_FIRST_AVATAR_CHECK));
		define("my_profile_alc", TYPE_STRING, "");
		define("my_profile_av_first_check", TYPE_BOOLEAN, "false");
		define("my_profile_email", TYPE_STRING, "");
		define("settings_voicemail_attachment_email", TYPE_STRING, "");
		define("settings_voicemail_attachment_email_checked", TYPE_BOOLEAN, "false");
		// notifications
		define("settings_key_push_notifications", TYPE_BOOLEAN, "false");
		define("settings_key_pop_up_notifications", TYPE_BOOLEAN, "false");
		// services, reports, feedback
		define("settings_key_balance_url", TYPE_STRING, "https://billing.provider.example/balance.ashx");
		define("settings_key_complex_connection_info", TYPE_STRING, "");
		define("settings_key_first_payment", TYPE_BOOLEAN, "true");
		define("last_contacts_verify", TYPE_STRING, "");
		define("feedback_request_shown", TYPE_BOOLEAN, "false");
		define("key_first_launch_date", TYPE_STRING, "0");
		define("launch_counter", TYPE_INT, "0");
	}

	private void define(String key, int type, String defaultValue) {
		mSettings.put(key, new Setting(key, type, defaultValue));
	}

	/**
	 * Returns null for a key that is not defined.
	 */
	public Setting get(String key) {
		return mSettings.get(key);
	}

	public boolean setSetting(String key, String value) {
		Setting s = mSettings.get(key);
		return s != null && s.setValue(value);
	}

	public boolean setSetting(String key, boolean value) {
		return setSetting(key, String.valueOf(value));
	}

	public boolean setSetting(String key, int value) {
		return setSetting(key, String.valueOf(value));
	}

	/**
	 * Writes every value to the private file; nothing is stored before this.
	 */
	public synchronized boolean commit() {
		SharedPreferences.Editor e = mStore.edit();
		for (Setting s : mSettings.values()) {
			if (s.getValue() == null) {
				e.remove(s.getKey());
			} else {
				e.putString(s.getKey(), s.getValue());
			}
		}
		return e.commit();
	}

	/**
	 * Puts every key back to its default; commit stores the result.
	 */
	public void resetToDefaults() {
		for (Setting s : mSettings.values()) {
			s.reset();
		}
	}

	/**
	 * Copies the values into preferences that the preference screens edit: booleans as booleans
	 * (check boxes), everything else as text (lists and text fields).
	 */
	public void saveToPreferences(SharedPreferences prefs) {
		SharedPreferences.Editor e = prefs.edit();
		for (Setting s : mSettings.values()) {
			if (s.getValue() == null) {
				e.remove(s.getKey());
			} else if (s.getType() == TYPE_BOOLEAN) {
				e.putBoolean(s.getKey(), s.getValueBoolean());
			} else {
				e.putString(s.getKey(), s.getValue());
			}
		}
		e.commit();
	}

	/**
	 * Takes back every defined key found in prefs. A value that does not convert to the key's type
	 * is skipped.
	 */
	public void loadFromPreferences(SharedPreferences prefs) {
		Map<String, ?> all = prefs.getAll();
		for (Setting s : mSettings.values()) {
			Object value = all.get(s.getKey());
			if (value != null && !s.setValue(String.valueOf(value))) {
				Log.w("SettingsEditor: ignoring preference " + s.getKey() + ": " + value);
			}
		}
	}

	public static String getDefaultRingtone(Context context) {
		return getDefaultUri(context, RingtoneManager.TYPE_RINGTONE,
				android.provider.Settings.System.DEFAULT_RINGTONE_URI);
	}

	public static String getDefaultRingtoneSMS(Context context) {
		return getDefaultUri(context, RingtoneManager.TYPE_NOTIFICATION,
				android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
	}

	private static String getDefaultUri(Context context, int type, Uri fallback) {
		Uri uri = null;
		try {
			uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
		} catch (Exception e) {
			Log.w("SettingsEditor: no default ringtone: " + e);
		}
		return (uri != null ? uri : fallback).toString();
	}
}
