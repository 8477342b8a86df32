package com.dalromex.vcall.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.dalromex.vcall.DialerTabsActivity;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.VippieFragmentActivity;
import com.dalromex.vcall.settings.SettingsEditor;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.util.Log;

/**
 * Shared part of the registration and login screens: the content layout, the country spinner
 * (R.id.registration_country_spiner) and the end of every flow, which stores the account and
 * opens the dialer.
 */
public abstract class BaseRegistrationActivity extends VippieFragmentActivity {

	private static final String CC_START = "(+";
	private static final String CC_END = ")";

	protected Context mContext;
	protected Handler mHandler = new Handler();

	protected Spinner mCountriesSpinner;
	protected CountryAdapter mCountriesAdapter;
	protected int mCurrentPosition = 0;

	protected abstract int getLayoutID();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(getLayoutID());

		mCountriesSpinner = (Spinner) findViewById(R.id.registration_country_spiner);
		initCountriesSpiner();
		setupCountriesSpiner();
	}

	protected void initCountriesSpiner() {
		mCountriesAdapter = new CountryAdapter(this);
		mCountriesSpinner.setAdapter(mCountriesAdapter);
	}

	/**
	 * Selects the SIM's country (the first entry when the SIM gives none) and follows the user's
	 * choice in mCurrentPosition.
	 */
	protected void setupCountriesSpiner() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String iso = tm.getSimCountryIso();

		mCurrentPosition = findCountryPosByIso(iso);
		mCountriesSpinner.setSelection(mCurrentPosition);
		mCountriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mCurrentPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private String getChosenCountryEntry() {
		int position = mCountriesSpinner.getSelectedItemPosition();
		if (position == AdapterView.INVALID_POSITION) {
			position = mCurrentPosition;
		}
		return (String) mCountriesAdapter.getItem(position);
	}

	/**
	 * Digits of the chosen entry's "(+cc)": "Poland (+48) [PL]" gives "48".
	 */
	protected String getChosenCountryPrefix() {
		return getCcFromEntry(getChosenCountryEntry());
	}

	private static String getCcFromEntry(String entry) {
		int begin = entry.indexOf(CC_START) + CC_START.length();
		int end = entry.indexOf(CC_END, begin);
		return entry.substring(begin, end);
	}

	/**
	 * The country an international number ("+48 600...", "0048...", "011...") belongs to, the
	 * chosen country winning when several share the prefix; null for a number without an
	 * international prefix.
	 */
	protected PhoneNumberUtil.Country checkNumberCountry(String number) {
		String cleaned = number.trim();
		cleaned = (cleaned.startsWith("+") ? "+" : "") + cleaned.replaceAll("\\D", "");
		PhoneNumberUtil util = new PhoneNumberUtil(mContext);
		return util.getCountryForNumberWithDefault(cleaned, getChosenCountryEntry());
	}

	/**
	 * Position of the entry marked "[ISO]" (case ignored), 0 when there is none.
	 */
	protected int findCountryPosByIso(String iso) {
		if (!StringUtils.isNullOrEmptyWhenTrimmed(iso)) {
			String mark = "[" + iso.trim().toUpperCase() + "]";
			for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
				if (((String) mCountriesAdapter.getItem(i)).contains(mark)) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Calling code of the country marked "[ISO]", "" when there is none.
	 */
	protected String findCountryCcByIso(String iso) {
		if (!StringUtils.isNullOrEmptyWhenTrimmed(iso)) {
			String mark = "[" + iso.trim().toUpperCase() + "]";
			for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
				String entry = (String) mCountriesAdapter.getItem(i);
				if (entry.contains(mark)) {
					return getCcFromEntry(entry);
				}
			}
		}
		return "";
	}

	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		IBinder token = focus != null ? focus.getWindowToken() : getWindow().getDecorView().getWindowToken();
		imm.hideSoftInputFromWindow(token, 0);
	}

	/**
	 * The number as the account shows it: country code and number without a "+", e.g. "48" and
	 * "600100200" give "48600100200".
	 */
	protected String prepareDisplayName(String countryCode, String rawNumber) {
		return countryCode + rawNumber;
	}

	protected String provideActivatedAccountText() {
		return getString(R.string.registration_activated_account);
	}

	protected String provideExistingAccountText() {
		return getString(R.string.registration_existing_account);
	}

	/**
	 * A new account was activated: it is stored, and the dialer opens once the user confirms.
	 * May be called from any thread.
	 */
	protected void showAccountActivated(String login, String password, String countryCode, String vippieId,
			String displayName) {
		storeAccount(login, password, countryCode, vippieId, displayName);
		showAccountDialog(provideActivatedAccountText());
	}

	/**
	 * The account already existed and is now signed in on this device: it is stored, and the
	 * dialer opens once the user confirms. May be called from any thread.
	 */
	protected void showExistingAccountDialog(String login, String password, String countryCode, String vippieId,
			String displayName) {
		storeAccount(login, password, countryCode, vippieId, displayName);
		showAccountDialog(provideExistingAccountText());
	}

	/**
	 * Stores the SIP credentials and marks the application registered. The display name is the
	 * phone number when the flow has one (which is also the registration number), else the ID.
	 */
	private void storeAccount(String login, String password, String countryCode, String vippieId, String displayName) {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("settings_key_user_name", login);
		editor.setSetting("settings_key_password", password);
		editor.setSetting("settings_key_country_code", countryCode);
		editor.setSetting("own_msisdn_prefix", countryCode);
		if (!StringUtils.isNullOrEmpty(displayName)) {
			editor.setSetting("settings_key_display_name", displayName);
			editor.setSetting("settings_key_registration_username", displayName);
		} else if (!StringUtils.isNullOrEmpty(vippieId)) {
			editor.setSetting("settings_key_display_name", vippieId);
		}
		editor.setSetting("settings_key_registered", true);
		editor.setSetting("settings_key_first_run", false);
		editor.commit();
		Log.d("BaseRegistrationActivity: account stored for " + login);
	}

	private void showAccountDialog(final String text) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isFinishing()) {
					startDialer();
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseRegistrationActivity.this);
				builder.setTitle(R.string.app_name)
						.setMessage(text)
						.setCancelable(false)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								startDialer();
							}
						});
				builder.create().show();
			}
		});
	}

	/**
	 * The dialer starts in a fresh task, so Back from it leaves the application instead of
	 * returning to the registration screens.
	 */
	private void startDialer() {
		Intent intent = new Intent(this, DialerTabsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
