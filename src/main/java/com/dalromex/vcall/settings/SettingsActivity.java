/*
 * Shows the app's preference screen and keeps it in step with the application settings object.
 * onCreate copies the settings into the default SharedPreferences, builds the screen and removes
 * unwanted entries. onSharedPreferenceChanged sets flags, and onPause reads those flags after
 * copying the edited values back. Depending on the flags, onPause restarts the SIP manager,
 * re-registers or replaces the XMPP account, but only while registered. Clicks open the website,
 * the legal text or the ringtone toggles, or start account deactivation. Deactivation goes from a
 * dialog through mHandler to an HTTP POST, and on a "200" reply the app exits and its settings are
 * reset.
 */
package com.dalromex.vcall.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.VippiePreferenceActivity;
import com.dalromex.vcall.dialer.SimpleWebView;
import com.dalromex.vcall.http.FastPostHttp;
import com.dalromex.vcall.http.HttpAction;
import com.dalromex.vcall.http.HttpActionResponse;
import com.dalromex.vcall.http.HttpRequestAsyncTask;
import com.dalromex.vcall.http.HttpResponseBodyFromXmlParser;
import com.dalromex.vcall.http.IHttpAction;
import com.dalromex.vcall.registration.number.RegistrationHandler;
import com.dalromex.vcall.util.VersionManager;
import com.jalvatra.audio.bluetooth.Bluetooth;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Serves as its own listener for stored-value changes and for clicks, so both callbacks pick their
 * work by preference key.
 */
