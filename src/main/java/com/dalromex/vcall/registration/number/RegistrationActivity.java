/*
 * Runs the phone-number registration screen: the user types a number, confirms it in a dialog, and
 * the number goes to the RegistrationHandler as step one over SMS or a callback; the activation
 * code then goes back as step two. The handler reports results through the
 * IRegistrationStateProvider built in createStateProvider, and most of those results are posted
 * through mHandler into the inner state handler. That state handler decides which views are shown
 * for each registration state, and it ignores every change while the activity is paused. A code
 * can also arrive without typing, either from the inbox in onResume or from a broadcast receiver
 * registered between onResume and onPause. Some states start a two-minute countdown, and when it
 * ends it moves the screen to the timeout state.
 */
package com.dalromex.vcall.registration.number;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.activation.ActivationCodeFromSms;
import com.dalromex.vcall.activation.ActivationCodeFromSmsBroadcastReceiver;
import com.dalromex.vcall.dialer.FeedbackActivity;
import com.dalromex.vcall.registration.BaseRegistrationActivity;
import com.dalromex.vcall.registration.DeviceId;
import com.dalromex.vcall.registration.PhoneNumberUtil;
import com.dalromex.vcall.registration.RegistrationUtils;
import com.dalromex.vcall.registration.id.LoginActivity;
import com.dalromex.vcall.sip.PhoneNumberVippie;
import com.dalromex.vcall.widget.DefocusableEditText;
import com.jalvatra.util.Log;

public class RegistrationActivity extends BaseRegistrationActivity {

	public static final String ACTION_LOGIN = "action_login";
	/**
	 * onCreate checks for this intent action. When it is present, isPhoneNumberAdd becomes true
	 * and is passed to both registerStepOne and registerStepTwo.
	 */
	public static final String ACTION_UPDATE_PHONE_NUMBER = "action_update_phone_number";

	/**
	 * fireSendSms passes the SMS flag, and registrationCall passes the callback flag below; both
	 * use the third argument of registerStepOne.
	 */
	public static final String REGISTRATION_CREATE_CODE_SMS = "-1"; // flag for sms channel
	public static final String REGISTRATION_CREATE_CODE_CALLBACK = "-2"; // flag for callback channel

	private static final String KAZAKHSTAN_CC = "7";

	private static final String dialogTextFormat = "%s +%s %s";

	/**
	 * isNumberProperLength checks both bounds inclusively, against the normalized number and not
	 * the raw text. A 4-digit result is rejected and a 15-digit one is accepted.
	 */
	public static final int NUMBER_MAX_LENGTH = 15;
	public static final int NUMBER_MIN_LENGTH = 5;

	private static final int REGISTRATION_TIMEOUT_TICK = 1000;
	/**
	 * 120 ticks of 1000 ms give 120000 ms, so the countdown in mCountdown runs for two minutes and
	 * refreshes once per second.
	 */
	private static final int REGISTRATION_TIMEOUT = 120 * REGISTRATION_TIMEOUT_TICK;

	/**
	 * This is built during field initialisation with the activity as its argument. It is only used
	 * by readActivationCodeFromInbox, to pick up a code that was already delivered.
	 */
	private ActivationCodeFromSms mActivationCodeFromSms = new ActivationCodeFromSms(this);

	private LinearLayout mCreateSend;
	private LinearLayout mActivateSend;
	private LinearLayout mBack;
	private TextView mCodeSent;
	private TextView mNeverGet;
	private TextView mCountdown;
	private TextView mTitle;

	private TableRow mLoginId;
	private TableRow mRegisterId;

	private TextView mLoginIdText;
	private TextView mRegisterIdText;

	private TableRow mCodeSection;
	private DefocusableEditText mNumber;
	private DefocusableEditText mCode;

	private LinearLayout mNavigation;

	private ActivationCodeFromSmsBroadcastReceiver mActivationSMSReceiver;
	private ActivationCodeReceiver mActivationCodeReceiver;

	private RegistrationHandler mRegistrationHandler;

	private RegistrationTimeoutCounter mCounter;

	private String mDeviceId;

	/**
	 * Every visibility change for the flow goes through this handler. It is opened in onCreate and
	 * onResume and closed in onPause, and while closed it drops every state change, including the
	 * stored state.
	 */
	private RegistrationActivityStateHandler mStatehandler = new RegistrationActivityStateHandler();

