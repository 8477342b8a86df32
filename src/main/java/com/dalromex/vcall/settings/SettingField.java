package com.dalromex.vcall.settings;

import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

/**
 * Preference fields that a configuration can hide.
 */
public class SettingField {

	/**
	 * Advanced fields of the SIP screen, each with its bit in the binary mask of fields to show.
	 */
	public enum SipAdvancedField {
		AUTH_USER_NAME("settings_key_auth_user_name"),
		OUTBOUND_PROXY("settings_key_outbound_proxy"),
		TRANSPORT("settings_key_transport"),
		CALL_SECURITY_MODE("settings_key_call_security_mode"),
		DTMF_MODE("settings_key_dtmf_mode"),
		MESSAGE_TYPE("settings_key_message_type"),
		STUN_MODE("settings_key_stun_mode"),
		STUN_SERVER("settings_key_stun_server"),
		ICE("settings_key_enabled_ice"),
		TURN("settings_key_enabled_turn"),
		TURN_SERVER("settings_key_turn_server"),
		TURN_REALM("settings_key_turn_realm"),
		TURN_USERNAME("settings_key_turn_username"),
		TURN_PASSWORD("settings_key_turn_password"),
		ALLOW_CONTACT_REWRITE("settings_key_allow_contact_rewrite");

		private final String mKey;

		SipAdvancedField(String key) {
			mKey = key;
		}

		/**
		 * The field's bit: 1 for the first field, 2 for the second, 4 for the third and so on.
		 */
		public int getBitPosition() {
			return 1 << ordinal();
		}

		/**
		 * Removes the field from the group that holds it, wherever it sits under the screen.
		 */
		public void removeField(PreferenceScreen screen) {
			removeFrom(screen);
		}

		private boolean removeFrom(PreferenceGroup group) {
			for (int i = 0; i < group.getPreferenceCount(); i++) {
				Preference p = group.getPreference(i);
				if (mKey.equals(p.getKey())) {
					return group.removePreference(p);
				}
				if (p instanceof PreferenceGroup && removeFrom((PreferenceGroup) p)) {
					return true;
				}
			}
			return false;
		}
	}
}