public class SettingsActivity extends VippiePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Set by almost every key change, but onPause only acts on it when mServiceRestart is false.
	 */
	private boolean mReRegister;
	/**
	 * Takes priority over mReRegister in onPause, because the re-register branch is an else-if
	 * behind the restart.
	 */
	private boolean mServiceRestart;
	/**
	 * When true, onPause builds a new XMPP account from the committed settings and hands it to the
	 * XMPP manager.
	 */
	private boolean mXmppAccountSettingsChanged;
	private boolean mSipPresenceChanged;

	/**
	 * Holds XMPP server preferences detached from their category while hidden; a key that is
	 * absent or mapped to null means that preference is currently shown.
	 */
	private Map<String, Preference> mPreferenceStore = new HashMap();
	/**
	 * Compared by exact string equality with the whole response body in tryDeactivateAccount; any
	 * other body counts as a failure.
	 */
	public static final String WS_RESPONSE_OK = "200";
	public static final String DEACTIVATE_WS_LINK = "https://api.provider.example/remove.ashx";
	public static final int MESSAGE_TRY_DEACTIVATE = 0;
	
	/**
	 * The dialog's Yes button only posts a message here, so deactivation runs later as a separate
	 * message on this handler's thread, after the click callback has returned.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Only MESSAGE_TRY_DEACTIVATE is acted on; other message codes fall through and are
			// ignored.
			switch (msg.what)
			{
				case MESSAGE_TRY_DEACTIVATE:
					tryDeactivateAccount();
					break;
			}
		}

	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		// Done before inflation so the widgets built from the resource read the stored settings
		// instead of their XML defaults; the change listener is not yet registered, so these
		// writes set no flags.
		SettingsEditor e = VippieApplication.getSettings().getEditor();
		e.saveToPreferences(PreferenceManager.getDefaultSharedPreferences(this));
		super.onCreate(savedInstanceState);
	
		addPreferencesFromResource(R.layout.settings);

		// Registered after inflation and the initial copy, so only edits made on this screen reach
		// onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		initSettings();
		// The STUN server field's enabled state depends on the stored STUN mode, so it is computed
		// once here and again whenever the mode changes.
		updateStunServerSetting();
		// Cleared so that onPause only reacts to edits made during this visit.
		mReRegister = false;
		mServiceRestart = false;
		mXmppAccountSettingsChanged = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		ISipManager sipManager;
		AndroidSettings settings = VippieApplication.getSettings();

		SettingsEditor e = settings.getEditor();
		// Copies the screen's values back and commits them before anything below runs, so codec
		// init, register and open use the new values.
		e.loadFromPreferences(getPreferenceScreen().getSharedPreferences());
		e.commit();
				
		// While unregistered, all follow-up work is skipped; the edits are still saved above.
		boolean isRegistered = settings.isRegistered();
		
		try
		{
			if (isRegistered)
			{
				sipManager = VippieApplication.getSipManager();

				try
				{
					// A codec init failure is only logged as a warning, so the restart or
					// re-register below still happens.
					sipManager.getCodecsManager().initCodecs();
				}
				catch (Exception ex)
				{
					Log
							.w("SettingsActivity call initCodecs: " + ex);
				}

				// A full close and reopen is used when a transport, proxy, security,
				// STUN/TURN/ICE, publish-method or video key changed; the plain
				// unregister/register runs only when no restart is pending.
				if (mServiceRestart)
				{
					sipManager.close();
					sipManager.open(false);
				}
				else if (mReRegister)
				{
					Log.d("SettingsActivity onPause() reregistering");
					VippieApplication.unregister();
					Log.d("Register triggered by settings activity close");
					VippieApplication.register();
				}

				// Checked separately from the restart/re-register choice, so it can run together
				// with either.
				if (mXmppAccountSettingsChanged)
				{
					VippieApplication.getXmppManager().setAccount(settings.createXmppAccount());
				}
			}

		}
		catch (Exception ex)
		{
			// Any failure in these steps is logged and the pause continues.
			Log.e(ex);
		}
	}

	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Every key except the two SIP presence keys sets re-registration, including keys that
		// also set a restart; changing the transport sets both flags, and onPause then only
		// restarts.
		if (!(key.equals("settings_key_sip_presence_status")) && !(key.equals("settings_key_sip_presence")))
			mReRegister = true;

		if ((key.equals("settings_key_outbound_proxy"))
				|| (key.equals("settings_key_transport"))
				|| (key.equals("settings_key_call_security_mode"))
				|| key.equals("settings_disable_auto_server"))
			mServiceRestart = true;
		else if (key.equals("settings_key_stun_mode"))
		{
			// Besides flagging a restart, the STUN server field is re-enabled or disabled at once
			// to match the new mode.
			mServiceRestart = true;
			updateStunServerSetting();
		} 
		else if (key.equals("settings_key_stun_server") 
				|| key.equals("settings_key_enabled_ice")
				|| key.equals("settings_key_enabled_turn")
				|| key.equals("settings_key_turn_realm")
				|| key.equals("settings_key_turn_server")
				|| key.equals("settings_key_turn_username")
				)
			mServiceRestart = true;
		else if (key.equals("settings_key_sip_presence_publish_method"))
			mServiceRestart = true;
		else if (key.equals("settings_key_push_notifications"))
		{
			// The new value is not read here: any change of this key unregisters the push service
			// at once.
			VippieApplication.unregisterPushNotificationService();
		}
		else if (key.equals("settings_key_video_bps") || key.equals("settings_key_video_res") || key.equals("settings_key_video_fps"))
			mServiceRestart = true;
		else if ((key.equals("settings_key_sip_presence") || key.equals("settings_key_sip_presence_status")))
			mSipPresenceChanged = true;
		
		// Runs for every key, because text summaries show the stored value and list summaries show
		// the selected entry.
		updateSummaries();

		// Sits outside the else-if chain, so it runs in addition to whatever flags were set above.
		if("settings_key_xmpp_server_list".equals(key))
		{
			handleXmppServerListSelection();
		}
	}

	/**
	 * Enables the STUN server field only when the stored mode parses to 2. A value of "2" enables
	 * it, while "1", "" or any non-number (the parse error is logged and 0 is kept) disables it.
	 * Does nothing when the field is not on the screen.
	 */
	private void updateStunServerSetting()
	{
		Preference stunServerPref = getPreferenceScreen().findPreference("settings_key_stun_server");

		if (stunServerPref != null)
		{
			int value = 0;
			try
			{
				String valueStr = getPreferenceScreen().getSharedPreferences()
						.getString("settings_key_stun_mode", "");
				value = Integer.parseInt(valueStr);
			}
			catch (Exception ex)
			{
				Log.e(ex);
			}
			stunServerPref.setEnabled(value == 2);
		}
	}

	/**
	 * Matches the key against the eight XMPP account keys one by one; a null key never matches, so
	 * it returns false.
	 */
	private boolean isXmppAccountSetting(String settingKey)
	{
		String[] xmppSettingsKeys = new String[] {"settings_key_xmpp_user_name", "settings_key_xmpp_password",
				"settings_key_xmpp_server_list", "settings_key_xmpp_server", "settings_key_xmpp_port", "settings_key_xmpp_service",
				"settings_key_xmpp_presence", "settings_key_xmpp_presence_status"};
		for(String key : xmppSettingsKeys)
			if(key.equals(settingKey))
				return true;
		return false;
	}

	/**
	 * Prunes the screen first, then attaches click listeners and retitles entries, and finally
	 * syncs the ringtone enable states and the summaries against what remains on the screen.
	 */
	private void initSettings()
	{
		PreferenceScreen ps = getPreferenceScreen();
			
		if(!VersionManager.isMessagesSupported())
		{
			// Removes the SMS ringtone picker when messaging is not supported; nothing happens if
			// the audio screen is missing.
			removeFromPreferenceScreen("settings_sms_key_ringtone", "settings_screen_audio", ps);
		}

		// The server category is detached from the SIP screen, and then the SIP screen itself is
		// removed from the root.
		removeFromPreferenceScreen("settings_key_category_sip_server",
				"settings_screen_sip", ps);
		
		// Remove the entire SIP preferences screen.
		PreferenceScreen sipScreen = (PreferenceScreen) ps
				.findPreference("settings_screen_sip");
		if (sipScreen != null)
			ps.removePreference(sipScreen);

		// Disable advanced SIP settings.
		if (!"".equals(""))
		{
			try
			{
				int sipAdvancedBinaryPrefsInt = Integer
						.parseInt("", 2);

				for (SettingField.SipAdvancedField field : SettingField.SipAdvancedField.values())
				{
					if ((field.getBitPosition() & sipAdvancedBinaryPrefsInt) == 0)
					{
						field.removeField(ps);
					}
				}
			}
			catch (NumberFormatException nfe)
			{
				Log.w("SettingActivity Cannot convert binary to int", nfe);
			}
		}

		// User Name field.
		if (!"".equals(""))
		{
			removeFromPreferenceScreen("settings_key_user_name",
					"settings_screen_sip", ps);
		}

		// Remove auto answer for audio call.
		removeFromPreferenceScreen("settings_key_auto_answer_audio",
				"settings_screen_sip", ps);

		// Remove auto answer for video call.
		removeFromPreferenceScreen("settings_key_auto_answer_video",
				"settings_screen_sip", ps);

		// Password field.
		if (!"".equals(""))
		{
			removeFromPreferenceScreen("settings_key_password",
					"settings_screen_sip", ps);
		}

		// Remove the entire XMPP preferences screen.
		PreferenceScreen xmppScreen = (PreferenceScreen) ps
				.findPreference("settings_screen_xmpp");
		if (xmppScreen != null)
			ps.removePreference(xmppScreen);
		

		
		// The push notification switch is dropped below API level 8.
		if (VersionManager.getApiLevel() < 8)
		{
			Preference pushNotificationsPref = ps.findPreference("settings_key_push_notifications");
			if (pushNotificationsPref != null)
				ps.removePreference(pushNotificationsPref);
		}

		if(!Bluetooth.isBluetoothSupported())
		{
			Preference bluetooth = ps.findPreference("settings_key_bluetooth");
			ps.removePreference(bluetooth);
		}

		PreferenceScreen presenceSubscriptionsScreen = (PreferenceScreen) ps
				.findPreference("settings_screen_presence_subscriptions");

		// Clicks on this entry reach onPreferenceClick, which shows the confirmation dialog.
		PreferenceScreen dp = (PreferenceScreen) ps.findPreference("settings_deactivate_acount");
		dp.setOnPreferenceClickListener(this);
		
        // add App Name to called text
        String summaryText = String.format(getString(R.string.settings_deactivate_info), getString(R.string.app_name));
        dp.setSummary(summaryText);

		PreferenceScreen versionPref = (PreferenceScreen)ps.findPreference("settings_key_version");
		// The version entry is informational; its summary is the app version string.
		versionPref.setSummary(VippieApplication.getAppVersion());

		PreferenceScreen websitePref = (PreferenceScreen)ps.findPreference("settings_key_website");
		websitePref.setOnPreferenceClickListener(this);

        PreferenceScreen legalPref = (PreferenceScreen)ps.findPreference("settings_key_legal");
        legalPref.setOnPreferenceClickListener(this);

        // Update custom ringtone text
        CheckBoxPreference checkBoxPref = (CheckBoxPreference) ps.findPreference("settings_use_vippie_ringtone");
        // String.format fills the resource's placeholder with the app name and ignores the extra
        // argument if the string has no placeholder.
        summaryText = String.format(getString(R.string.settings_use_vippie_ringtone), getString(R.string.app_name));
        checkBoxPref.setTitle(summaryText);
        summaryText = String.format(getString(R.string.settings_use_vippie_ringtone_summary), getString(R.string.app_name));
        checkBoxPref.setSummary(summaryText);
        
        // Update SMS ringtone text
        checkBoxPref = (CheckBoxPreference) ps.findPreference("settings_use_vippie_sms_ring");
        summaryText = String.format(getString(R.string.settings_use_vippie_sms_ring), getString(R.string.app_name));
        checkBoxPref.setTitle(summaryText);
        summaryText = String.format(getString(R.string.settings_use_vippie_sms_ring_summary), getString(R.string.app_name));
        checkBoxPref.setSummary(summaryText);

        PreferenceScreen systemPref = (PreferenceScreen)ps.findPreference("settings_screen_system");
        // Both call-through entries are removed from the system screen if present; the null checks
        // let the screen build without them.
        Preference ctPref = systemPref.findPreference("settings_key_callthru_enabled");
        if(ctPref != null) {
        	systemPref.removePreference(ctPref);
        }

        ctPref = systemPref.findPreference("settings_key_callthru_number");
        if(ctPref != null) {
        	systemPref.removePreference(ctPref);
        }
        
          
        // The framework toggles a checkbox before calling its click listener, so
        // handleVippieRingtoneState in onPreferenceClick sees the new checked state.
        CheckBoxPreference ringtoneCheckBoxPref = (CheckBoxPreference) ps.findPreference("settings_use_vippie_ringtone");
        if(ringtoneCheckBoxPref != null)
        {
            ringtoneCheckBoxPref.setOnPreferenceClickListener(this);
        }
        
        CheckBoxPreference smsRingtoneCheckBoxPref = (CheckBoxPreference) ps.findPreference("settings_use_vippie_sms_ring");
        if(smsRingtoneCheckBoxPref != null)
        {
        	smsRingtoneCheckBoxPref.setOnPreferenceClickListener(this);
        }

       	// Sets the initial enabled state of both ringtone pickers from the stored checkbox values,
       	// since no click has happened yet.
       	handleVippieRingtoneState();
        handleVippieSmsRingtoneState();
        updateSummaries();
        handleXmppServerListSelection();
	}
	

	/**
	 * For text entries the summary is the stored value, or the fallback resource string when that
	 * value is empty. A stored port "5060" shows "5060", while "" shows
	 * settings_key_sip_port_summary. For list entries the summary is the display entry that
	 * matches the stored value, which is null when no entry matches. Entries missing from the
	 * screen are skipped.
	 */
	private void updateSummaries()
	{
		PreferenceScreen ps = getPreferenceScreen();
		
		SharedPreferences sharedPreferences = ps.getSharedPreferences();
		String summary = "";
		Preference pref;

		// SIP
		summary = sharedPreferences.getString("settings_key_user_name", "");
		pref = ps.findPreference("settings_key_user_name");
		if (pref != null)
		{
			if (isNullOrEmpty(summary))
				summary = getString(R.string.settings_key_user_name_summary);
			pref.setSummary(summary);
		}

		summary = sharedPreferences.getString("settings_key_display_name", "");
		pref = ps.findPreference("settings_key_display_name");
		if (pref != null)
		{
			if (isNullOrEmpty(summary))
				summary = getString(R.string.settings_key_display_name_summary);
			pref.setSummary(summary);
		}

		summary = sharedPreferences.getString("settings_key_sip_server", "");
		pref = ps.findPreference("settings_key_sip_server");
		if (pref != null)
		{
			if (isNullOrEmpty(summary))
				summary = getString(R.string.settings_key_server_summary);
			pref.setSummary(summary);
		}

		summary = sharedPreferences.getString("settings_key_sip_port", "");
		pref = ps.findPreference("settings_key_sip_port");
		if (pref != null)
		{
			if (isNullOrEmpty(summary))
				summary = getString(R.string.settings_key_sip_port_summary);
			pref.setSummary(summary);
		}

		ListPreference listPref = (ListPreference) ps.findPreference("settings_key_transport");
		if (listPref != null)
		{
			listPref.setSummary(listPref.getEntry());
		}

		listPref = (ListPreference) ps.findPreference("settings_key_call_security_mode");
		if (listPref != null)
		{
			listPref.setSummary(listPref.getEntry());
		}

		listPref = (ListPreference) ps.findPreference("settings_key_dtmf_mode");
		if (listPref != null)
		{
			listPref.setSummary(listPref.getEntry());
		}

		listPref = (ListPreference) ps.findPreference("settings_key_message_type");
		if (listPref != null)
		{
			listPref.setSummary(listPref.getEntry());
		}
		
		summary = sharedPreferences.getString("settings_key_auth_user_name", "");
		pref = ps.findPreference("settings_key_auth_user_name");
		if (pref != null)
		{
			if (isNullOrEmpty(summary))	
				summary = getString(R.string.settings_key_auth_user_name_summary);
			pref.setSummary(summary);
		}

		summary = sharedPreferences.getString("settings_key_outbound_proxy", "");
		pref = ps.findPreference("settings_key_outbound_proxy");
		if (pref != null)
		{
			if (isNullOrEmpty(summary))
				summary = getString(R.string.settings_key_outbound_proxy_summary);
			pref.setSummary(summary);
		}

		listPref = (ListPreference) ps.findPreference("settings_key_stun_mode");
		if (listPref != null)
		{
			listPref.setSummary(listPref.getEntry());
		}

		summary = sharedPreferences.getString("settings_key_stun_server", "");
		pref = ps.findPreference("settings_key_stun_server");
		if (pref != null)
		{
			if (isNullOrEmpty(summary))
				summary = getString(R.string.settings_key_stun_server_summary);
			pref.setSummary(summary);
		}

		summary = sharedPreferences.getString("settings_key_turn_server", "");
		pref = ps.findPreference("settings_key_turn_server");
		if (pref != null)
		{
			if (isNullOrEmpty(summary))
				summary = getString(R.string.settings_key_turn_server_summary);
			pref.setSummary(summary);
		}

		summary = sharedPreferences.getString("settings_key_turn_realm", "");
		pref = ps.findPreference("settings_key_turn_realm");
		if (pref != null)
		{
			if (isNullOrEmpty(summary))
				summary = getString(R.string.settings_key_turn_realm_summary);
			pref.setSummary(summary);
		}

		summary = sharedPreferences.getString("settings_key_turn_username", "");
		pref = ps.findPreference("settings_key_turn_username");
		if (pref != null)
		{
			if (isNullOrEmpty(summary))
				summary = getString(R.string.settings_key_turn_user_summary);
			pref.setSummary(summary);
		}

		summary = sharedPreferences.getString("settings_key_turn_realm", "");
		pref = ps.findPreference("settings_key_turn_realm");
		if (pref != null)
		{
			if (isNullOrEmpty(summary))
				summary = getString(R.string.settings_key_turn_pass_summary);
			pref.setSummary(summary);
		}

		listPref = (ListPreference) ps.findPreference("settings_key_sip_presence");
		if (listPref != null)
		{
			listPref.setSummary(listPref.getEntry());
		}
		
		summary = sharedPreferences.getString("settings_key_sip_presence_status", "");

		listPref = (ListPreference) ps.findPreference("settings_key_sip_presence_publish_method");
		if (listPref != null)
		{
			listPref.setSummary(listPref.getEntry());
		}		
		
		// Audio
		summary = sharedPreferences.getString("settings_key_voice", "");
		pref = ps.findPreference("settings_key_voice");
		if (pref != null)
		{
			if (isNullOrEmpty(summary))
				summary = getString(R.string.settings_key_voice_summary);
			pref.setSummary(summary);
		}

		listPref = (ListPreference) ps.findPreference("settings_key_default_call");
		if (listPref != null)
		{
			listPref.setSummary(listPref.getEntry());
		}

		// Video
		listPref = (ListPreference) ps.findPreference("settings_key_video_bps");
		if(listPref != null)
		{
			listPref.setSummary(listPref.getEntry());
		}
		listPref = (ListPreference) ps.findPreference("settings_key_video_res");
		if(listPref != null)
		{
			listPref.setSummary(listPref.getEntry());
		}
		listPref = (ListPreference) ps.findPreference("settings_key_video_fps");
		if(listPref != null)
		{
			listPref.setSummary(listPref.getEntry());
		}

		listPref = (ListPreference) ps.findPreference("settings_key_native_call_mode");
		if(listPref != null)
		{
			listPref.setSummary(listPref.getEntry());
		}

		// XMPP
		updateXmppSummaries();
	}
		
	/**
	 * The preference is found by a recursive search from the root but removed from the named
	 * screen. removePreference only detaches a direct child, so the key must sit directly under
	 * that screen. Nothing happens if the screen is absent.
	 */
	private void removeFromPreferenceScreen(String pref, String screen, PreferenceScreen preferenceScreen)
	{
		PreferenceScreen p = (PreferenceScreen) preferenceScreen.findPreference(screen);
		if (p != null)
		{
			Preference toRemove = preferenceScreen.findPreference(pref);
			p.removePreference(toRemove);
		}
	}
	
	
	private void updateXmppSummaries()
	{
	}
	
	private void handleXmppServerListSelection()
	{
	}
	
	/**
	 * Writes and commits the value, and the commit reaches onSharedPreferenceChanged, which sets
	 * flags as for a user edit. The widget's own text is then updated, because an
	 * EditTextPreference keeps the text it loaded.
	 */
	private void setPreferenceValue(String preferenceKey, String value)
	{
		SharedPreferences.Editor e = getPreferenceScreen().getSharedPreferences().edit();
		e.putString(preferenceKey, value);
		e.commit();

		PreferenceScreen ps = getPreferenceScreen();
		Preference pref = ps.findPreference(preferenceKey);
		if(pref != null)
			updateEditTextPreferenceText(pref, value);
	}
	
	/**
	 * Only EditTextPreference widgets are updated; other types are ignored, and exceptions from
	 * setText are logged as warnings.
	 */
	private void updateEditTextPreferenceText(Preference p, String text)
	{
		if(p instanceof EditTextPreference)
		{
			try
			{
				EditTextPreference editPref = (EditTextPreference) p;
				editPref.setText(text);
			}
			catch (Exception e)
			{
				Log.w(e);
			}
		}
	}
	
	/**
	 * Returns true while no detached server preference is stored, whether it was never hidden or
	 * has been put back (stored as null).
	 */
	private boolean areXmppServerCustomSettingsVisible()
	{
		return mPreferenceStore.get("settings_key_xmpp_server") == null;
	}
	
	/**
	 * Hiding moves the server, port and service entries from the XMPP server category into
	 * mPreferenceStore. Showing adds the stored ones back and marks them shown. Nothing happens
	 * without that category.
	 */
	private void setXmppServerCustomSettingsVisible(boolean visible)
	{
		PreferenceScreen ps = getPreferenceScreen();

		String[] prefKeys = new String[] {"settings_key_xmpp_server", "settings_key_xmpp_port", "settings_key_xmpp_service"};

		PreferenceCategory xmppCat = (PreferenceCategory) ps
				.findPreference("settings_key_category_xmpp_server");

		if (xmppCat != null)
		{
			if (visible)
			{
				// Put the stored custom server preferences back into the category
				for (String key : prefKeys)
				{
					Preference pref = mPreferenceStore.get(key);
					if (pref != null)
					{
						// Stored as null rather than removed; areXmppServerCustomSettingsVisible
						// treats null and absent the same way.
						mPreferenceStore.put(key, null);
						xmppCat.addPreference(pref);
					}
				}
			}
			else
			{
				// Keep the removed preferences so they can be shown again later
				for (String key : prefKeys)
				{
					Preference pref = xmppCat.findPreference(key);
					if (pref != null)
					{
						mPreferenceStore.put(key, pref);
						xmppCat.removePreference(pref);
					}
				}
			}
		}
	}
	
	private boolean isNullOrEmpty(String string)
	{
		return string == null || string.equals("");
	}

	/**
	 * Picks the action by key; keys not listed here do nothing.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) 
	{
		String key = preference.getKey();
		if("settings_deactivate_acount".equals(key) )
		{
			showSureDialog();
		}
		else if("settings_key_website".equals(key) )
		{
			openVippieWebsite();
		}
		else if("settings_key_legal".equals(key) )
		{
			openLegalWebView();
		}
		else if ("settings_use_vippie_ringtone".equals(key))
		{
			handleVippieRingtoneState();
		}
		else if ("settings_use_vippie_sms_ring".equals(key))
		{
			handleVippieSmsRingtoneState();
		}
		
		
		
		// Returning false leaves the click unconsumed, so the framework's default handling for the
		// preference still runs.
		return false;
	}
	
	/**
	 * The SMS ringtone picker is enabled only while the bundled SMS ringtone checkbox is
	 * unchecked.
	 */
	private void handleVippieSmsRingtoneState()
	{
		CheckBoxPreference cpf = (CheckBoxPreference) findPreference("settings_use_vippie_sms_ring");
		Preference pf = findPreference("settings_sms_key_ringtone");
		pf.setEnabled(!cpf.isChecked());
	}
	
	/**
	 * The call ringtone picker is enabled only while the bundled ringtone checkbox is unchecked.
	 */
	private void handleVippieRingtoneState()
	{
		CheckBoxPreference cpf = (CheckBoxPreference) findPreference("settings_use_vippie_ringtone");
		Preference pf = findPreference("settings_key_ringtone");
		pf.setEnabled(!cpf.isChecked());
	}
	
	/**
	 * Yes posts MESSAGE_TRY_DEACTIVATE to mHandler; Cancel does nothing beyond the dialog's
	 * default dismissal.
	 */
	public void showSureDialog()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_deactivate_title);
        builder.setMessage(getString(R.string.settings_deactivate_msg));
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
        	public void onClick(DialogInterface dialog, int id) 
        	{
        	   mHandler.sendEmptyMessage(MESSAGE_TRY_DEACTIVATE);
        	}
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int id) 
        	{
        		return;
        	}
        });
        AlertDialog alert = builder.create();
        alert.show();
        return;
	}
	
	private void openVippieWebsite()
	{
		// The website address comes from a string resource and opens through ACTION_VIEW in
		// whichever app handles it.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( getString(R.string.dialer_website) ) );
		startActivity(i);
	}

    private void openLegalWebView()
    {
        String uri = getString(R.string.dialer_eula);
        // Opens the legal text in the in-app web view; the URI travels in the intent through
        // SimpleWebView.setWebViewUri.
        Intent i = new Intent(this, SimpleWebView.class);
        SimpleWebView.setWebViewUri(i, uri);
        startActivity(i);
    }

    
    /**
     * Three outcomes: null (the request threw) is only logged, with no message to the user; "200"
     * exits the app, resets local data and closes the screen; any other body shows an error toast.
     */
    private void tryDeactivateAccount()
    {
        String wsResponse = deactivateAccount();
        Log.d("SettingsActivity: ws response after deactivate: " + wsResponse);
        if(wsResponse != null)
        {
        	if( WS_RESPONSE_OK.equals(wsResponse) )
        	{
            	VippieApplication.exitApp();
            	vippiedeactivate();
            	finish();
        	}
        	else
        	{
        		Toast.makeText(this, getText(R.string.error_deactivating), Toast.LENGTH_LONG).show();
        	}
        }
    }

    /**
     * POSTs the stored user name as "l" and the password as "p" to DEACTIVATE_WS_LINK and returns
     * the response body. Any exception is logged and turns into a null result.
     */
    private String deactivateAccount() 
    {
    	String deactivateResult=null;
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    	Settings settings = VippieApplication.getSettings();
    	nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
        nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
    	FastPostHttp c = new FastPostHttp();
    	try
    	{
    		deactivateResult = c.request(nameValuePairs, SettingsActivity.DEACTIVATE_WS_LINK);
    	}
    	catch (Exception e) 
    	{
    		Log.e("Error deactivating account ", e);
    	}   
    	return deactivateResult;
    }

    
    /**
     * Resets the settings to defaults and commits them, then mirrors them into the default
     * SharedPreferences. That copy matters because the onPause that follows finish() loads the
     * screen's SharedPreferences back into the settings, and old values there would be committed
     * again. Then clears the folders, the SIP server list and the saved registration states.
     */
    public void vippiedeactivate()
    {
    	Log.e("VippieApplication: deactivating dialer! ");
    	SettingsEditor s = VippieApplication.getSettings().getEditor();
    	s.resetToDefaults();
    	s.commit();
    	s.saveToPreferences( PreferenceManager.getDefaultSharedPreferences(this) );
    	Log.e("VippieApplication: clearing folders! ");
    	clearVippieFolders();
    	clearServers();
    	clearRegistrationStates();
    }
    
	private void clearRegistrationStates()
	{
		// Opens the handler, clears its saved states and closes it again in that order.
		RegistrationHandler regHandler = new RegistrationHandler(this);
		regHandler.open("-1");
		regHandler.clearSavedStates();
		regHandler.close();
	}
    
    private void clearVippieFolders()
    {
    	
    }
    
    private void clearServers()
    {
		// Empties the SIP servers list held by the SIP manager.
		VippieApplication.getSipManager().getSipServersManager().clearServersList();
    	
    }
    

	
	/**
	 * Request task for HttpAction.CallThru. It shows a progress dialog before the request and
	 * dismisses it afterwards. On an OK status it parses the first result as XML into the labels
	 * and numbers of the call-through list.
	 */
	private class GetCallThruNumbersAsyncTask extends HttpRequestAsyncTask
	{
		private ProgressDialog mProgress = null;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			mProgress = ProgressDialog.show(SettingsActivity.this,
					SettingsActivity.this.getText(R.string.callthruget_title),
					SettingsActivity.this.getText(R.string.callthruget_message));
		}

		@Override
		protected void onPostExecute(HttpActionResponse response)
		{
			super.onPostExecute(response);

			// Relies on onPreExecute having created the dialog; both run on the UI thread around
			// the request.
			mProgress.dismiss();
		}

		@Override
		public IHttpAction getAction()
		{
			return HttpAction.CallThru;
		}

		@Override
		public void onResponseResult(HttpActionResponse response)
		{
			// Responses whose status is not OK are ignored without any message.
			if (HttpActionResponse.Status.OK.equals(response.getStatus()))
			{
				String[] result = response.getResults();
				
				ListPreference callThruPref = (ListPreference) getPreferenceScreen().findPreference("settings_key_callthru_number");
				// With an empty results array the list keeps its previous entries.
				if (result.length > 0)
				{
					HttpResponseBodyFromXmlParser parser = new HttpResponseBodyFromXmlParser();
					HttpResponseBodyFromXmlParser.CallThruNumberArray cta = parser.parseCallThruNumbersFromXml(result[0]);

		       		// Entries are the labels shown and entry values are what gets stored, so the
		       		// two arrays must be parallel and of equal length.
		       		callThruPref.setEntries( cta.countries );
		       		callThruPref.setEntryValues( cta.numbers );
				}
			}
		}
	}


	
	
}