	/**
	 * onCallbackUsed sets this. From then on the never-get link opens the feedback dialog instead
	 * of offering a callback again.
	 */
	private boolean isCallbackUsed;
	private boolean isPhoneNumberAdd;

	/**
	 * The started activity then sets isPhoneNumberAdd in onCreate, and that flag goes into both
	 * registration steps.
	 */
	public static Intent addNumberUpdateAction(Intent intent) {
		return intent.setAction(ACTION_UPDATE_PHONE_NUMBER);
	}

	public RegistrationActivity() {
		super();
		isCallbackUsed = false;
		isPhoneNumberAdd = false;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.registration_activity_number;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keyboard stays hidden when the screen opens. When the keyboard does appear, the
		// window pans instead of resizing.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// The id must exist before setupRegistrationHandler, which passes it to open. sendNeverGot
		// also reports it later.
		mDeviceId = DeviceId.generateVippieRegistrationLikeUdidNew(mContext);
		Log.d("ANdorid version: " + Build.VERSION.RELEASE + ", Device model: " + Build.MANUFACTURER + " " + Build.MODEL + ", device Id is: " + mDeviceId);

		String action = getIntent().getAction();

		isPhoneNumberAdd = ACTION_UPDATE_PHONE_NUMBER.equals(action);

		// The handler is created before the views are found. setupActivityLayout must run before
		// setupPhoneNumber and setupListeners, because both touch the fields it assigns.
		setupRegistrationHandler();
		setupActivityLayout();
		setupPhoneNumber();

		setupListeners();

		// open must come first, because setRegistrationState ignores calls while closed. Reversing
		// these two lines would leave the initial START layout unapplied.
		mStatehandler.open();
		mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_START);

	}

	@Override
	protected void onResume() {
		super.onResume();
 		// The handler is reopened after onPause closed it, so that server callbacks posted from
 		// now on can change views again.
 		mStatehandler.open();
		setupVippieIdBtnVisibility();

		// The handler is asked about the full number, which is the prefix followed by the
		// normalized digits, e.g. "48" + "123456789". If an SMS already went to that number, the
		// code may already be in the inbox, so it is read before the live receivers are
		// registered.
		if (mRegistrationHandler.wasSmsSent(getChosenCountryPrefix() + getRawNumberNormalized()))
			readActivationCodeFromInbox();

		// A new receiver pair is registered on every resume, matching the unregister in onPause.
		registerActivationCodeReceiver();

		hideOnPhoneAdd();
	}

	private void hideOnPhoneAdd() {
		if (isPhoneNumberAdd) {
			hideVippieIdComponents();
		}
	}

	/**
	 * This hides the navigation row whatever the action is, so hideOnPhoneAdd later hides the same
	 * row again.
	 */
	private void setupVippieIdBtnVisibility() {
			hideVippieIdComponents();
	}

	private void hideVippieIdComponents() {
		mNavigation.setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The receivers are removed and the state handler is closed. Results that arrive while
		// paused can still show toasts but no longer switch the layout.
		unRegisterActivationCodeReceiver();
		mStatehandler.close();
 		mRegistrationHandler.close();
	}

	// ---------------------------------------------------------------------------------------------------------------------------------
	private void setupListeners() {
		setupCreateSendListener();
		setupActivateSendListener();
		setupNeverGetCodeListener();
		setupBackBtnListener();
	}

	private void setupBackBtnListener() {
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Going back to START re-enables the number field and the country spinner, and
				// hides the code section, so a new number can be sent.
				mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_START);
			}

		});
	}

	private void setupCreateSendListener() {
		mCreateSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
 				hideKeyboard();
				// Country detection runs first because it can rewrite both the field and the
				// spinner selection. The length check and the confirmation dialog read both of
				// them.
				checkInputCountry();
				mNumber.clearFocus();

				// On a wrong length only a toast is shown and nothing is sent to the server.
				if (isNumberProperLength()) {
					showSmsAskDialog();
				} else {
					showWrongLengthError();
				}
			}
		});
	}

	private void checkInputCountry() {
		// Detection looks at the typed text as it stands. A null result leaves both the spinner
		// and the field untouched.
		PhoneNumberUtil.Country country = checkNumberCountry(getNumberFromTextView());
		if (country != null) {
			mCurrentPosition = findCountryPosByIso(country.getIso());
			mCountriesSpinner.setSelection(mCurrentPosition, true);

			// The field is replaced using the detected country code, so the later normalization
			// works against the newly selected spinner prefix.
			mNumber.setText(PhoneNumberVippie.getRawNumber(getNumberFromTextView(), String.valueOf(country.getCountryCode())));
		}

	}

	protected void showWrongLengthError() {
		Toast tost = Toast.makeText(mContext, getString(R.string.registration_wrong_number_length), Toast.LENGTH_LONG);
		tost.show();
	}

	private boolean isNumberProperLength() {
		// The length is measured after normalization. For example, "0048 123-456-789" with 48
		// selected becomes "123456789", which has 9 digits and passes.
		String number = getRawNumberNormalized();
		return (number.length() >= NUMBER_MIN_LENGTH && number.length() <= NUMBER_MAX_LENGTH);
	}

	private void setupActivateSendListener() {
		mActivateSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				String code = mCode.getText().toString();
				// An invalid code only shows a toast, and the state stays the same.
				if (RegistrationUtils.isCodeValid(code)) {
					// The state changes before the request, and the CODE_BTN_PRESSED state
					// disables the activate button, so repeated taps cannot send another step two.
					// onAccountActivationError re-enables the button by returning to SENT.
					mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_CODE_BTN_PRESSED);
					mRegistrationHandler.registerStepTwo(getRawNumberNormalized(), getChosenCountryPrefix(), code, isPhoneNumberAdd);
				} else {
					Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.registration_invalid_verification_code), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
	}

	private void setupNeverGetCodeListener() {
		mNeverGet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The first taps offer a callback. Once the server has reported the callback as
				// used, the same link opens the feedback form.
				if (!isCallbackUsed) {
					showCallbackAskDialog();
				} else {
					showFeedbackSendDialog();
				}
			}
		});
	}

	// UI SETUP ----------------------------------------------------------------------------------------------------------------
	private void setupPhoneNumber() {
		// The number field is prefilled from the SIM. An empty string is used when no usable
		// number is available.
		String number = getPhoneNumberWithoutCc();
		mNumber.setText(number);
	}

	private String getPhoneNumberWithoutCc() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number can return null; in that case, or when the SIM country ISO is empty, the
		// method returns "".
		String number = tm.getLine1Number();
		String iso = tm.getSimCountryIso();
		String cc = findCountryCcByIso(iso);
		Log.e("Obtained phone number is: " + number);

		if (number != null && !"".equals(iso)) {
			number = number.replace("+", "");

			// Example: if the ISO maps to "48", then "+48123456789" becomes "48123456789" and then
			// "123456789". A number that does not start with the code keeps all of its digits.
			if (number.startsWith(cc))
				number = number.replaceFirst(cc, "");

			Log.d("RegistrationActivity setting number as: " + number);
		} else {
			number = "";
		}

		return number;
	}

	private void setupActivityLayout() {
		mTitle = (TextView) findViewById(R.id.registration_mode);
		mNumber = (DefocusableEditText) findViewById(R.id.registration_phone_number_value);
		mCode = (DefocusableEditText) findViewById(R.id.verification_code_value);
		mCreateSend = (LinearLayout) findViewById(R.id.registration_register_button);
		mActivateSend = (LinearLayout) findViewById(R.id.registration_send_code_button);
		mBack = (LinearLayout) findViewById(R.id.registration_back_button);
		mCodeSection = (TableRow) findViewById(R.id.verification_code_section);
		mCodeSent = (TextView) findViewById(R.id.registration_code_sent);
		mNeverGet = (TextView) findViewById(R.id.registration_never_get);
		mCountdown = (TextView) findViewById(R.id.registration_countdown);

		mLoginIdText = (TextView) findViewById(R.id.login_id_text);
		mLoginIdText.setText(String.format(mContext.getString(R.string.registration_have_id), mContext.getString(R.string.app_name)));
		mLoginId = (TableRow) findViewById(R.id.login_id);
		mLoginId.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startLoginByVippie();

			}

		});
		mRegisterIdText = (TextView) findViewById(R.id.register_id_text);
		mRegisterIdText.setText(String.format(mContext.getString(R.string.registration_sign_id), mContext.getString(R.string.app_name)));
		mRegisterId = (TableRow) findViewById(R.id.register_id);
		mRegisterId.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startRegisterByVippie();
			}
		});

		mNavigation = (LinearLayout) findViewById(R.id.navigation);
	}

	protected void startLoginByVippie() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	protected void startRegisterByVippie() {
		// The fully qualified name is needed because that activity has the same simple name as
		// this class.
		Intent intent = new Intent(this, com.dalromex.vcall.registration.id.RegistrationActivity.class);
		startActivity(intent);
	}

	// REGISTRATION --------------------------------------------------------------------------------------------------------------------------
	private void setupRegistrationHandler() {
		// The provider built below is how the handler talks back to this screen. Most of its
		// callbacks wrap their UI work in mHandler.post instead of touching views directly.
		IRegistrationStateProvider stateProvider = createStateProvider();
		mRegistrationHandler = new RegistrationHandler(this, stateProvider);
		mRegistrationHandler.open(mDeviceId);
	}

	private IRegistrationStateProvider createStateProvider() {
		return new IRegistrationStateProvider() {
			@Override
			public void onAccountAlreadyExists(final String login, final String password, final String countryCode, final String rawNumber) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						String displayname = prepareDisplayName(countryCode, rawNumber);
						showExistingAccountDialog(login, password, countryCode, "", displayname);
					}
				});
			}

			@Override
			public void onBadlyDeactivatedAccount() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast tost = Toast.makeText(mContext, "Badly deactivated account error", Toast.LENGTH_LONG);
						tost.show();
					}

				});
			}

			@Override
			public void onApiErrorSmsSentError() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast tost = Toast.makeText(mContext, R.string.registration_try_in_hour, Toast.LENGTH_LONG);
						tost.show();
					}

				});
			}

			@Override
			public void onWrongNumberSmsSentError() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast tost = Toast.makeText(mContext, R.string.registration_wrong_number, Toast.LENGTH_LONG);
						tost.show();
					}

				});
			}

			@Override
			public void onBlacklistedNumberSmsSentError() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// A blacklisted number cannot get an SMS, so the user is offered the
						// callback channel instead.
						showCallbackAskDialog();
					}

				});

			}

			@Override
			public void onConnectionError() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG);
						toast.show();
					}

				});
			}

			// The four callbacks from here to onUnknownError leave the screen unchanged.
			@Override
			public void seServerInternalError() {

			}

			@Override
			public void onRegistrationStepOneResponse() {

			}

			@Override
			public void onRedistrationStepTwoResponse() {

			}

			@Override
			public void onUnknownError() {

			}

			@Override
			public void onTooManySmsRequests() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, getText(R.string.registration_too_many_sms_request_from_the_same_device), Toast.LENGTH_LONG);
						toast.show();
						// After the toast, a callback is offered as the alternative to another
						// SMS.
						showCallbackAskDialog();
					}

				});

			}

			@Override
			public void onWrongAuthorizationCode() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, getText(R.string.registration_wrong_authorisation_code), Toast.LENGTH_LONG);
						toast.show();
					}

				});

			}

			@Override
			public void onTooManyAuthorizationAttempts() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, getText(R.string.registration_too_many_authorisation_attempts), Toast.LENGTH_LONG);
						toast.show();
					}

				});

			}

			@Override
			public void onSmsState(final Boolean sent) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// If the SMS was sent, the code entry layout appears. If it was not, the
						// callback dialog is offered instead of letting the user retry the SMS.
						if (sent) {
							mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
						} else {
							showCallbackAskDialog();
						}

					}
				});

			}

			@Override
			public void onSmsPending() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// A pending SMS is treated like a sent one, so the user can type the code
						// as soon as it arrives.
						mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
					}
				});

			}

			@Override
			public void onAccountActivated(final String login, final String password, final String countryCode, final String rawNumber) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						String displayname = prepareDisplayName(countryCode, rawNumber);
						showAccountActivated(login, password, countryCode, "", displayname);
					}
				});
			}

			@Override
			public void onCallbackUsed() {
				// This sets the flag that the never-get listener reads, and it opens the feedback
				// dialog right away.
				isCallbackUsed = true;
				showFeedbackSendDialog();

			}

			@Override
			public void onFeedbackSent(final boolean successfull) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast toast;
						if (successfull) {
							toast = Toast.makeText(mContext, getText(R.string.registration_we_will_get), Toast.LENGTH_LONG);
						} else {
							toast = Toast.makeText(mContext, getText(R.string.registration_we_will_get_error), Toast.LENGTH_LONG);
						}
						toast.show();
					}

				});

			}

			@Override
			public void onCallbackStarted() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, getText(R.string.registration_callback_started), Toast.LENGTH_LONG);
						toast.show();
						// The PENDING state shows the countdown and starts the two-minute timer
						// through fireCountdown.
						mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_PENDING);
					}

				});

			}

			@Override
			public void onAccountActivationError() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// An activation error returns the screen to SENT, which enables the
						// activate button again after CODE_BTN_PRESSED disabled it.
						mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
					}

				});

			}

			@Override
			public void onAlreadyExistNumberError() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, getText(R.string.registration_already_exist_number), Toast.LENGTH_LONG);
						toast.show();
					}

				});

			}

			@Override
			public void onAlreadyAssignedNumberError() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, getText(R.string.registration_already_assigned_number), Toast.LENGTH_LONG);
						toast.show();
					}

				});

			}

		};
	}

	// PHONE NUMBER ---------------------------------------------------------------------------------------------
	private String getNumberFromTextView() {
		return mNumber.getText().toString();
	}

	protected final String getRawNumberNormalized() {
		String cc = getChosenCountryPrefix();
		String rawNumber = getNumberFromTextView();
		// Example: with 48 selected, "+48 123 456 789" gives "48123456789", and the leading 48 is
		// removed to give "123456789". With 7 selected, "0701234567" gives "7701234567", which is
		// kept whole. The prefix check is purely textual, so a local number that starts with the
		// selected code's digits loses those digits too.
		String number = prepareNumberForRegistration(rawNumber);

		// the country code is kept for Kazakhstan numbers
		if (number.startsWith(cc) && !cc.equals(KAZAKHSTAN_CC))
			number = number.replaceFirst(cc, "");

		return number;
	}

	/**
	 * Strips all non-digit characters and the leading 00/011 international prefix.
	 * A single leading 0 is replaced with the chosen country prefix.
	 * 
	 * @param number phone number as entered
	 * @return number in format 123456789
	 */
	public String prepareNumberForRegistration(String number) {
		String num = number;
		// Once the non-digits are removed, the branches below only look at leading zeros and ones.
		// Empty input matches no branch and returns "".
		num = num.replaceAll("\\D", "");
		if (num.startsWith("+")) {
			num = num.substring(1);
		} else if (num.startsWith("00")) {
			num = num.substring(2);
		} else if (num.startsWith("011")) {
			num = num.substring(3);
		} else if (num.startsWith("0")) {
			// Example: with 44 selected, "020 7946" becomes "0207946" and then "44207946".
			// getRawNumberNormalized then removes the 44 again.
			num = getChosenCountryPrefix() + num.substring(1);
		}
		return num;
	}

	// DIALOGS --------------------------------------------------------------------------------------------------------
	protected void showSmsAskDialog() {
		// The dialog is skipped when the activity is finishing, because a window attached to a
		// finishing activity may fail to show. The same guard is used in the other two dialogs.
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setTitle(R.string.app_name)
					.setMessage(prepareSmsAskText())
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
							// Only the OK button sends the request; "No" just closes the dialog
							// and leaves the state as START.
							fireSendSms();
						}
					})
					.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public String prepareSmsAskText() {
		String rawNumber = getRawNumberNormalized();
		String cPrefix = getChosenCountryPrefix();
		// The message has the form "<sms text> +48123456789 <question>", with the prefix and the
		// normalized number joined behind the plus sign.
		return String.format(dialogTextFormat, getText(R.string.registration_we_will_send_you_an_sms), cPrefix + rawNumber, getText(R.string.registration_is_this_number_correct));
	}

	protected final void fireSendSms() {
		// The result comes back through onSmsState, onSmsPending or one of the error callbacks in
		// the provider.
		mRegistrationHandler.registerStepOne(getRawNumberNormalized(), getChosenCountryPrefix(), REGISTRATION_CREATE_CODE_SMS, isPhoneNumberAdd);
	}

	protected void showCallbackAskDialog() {
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setTitle(R.string.app_name)
					.setMessage(getText(R.string.registration_we_will_call_you))
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							// The number is read again from the field and the spinner at the
							// moment OK is tapped.
							registrationCall();
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

	protected final void registrationCall() {
		// A successful callback request is reported through onCallbackStarted, which moves the
		// screen to PENDING and starts the countdown.
		mRegistrationHandler.registerStepOne(getRawNumberNormalized(), getChosenCountryPrefix(), REGISTRATION_CREATE_CODE_CALLBACK, isPhoneNumberAdd);
	}

	private void showFeedbackSendDialog() {
		if (!isFinishing()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The input view comes from a FeedbackActivity helper, and its text is read only when
			// OK is pressed.
			final EditText input = FeedbackActivity.getEditTextWithEmail(this);

			builder
					.setTitle(R.string.app_name)
					.setView(input)
					.setMessage(getText(R.string.registration_feedback_sending))
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							String email = input.getText().toString();
							// The typed email is passed on as it is, even if it is empty.
							// onFeedbackSent reports the outcome as one of two toasts.
							sendNeverGot(email);
							dialog.dismiss();
						}

					})
					.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void sendNeverGot(String email) {
		String rawNumber = getRawNumberNormalized();
		String cPrefix = getChosenCountryPrefix();
		String udid = mDeviceId;
		// The report carries the full number (prefix plus normalized digits), the device id from
		// onCreate and the email.
		mRegistrationHandler.doNeverGot(cPrefix + rawNumber, udid, email);

	}

	private void readActivationCodeFromInbox() {
		String code = mActivationCodeFromSms.readActivationCodeFromInbox();
		// A null result means no code was found, so the field and the state stay unchanged.
		if (code != null) {
			mCode.setText(code);
			Toast toast = Toast.makeText(RegistrationActivity.this, getResources().getText(R.string.account_activation_sms_obtained), Toast.LENGTH_SHORT);
			toast.show();
		}

	}

	private void registerActivationCodeReceiver() {
		try {
			IntentFilter filter = new IntentFilter(ActivationCodeFromSmsBroadcastReceiver.ACTIVATION_CODE_ACTION);
			mActivationCodeReceiver = new ActivationCodeReceiver();
			// The code receiver goes through a VippieApplication helper named for non-exported
			// receivers. The SMS receiver listens for the system SMS_RECEIVED broadcast through
			// plain registerReceiver.
			VippieApplication.registerNotExportedReceiver(this, mActivationCodeReceiver, filter);
			mActivationSMSReceiver = new ActivationCodeFromSmsBroadcastReceiver();
			IntentFilter SMSfilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			registerReceiver(mActivationSMSReceiver, SMSfilter);
		} catch (Exception e) {
			Log.w("HFProxyActivationCodeInputActivity: Error registering ActivationCode request receiver");
		}
	}

	private void unRegisterActivationCodeReceiver() {
		try {
			// Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
			// not registered, and the catch below absorbs that.
			this.unregisterReceiver(mActivationCodeReceiver);
			this.unregisterReceiver(mActivationSMSReceiver);
			mActivationSMSReceiver = null;
			mActivationCodeReceiver = null;
		} catch (Exception e) {
			Log.w("HFProxyActivationCodeInputActivity: Error unregistering ActivationCode request receiver");
		}
	}

	// COUNTER ---------------------------------------------------------------------------------------------------------------------
	protected void fireCountdown() {
		// The previous timer is cancelled so that only one timer writes into mCountdown and only
		// one onFinish changes the state.
		if (mCounter != null)
			mCounter.cancel();
		mCounter = new RegistrationTimeoutCounter(REGISTRATION_TIMEOUT, REGISTRATION_TIMEOUT_TICK);
		mCounter.start();
	}

	protected void finishCounter() {
		// end() does more than cancel: it also moves the state to SENT_TIMEOUT. Because mCounter
		// is never cleared, once any timer exists every call here re-enters setRegistrationState.
		if (mCounter != null) {
			try {
				mCounter.end();
			} catch (Exception e) {
				Log.w("RegistrationActivityStepTwo error finish counter: " + e);
			}
		}
	}

	/**
	 * This is an inner class so that it can write mCode and call finishCounter on the enclosing
	 * activity.
	 */
	class ActivationCodeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String activationCode = intent.getStringExtra(ActivationCodeFromSmsBroadcastReceiver.ACTIVATION_CODE);
			// Broadcasts whose code extra is missing or empty are ignored.
			if (activationCode != null && !"".equals(activationCode)) {
				mCode.setText(activationCode);
				// Through end(), this stops the timer and switches to SENT_TIMEOUT, where the code
				// section is visible and the activate button is enabled.
				finishCounter();
				Toast toast = Toast.makeText(RegistrationActivity.this, getResources().getText(R.string.account_activation_sms_received), Toast.LENGTH_SHORT);
				toast.show();
			}

		}
	}

	private class RegistrationTimeoutCounter extends CountDownTimer {

		public RegistrationTimeoutCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates the milliseconds, so 65432 ms becomes 65 s and is shown
			// as "01:05".
			mCountdown.setText(convertToTime((int) (millisUntilFinished / 1000)));
		}

		/**
		 * This is called by finishCounter and not by the framework. It cancels the timer and then
		 * applies the same state that onFinish would.
		 */
		public void end() {
			this.cancel();
			mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT_TIMEOUT);
		}

		@Override
		public void onFinish() {
			mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT_TIMEOUT);
		}

		/**
		 * Examples: 7 gives "00:07", 45 gives "00:45", 125 gives "02:05" and 120 gives "02:00".
		 * The longest timer here is 120000 ms, so the minutes never go past two digits.
		 */
		private String convertToTime(int time) {
			String newTime;
			if (time < 60) {
				newTime = time < 10 ? "00:0" + time : "00:" + time;
			} else {
				Integer mins = (time / 60);
				if (mins < 10) {
					newTime = "0" + mins + ":";
				} else {
					newTime = mins + ":";
				}

				Integer sec = time % 60;
				if (sec < 10) {
					newTime += ("0" + sec);
				} else {
					newTime += sec;
				}
			}
			return newTime;
		}
	}

	// UI state machine
	private class RegistrationActivityStateHandler {
		/**
		 * The values 4, 5 and 6 have no case in setRegistrationState, so they reach the default
		 * branch. That branch changes no views but still records the value as the current state.
		 */
		public static final int REGISTRATION_STATE_START = 1;
		public static final int REGISTRATION_STATE_SENT = 2;
		public static final int REGISTRATION_STATE_SENT_TIMEOUT = 3;
		public static final int REGISTRATION_EVENT_SHOW_NEVER_GET = 4;
		public static final int REGISTRATION_EVENT_KEYBOARD_VISIBLE = 5;
		public static final int REGISTRATION_EVENT_KEYBOARD_INVISIBLE = 6;
		public static final int REGISTRATION_STATE_PENDING = 7;
		public static final int REGISTRATION_STATE_PROBLEM = 8;
		public static final int REGISTRATION_STATE_CODE_BTN_PRESSED = 9;


		/**
		 * The handler starts closed, so state calls before open() have no effect.
		 */
		private boolean mWorking = false;
		private int mRegistrationState = REGISTRATION_STATE_START;

		public RegistrationActivityStateHandler() {
			super();
		}

		public void open() {
			this.mWorking = true;
		}

		public void close() {
			this.mWorking = false;
		}

		/**
		 * @return the mRegistrationState
		 */
		public int getRegistrationState() {
			return mRegistrationState;
		}

		/**
		 * @param state
		 *            the mRegistrationState to set
		 */
		public void setRegistrationState(int state) {
			// When the handler is closed, the whole call is ignored, including the assignment of
			// mRegistrationState at the end.
			if (mWorking) {
				switch (state) {
				case REGISTRATION_STATE_START:
					setNumberSectionEnabled(true);
					mCreateSend.setVisibility(View.VISIBLE);
					mCodeSection.setVisibility(View.GONE);
					mActivateSend.setVisibility(View.GONE);
					mCodeSent.setVisibility(View.GONE);
					mCountdown.setVisibility(View.GONE);
					mNeverGet.setVisibility(View.GONE);
					if (!isPhoneNumberAdd) {
					}
 					mNavigation.setVisibility(View.GONE);
					
					break;
				case REGISTRATION_STATE_SENT:
					// If a timer exists, finishCounter first applies SENT_TIMEOUT through a nested
					// call. The SENT branch then runs and overwrites those views and the stored
					// state.
					finishCounter();
					setNumberSectionEnabled(false);
					mCodeSection.setVisibility(View.VISIBLE);
					mActivateSend.setVisibility(View.VISIBLE);
					mActivateSend.setEnabled(true);
					mCodeSent.setVisibility(View.VISIBLE);
					mCountdown.setVisibility(View.GONE);
					mCreateSend.setVisibility(View.GONE);
					mNeverGet.setVisibility(View.VISIBLE);

					mNavigation.setVisibility(View.GONE);
					break;
				case REGISTRATION_STATE_SENT_TIMEOUT:
					setNumberSectionEnabled(false);
					mCodeSection.setVisibility(View.VISIBLE);
					mActivateSend.setVisibility(View.VISIBLE);
					mActivateSend.setEnabled(true);
					mCodeSent.setVisibility(View.GONE);
					mCountdown.setVisibility(View.GONE);
					mCreateSend.setVisibility(View.GONE);
					mNeverGet.setVisibility(View.VISIBLE);

					mNavigation.setVisibility(View.GONE);
					break;
				case REGISTRATION_STATE_PENDING:
					setNumberSectionEnabled(false);
					mCodeSection.setVisibility(View.VISIBLE);
					mActivateSend.setVisibility(View.VISIBLE);
					mActivateSend.setEnabled(true);
					mCodeSent.setVisibility(View.GONE);
					mCountdown.setVisibility(View.VISIBLE);
					mCreateSend.setVisibility(View.GONE);
					mNeverGet.setVisibility(View.GONE);

					mNavigation.setVisibility(View.GONE);
					// The countdown starts after the views are set. When it finishes two minutes
					// later, onFinish moves the screen to SENT_TIMEOUT, which shows the never-get
					// link again.
					fireCountdown();
					break;
				case REGISTRATION_STATE_PROBLEM:
					finishCounter();
					setNumberSectionEnabled(true);
					mCreateSend.setVisibility(View.VISIBLE);
					mCodeSection.setVisibility(View.GONE);
					mActivateSend.setVisibility(View.GONE);
					mCodeSent.setVisibility(View.GONE);
					mCountdown.setVisibility(View.GONE);
					mNeverGet.setVisibility(View.GONE);
					mNavigation.setVisibility(View.GONE);
					break;
				case REGISTRATION_STATE_CODE_BTN_PRESSED:
					finishCounter();
					setNumberSectionEnabled(false);
					mCodeSection.setVisibility(View.VISIBLE);
					mActivateSend.setVisibility(View.VISIBLE);
					mActivateSend.setEnabled(false);
					mCodeSent.setVisibility(View.GONE);
					mCountdown.setVisibility(View.GONE);
					mCreateSend.setVisibility(View.GONE);
					mNeverGet.setVisibility(View.VISIBLE);

					mNavigation.setVisibility(View.GONE);
					break;
				default:
					break;
				}
				// The state is stored only after the branch has run, so a nested SENT_TIMEOUT from
				// finishCounter is replaced by the state requested here.
				mRegistrationState = state;
			}

		}

		/**
		 * When enabled, the screen is in number-entry mode: the back button is hidden and the
		 * normal color is used. When disabled, the title asks for the code, the back button
		 * appears and the number is greyed out.
		 */
		private void setNumberSectionEnabled(boolean enabled) {
			mNumber.setEnabled(enabled);
			if (enabled) {
				mCountriesSpinner.setEnabled(enabled);
				mTitle.setText(mContext.getString(R.string.registration_use_number));
				mBack.setVisibility(View.GONE);

				mNumber.setTextColor(mContext.getResources().getColor(R.color.registration_number));
			} else {
				mCountriesSpinner.setEnabled(enabled);
				mTitle.setText(mContext.getString(R.string.registration_enter_activation_code));
				mBack.setVisibility(View.VISIBLE);

				mNumber.setTextColor(mContext.getResources().getColor(R.color.registration_number_disabled));
			}

		}

		public void showErrorMessagePopup(String text) {

		}

	}

	@Override
	public void onBackPressed() {
		// Back resets to START only from PROBLEM or SENT_TIMEOUT. In every other state it sends
		// the user to the home screen.
		if (shouldResetToStart()) {
			mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_START);
		} else {
			// The home intent leaves this activity alive in its task rather than finishing it, so
			// returning resumes the same registration state.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	private boolean shouldResetToStart() {
		return mStatehandler.getRegistrationState() == RegistrationActivityStateHandler.REGISTRATION_STATE_PROBLEM
				|| mStatehandler.getRegistrationState() == RegistrationActivityStateHandler.REGISTRATION_STATE_SENT_TIMEOUT;
	}
}
