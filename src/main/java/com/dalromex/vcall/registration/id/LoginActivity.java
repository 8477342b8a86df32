/*
 * Login screen for an existing account. An already registered install goes straight to the dialer
 * and finishes. Otherwise the screen sets up its views, creates a RegistrationHandler, fills
 * fields from intent extras and handles an activation link in the intent data. The login button
 * passes the credentials to RegistrationHandler, and the results come back through the anonymous
 * state provider, which posts toasts or the existing-account dialog to mHandler. An activation
 * link's "code" query value is posted on a background thread, and the reply is shown as a toast.
 */
package com.dalromex.vcall.registration.id;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.vcall.DialerTabsActivity;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.http.FastPostHttp;
import com.dalromex.vcall.registration.BaseRegistrationActivity;
import com.dalromex.vcall.registration.PhoneNumberUtil;
import com.dalromex.vcall.sip.PhoneNumberVippie;
import com.dalromex.vcall.util.StringUtils;
import com.dalromex.vcall.widget.DefocusableEditText;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends BaseRegistrationActivity
{

	private static final int INVALID_CODE = 405;
	private static final int CODE_OK = 200;
	private static final int INTERNAL_ERROR = 500;
	protected static final String AUTHORISATION_LINK = "https://registration.example/aa.ashx";
	private static final int INVALID_PARAMETER = 400;

	private TextView modeText;
	private DefocusableEditText mUsername;
	private DefocusableEditText mPassword;

	private LinearLayout mLoginBtn;
	private RegistrationHandler mRegistrationHandler;

	public static final String USER_ID = "user_id";
	public static final String USER_PASSWROD = "user_password";
	public static final String COUNTRY_POSITION = "country_position";
	public static final String HTTP_QUERY_CODE = "code";

	@Override
	protected int getLayoutID()
	{
		return R.layout.registration_activity_id_login;
	}

	@Override
	protected void initCountriesSpiner()
	{
		mCountriesAdapter = new CountryAdapter(this);
		mCountriesSpinner.setAdapter(mCountriesAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Settings settings = VippieApplication.getSettings();

		// finish removes this screen so that Back from the dialer does not return to login.
		if (settings.isRegistered())
		{
			Intent intent = new Intent(LoginActivity.this, DialerTabsActivity.class);
			startActivity(intent);
			finish();
		}
		else
		{
			// The views must be found before setUserFromIntent writes to mUsername, and the
			// handler must exist before the button can be used.
			setupLoginComponent();
			setupRegistrationHandler();

			setUserFromIntent(getIntent());
			handleRegistrationURL(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// A new intent only triggers the activation link; user and country extras are not
		// reapplied here.
		handleRegistrationURL(intent);
	}

	private void handleRegistrationURL(Intent intent)
	{
		Uri uriData = intent.getData();
		if (uriData != null)
		{
			String query = uriData.getQueryParameter(HTTP_QUERY_CODE);

			makeHttpPostAuthorisation(query);
		}
	}

	private void makeHttpPostAuthorisation(final String query)
	{
		// The HTTP request runs on its own thread to keep network work off the UI thread.
		new Thread()
		{

			@Override
			public void run()
			{
				String response = null;
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("ac", query));

				FastPostHttp http = new FastPostHttp();
				try
				{
					response = http.request(nameValuePairs, AUTHORISATION_LINK);
				}
				catch (Exception e)
				{
					Log.e("Error during activating account ", e);
				}
				// Also reached after an exception, with a null response, so the user still sees
				// the error toast.
				handleSearchResponse(response);

				Log.d("Response: \n" + response);
			}

		}.start();
	}
	
	private void handleSearchResponse(final String response)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Success only when the body is exactly the text "200"; any other body, including
				// an HTTP error page, shows the server error.
				if (!StringUtils.isNullOrEmpty(response) && response.equals(String.valueOf(CODE_OK)))
				{
					Toast.makeText(mContext, "OK", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(mContext, getResources().getString(R.string.regstate_server_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void setupLoginComponent()
	{
		modeText = (TextView) findViewById(R.id.registration_mode);
		mUsername = (DefocusableEditText) findViewById(R.id.registration_user_login);
		mPassword = (DefocusableEditText) findViewById(R.id.registration_vippie_pass_value);

		mLoginBtn = (LinearLayout) findViewById(R.id.registration_vippie_pass_button);
		mLoginBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideKeyboard();

				String user = mUsername.getText().toString();
				String pass = mPassword.getText().toString();

				// When the name is all digits after stripping, it is rewritten with the selected
				// country prefix before login.
				if (isPhoneNumberAsUserName())
				{
					user = PhoneNumberVippie.vippieParseStandard(user, getChosenCountryPrefix());
				}

				mRegistrationHandler.loginWithVippieIdFP(user, pass, getChosenCountryPrefix());
			}
		});

		mUsername.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				// When the field loses focus, the spinner moves to the country implied by the
				// number, if one is found.
				if (!hasFocus && isPhoneNumberAsUserName())
				{
					checkNumberCountry();
				}
			}
		});

		modeText.setText(String.format(mContext.getString(R.string.registration_have_id), mContext.getString(R.string.app_name)));
		mUsername.setHint(String.format(mContext.getString(R.string.registration_vippie_id_your), mContext.getString(R.string.app_name)));
	}

	private boolean isPhoneNumberAsUserName()
	{
		// Strips everything but letters and digits first, so "+48 600-100" becomes "48600100" and
		// counts as a phone number, while an empty field does not.
		return cleanString(getUsernameFromEt()).matches("\\d+");
	}

	private String cleanString(String searchText)
	{
		return searchText.replaceAll("[^a-zA-Z0-9]", "");
	}

	private void checkNumberCountry()
	{
		PhoneNumberUtil.Country country = checkNumberCountry(getUsernameFromEt());

		if (country != null)
		{
			mCountriesSpinner.setSelection(findCountryPosByIso(country.getIso()), true);
		}
	}

	private String getUsernameFromEt()
	{
		return mUsername.getText().toString();
	}

	private void setUserFromIntent(Intent intent)
	{
		String userId = intent.getStringExtra(USER_ID);
		String userPassword = intent.getStringExtra(USER_PASSWROD);

		// An explicit position from the caller wins; otherwise the default spinner setup runs.
		if (intent.hasExtra(COUNTRY_POSITION))
		{
			int position = intent.getIntExtra(COUNTRY_POSITION, 0);
			mCountriesSpinner.setSelection(position);
		}
		else
		{
			setupCountriesSpiner();
		}

		if (!StringUtils.isNullOrEmpty(userId))
		{
			mUsername.setText(userId);
		}

		if (!StringUtils.isNullOrEmpty(userPassword))
		{
			mPassword.setText(userPassword);
		}
	}

	private void setupRegistrationHandler()
	{
		IRegistrationStateProvider s = createStateProvider();
		mRegistrationHandler = new RegistrationHandler(this, s);
	}

	private IRegistrationStateProvider createStateProvider()
	{

		return new IRegistrationStateProvider()
		{

			@Override
			public void seServerInternalError()
			{
				
			}

			@Override
			public void onWaitingForActivation(String user, String password)
			{
			}

			@Override
			public void onWrongUserPass()
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast toast = Toast.makeText(mContext, getText(R.string.registration_wrong_user_pass), Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}

			@Override
			public void onUsedVippieId(String password)
			{

			}

			@Override
			public void onUnknownError()
			{
			}

			@Override
			public void onUsedEmail(String password)
			{

			}

			@Override
			public void onNotActivated()
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast toast = Toast.makeText(mContext, getText(R.string.registration_not_activated), Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}

			@Override
			public void onEnd()
			{
			}

			@Override
			public void onConnectionError()
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast toast = Toast.makeText(mContext, getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}

			@Override
			public void onBadlyDeactivatedAccount()
			{
			}

			@Override
			public void onAccount(final String login, final String password, final String countryCode, final String vippieId)
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Re-reads the current text field, so if the user edited it after pressing
						// login, the branch follows the new text.
						if (!isPhoneNumberAsUserName())
						{
							showExistingAccountDialog(login, password, countryCode, vippieId, "");
						}
						else
						{
							// For a phone-number login, the vippieId argument is left empty and
							// the number, normalised with the country code, is passed as the last
							// argument.
							showExistingAccountDialog(login, password, countryCode, "", PhoneNumberVippie.vippieParseStandard(vippieId, countryCode));
						}
					}
				});
			}

			@Override
			public void onWrongEmail(String password)
			{

			}

			@Override
			public void start()
			{
			}
		};
	}

	@Override
	protected String provideExistingAccountText()
	{
		return getString(R.string.registration_logged_in);
	}
}
