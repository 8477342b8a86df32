/*
 * Registers a phone number with a web service in two network steps: step one posts the number so
 * the server sends an SMS code or starts a callback, and step two posts that code with a locally
 * generated password to activate the account. Step-one status codes are saved per number in shared
 * preferences under country code plus number, so a repeated step one can resume instead of asking
 * again. After an SMS is reported sent, a Handler schedules repeated delivery checks with growing
 * delays. Each outcome goes to an IRegistrationStateProvider; open must run before registering,
 * and close cancels pending checks.
 */
package com.dalromex.vcall.registration.number;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.http.FastPostHttp;
import com.dalromex.vcall.http.FastPostHttpUserAuth;
import com.dalromex.vcall.registration.RegistrationUtils;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationHandler {

	/**
	 * Both steps post to the create link for a new account, or to the update-phone link with a
	 * user-authenticated poster when isUpdatePhone is set.
	 */
	private static final String WS_CREATE_LINK = "https://api.example/register.ashx";
	private static final String WS_UPDATE_PHONE_LINK = "https://api.example/spn.ashx";
	private static final String WS_DELIVERY_STATUS = "https://api.example/ds.ashx";
	private static final String WS_NEVER_GOT_LINK = "https://api.example/nc.ashx";

	/**
	 * Keys of the JSON object that step one returns for a number that already has an account; any
	 * step-one reply longer than three characters is parsed as this object.
	 */
	private static final String JSON_RESPONSE_LOGIN = "l";
	private static final String JSON_RESPONSE_PASSWORD = "p";

	/**
	 * Server status codes. The ones step one saves are stored as decimal strings, so a saved state
	 * is read back by integer parsing and matched against these values.
	 */
	private static final int REGISTRATION_NUMBER_STATE_TOO_MANY_AUTHORISATIONS = 412;
	private static final int REGISTRATION_NUMBER_STATE_SERVER_ERROR = 414;
	private static final int REGISTRATION_NUMBER_STATE_SENT = 201;
	private static final int REGISTRATION_NUMBER_STATE_CALLBACK = 202;
	private static final int REGISTRATION_NUMBER_STATE_ACTIVE = 1100;
	private static final int REGISTRATION_NUMBER_STATE_TOO_MANY_SMS = 403;
	private static final int REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER = 422;
	private static final int REGISTRATION_NUMBER_STATE_WRONG_NUMBER = 421;
	private static final int REGISTRATION_NUMBER_STATE_WRONG_AUTHORISATION_CODE = 405;
	/**
	 * Default that getNumberState returns when nothing is saved for a number; registerStepOne
	 * compares it as a string before any parsing.
	 */
	private static final String REGISTRATION_NUMBER_STATE_NONE = "-1";

	/**
	 * Two-minute cap on the summed poll delays; no further check is scheduled once
	 * mHandlerAliveTime exceeds it.
	 */
	private static final int SMS_STATE_CHECKER_ALIVE_TIME = 1000 * 60 * 2;

	private static final String REGISTRATION_SHARED_PREFERENCES = "registration_prefs_vippie";

	private static final String REGISTRATION_CURRENT_NUMBER = "registration_current_number";

	private static final int REGISTRATION_HANDLER_MSG_CHECK_SMS = 1;

	/**
	 * Codes from either step for a number that is already taken; each step maps them to its own
	 * provider callback.
	 */
	private static final int UPDATE_PHONE_NUMBER_ALREADY_EXIST = 436;

	private static final int UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED = 441;

	/**
	 * Delay of the last scheduled delivery check in milliseconds; getProperSmsDelay steps it from
	 * 1000 to 2000, 5000 and then 10000.
	 */
	private int mHandlerLastDelay = 1000;
	/**
	 * Sum of the delays scheduled since the last reset, compared against
	 * SMS_STATE_CHECKER_ALIVE_TIME.
	 */
	private int mHandlerAliveTime = 0;

	private SharedPreferences mPreferences;

	/**
	 * One editor serves every write; saveSmsState commits after each put, and close commits again.
	 */
	private SharedPreferences.Editor mEditor;

	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that constructs
	 * this object, and that thread must have one; delivery checks start on that thread, while
	 * worker threads only post messages to it.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REGISTRATION_HANDLER_MSG_CHECK_SMS:
				// The message object is the callback built by prepareSmsCheckerProvider; a fresh
				// checker is made for each poll and given the device id that open set.
				IRegistrationSmsStateChecker iChecker = (IRegistrationSmsStateChecker) msg.obj;
				RegistrationSmsStateChecker checker = new RegistrationSmsStateChecker(
						iChecker);
				checker.check(mDeviceId);
				break;

			default:
				break;
			}
		}
	};

	private IRegistrationStateProvider stateProvider;

	private Context mContext;

	/**
	 * Number and codes from the latest registerStepOne call, copied into each delivery-check
	 * callback when it is scheduled.
	 */
	private String mRawNumber;

	private String mCountryCode;

	private String mCode;

	/**
	 * The check is inclusive: a total of exactly 120000 ms still allows one more poll.
	 */
	private boolean isSmsCheckHandlerStillAlive() {
		if (mHandlerAliveTime <= SMS_STATE_CHECKER_ALIVE_TIME) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Drops any queued delivery check and restarts both counters, so a new registration or a close
	 * leaves no earlier poll pending.
	 */
	private synchronized void resetHandler() {
		mHandler.removeMessages(REGISTRATION_HANDLER_MSG_CHECK_SMS);
		mHandlerAliveTime = 0;
		mHandlerLastDelay = 1000;
	}

	private synchronized void resetSmsDelay() {
		mHandlerLastDelay = 1000;
	}

	/**
	 * Returns the next delay and advances the step. Traced from a reset, it returns 2000, 5000 and
	 * 10000, and after that the default branch keeps returning 10000 without changing the field.
	 * With the alive check, the totals run 2000, 7000, 17000 and so on up to 127000, so at most
	 * fourteen checks are scheduled before the sum passes the cap.
	 */
	private int getProperSmsDelay() {
		switch (mHandlerLastDelay) {
		case 1000:
			mHandlerLastDelay = 2000;
			break;
		case 2000:
			mHandlerLastDelay = 5000;
			break;
		case 5000:
			mHandlerLastDelay = 10000;
			break;
		default:
			return 10000;
		}
		return mHandlerLastDelay;
	}

	/**
	 * Must be called before any registration or close; it sets the preferences, the editor and the
	 * device id that later requests and checks use, and close without it meets a null editor.
	 */
	public void open(String deviceId) {
		mPreferences = mContext.getSharedPreferences(
				REGISTRATION_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		mEditor = mPreferences.edit();
		mDeviceId = deviceId;
	}

	/**
	 * Commits pending writes and cancels any scheduled delivery check.
	 */
	public void close() {
		mEditor.commit();
		resetHandler();
	}

	/**
	 * Wipes every saved number state in this preferences file and returns whether the commit
	 * succeeded.
	 */
	public Boolean clearSavedStates() {
		mEditor.clear();
		return mEditor.commit();
	}

	private String getNumberState(String number) {
		return mPreferences.getString(number, REGISTRATION_NUMBER_STATE_NONE);
	}

	/**
	 * True only when the saved state for the full number, country code plus number, is the sent
	 * code 201; a number with no entry parses the default "-1" and gives false.
	 */
	public boolean wasSmsSent(String number) {
		int state = Integer.parseInt(getNumberState(number));
		if (REGISTRATION_NUMBER_STATE_SENT == state) {
			return true;
		}
		return false;
	}

	private String mDeviceId;

	/**
	 * Without a provider argument, every outcome goes to a no-op provider and is dropped.
	 */
	public RegistrationHandler(Context context) {
		mContext = context;
		stateProvider = getEmptyStateProvider();
	}

	public RegistrationHandler(Context context,
			IRegistrationStateProvider provider) {
		mContext = context;
		stateProvider = provider;
	}

	/**
	 * Resets polling, then decides from the saved state whether to post a new step-one request.
	 * With no saved state it always posts. With code "-2", a saved callback state (202) reports
	 * onCallbackUsed and a saved wrong number (421) does nothing, while any other state posts
	 * again. For other codes handleSavedNumberState decides.
	 */
	public void registerStepOne(String rawNumber, String countryCode,
			String code, boolean isUpdatePhone) {
		// prepare vars
		mRawNumber = rawNumber;
		mCountryCode = countryCode;
		mCode = code;

		resetHandler();

		// The preference key is the country code followed by the raw number, the same string that
		// is sent as "pn".
		String savedState = getNumberState(countryCode + rawNumber);
		Boolean normalRegister = false;

		if (REGISTRATION_NUMBER_STATE_NONE.equals(savedState)) {
			normalRegister = true;
			resetSmsDelay();
		} else {
			if (code.equals("-2")) {
				// means - callback is used;
				normalRegister = hadleCallbackRequest(savedState);
			} else {
				normalRegister = handleSavedNumberState(savedState);
			}
		}

		if (normalRegister) {
			sendRegisterStepOneRequest(rawNumber, countryCode, code,
					isUpdatePhone);
		}
	}

	/**
	 * An unparsable state leaves stateCode at 0 and falls to the default, so a new callback
	 * request is posted.
	 */
	private Boolean hadleCallbackRequest(String state) {
		int stateCode = 0;
		try {
			stateCode = Integer.valueOf(state);
		} catch (Exception e) {
			Log.e("RegistrationHandler: error parsing saved state (int convertison error): "
					+ state);
		}
		switch (stateCode) {
		case REGISTRATION_NUMBER_STATE_CALLBACK:
			stateProvider.onCallbackUsed();
			return false;
		case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
			return false;
		default:
			Log.e("RegistrationHandler: starting callback, last state was: " + state);
			return true;
		}
	}

	/**
	 * Returns true when a new request should be posted. Saved 414, 421 and 422 report an error and
	 * stop; saved 201 reports pending and restarts polling instead of sending another SMS; any
	 * other code, such as 403, 1100 or 202, or an unparsable value read as 0, posts again.
	 */
	private boolean handleSavedNumberState(String state) {
		int code = 0;
		try {
			code = Integer.parseInt(state);
			Log.d("RegistrationActivity: on saved state " + code);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (code) {
		case REGISTRATION_NUMBER_STATE_SERVER_ERROR:
			showTryAgainDialog();
			return false;
		case REGISTRATION_NUMBER_STATE_SENT:
			stateProvider.onSmsPending();
			return handleCheckSmsState();
		case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
			showWrongNumberDialog();
			return false;
		case REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER:
			showCallbackLanguageDialog();
			return false;
		}
		return true;
	}

	/**
	 * Schedules one more delivery check while the time budget lasts, and always returns false, so
	 * handleSavedNumberState posts no new request on this path. Once the budget is spent nothing
	 * is scheduled and the provider gets no further call from here.
	 */
	private synchronized boolean handleCheckSmsState() {
		if (isSmsCheckHandlerStillAlive()) {
			// The current fields are copied so that the scheduled check keeps the number it was
			// started for.
			final String countryCode = mCountryCode;
			final String rawNumber = mRawNumber;
			final String code = mCode;

			IRegistrationSmsStateChecker provider = prepareSmsCheckerProvider(
					countryCode, rawNumber, code);
			int delay = getProperSmsDelay();
			checkSmsState(provider, delay);
		}
		return false;
	}

	private IRegistrationSmsStateChecker prepareSmsCheckerProvider(
			 final String countryCode,
			 final String rawNumber,  final String code) {
		IRegistrationSmsStateChecker provider = new IRegistrationSmsStateChecker() {

			@Override
			public void onSmsState(String udid, RegistrationSmsStateChecker.RegistrationSmsState state) {
				doHandleSmsState(udid, state, countryCode, rawNumber, code);
			}
		};
		return provider;
	}

	/**
	 * Maps the checker's state code: 0 reports sent; 9, 11 and 15 report a wrong number; 4 and 6
	 * report not sent; any other code schedules another check, so unlisted states keep polling
	 * until the time budget runs out.
	 */
	private void doHandleSmsState(String udid, RegistrationSmsStateChecker.RegistrationSmsState state,
			String countryCode, String rawNumber, String code) {
		Log.e("Registration test: " + udid + " " + state.toString());
		switch (state.code) {
		case 0:
			stateProvider.onSmsState(true);
			break;
		case 15:
		case 11:
		case 9:
			showWrongNumberDialog();
			break;
		case 4:
		case 6:
			stateProvider.onSmsState(false);
			break;
		default:
			handleCheckSmsState();
		}
	}

	private void showTooManySmsDialog() {
		stateProvider.onTooManySmsRequests();
	}

	private void showCallbackLanguageDialog() {
		stateProvider.onBlacklistedNumberSmsSentError();
	}

	private void showCallbackStarted() {
		stateProvider.onCallbackStarted();
	}

	private void showTryAgainDialog() {
		stateProvider.onApiErrorSmsSentError();
	}

	private void showWrongNumberDialog() {
		stateProvider.onWrongNumberSmsSentError();
	}

	/**
	 * The delay is added to the total when it is scheduled, not when the check runs, so the budget
	 * counts requested delays rather than elapsed time.
	 */
	private void checkSmsState(IRegistrationSmsStateChecker provider, int delay) {
		Message msg = mHandler.obtainMessage(REGISTRATION_HANDLER_MSG_CHECK_SMS,
				provider);
		mHandlerAliveTime += delay;
		mHandler.sendMessageDelayed(msg, delay);
	}

	private void sendRegisterStepOneRequest(final String rawNumber,
			final String countryCode, final String code,
			final boolean isUpdatePhone) { // first request
		// The request runs on a new thread, so every provider callback on this path arrives on
		// that worker thread, not on the caller's.
		new Thread() {
			@Override
			public void run() {

				List<NameValuePair> nameValuePairs = createRegistrationStepOneParameters(
						rawNumber, countryCode, mDeviceId, code);

				Log.d("RegistrationHandler: step 1" + nameValuePairs.toString());

				FastPostHttp httpPoster;
				String link;
				if (isUpdatePhone) {
					httpPoster = new FastPostHttpUserAuth();
					link = WS_UPDATE_PHONE_LINK;
				} else {
					httpPoster = new FastPostHttp();
					link = WS_CREATE_LINK;
				}
				String response;
				try {
					response = httpPoster.request(nameValuePairs, link);
					// An empty reply becomes "001", which parses to 1 and is reported as a
					// connection error, the same as a thrown exception.
					if (StringUtils.isNullOrEmpty(response)) {
						response = "001";
					}
				} catch (Exception e) {
					Log.e("Error sending registration set one request ", e);

					// send error
					response = handleResponseAsError();
				}
				// let's see if response is longer than 3 chars;
				if (response.length() > 3) {
					// Replies of up to three characters, such as "201", are status codes; anything
					// longer is read as account JSON.
					handleCreateResponseAsJson(response, countryCode,
							rawNumber);
				} else {
					handleCreateResponseAsCode(response, countryCode + rawNumber);
				}

			};
		}.start();
	}

	/**
	 * "pn" joins the country code and the raw number; for example, cc "44" and number "7000" give
	 * "447000", the same string used as the saved-state key.
	 */
	private List<NameValuePair> createRegistrationStepOneParameters(
			String rawNumber, String countryCode, String deviceId, String code) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("os", "and"));
		nameValuePairs.add(new BasicNameValuePair("udid", deviceId));
		nameValuePairs.add(new BasicNameValuePair("cc", countryCode));
		nameValuePairs.add(new BasicNameValuePair("pn", countryCode + rawNumber));
		nameValuePairs.add(new BasicNameValuePair("code", code));
		return nameValuePairs;
	}

	// uses a fixed device id for a test number
	private void setupDevelopersDeviceIds(String number) {
		if (number.equals("48500000000")) {
			mDeviceId = "350000000000000";
		}
	}

	private String handleResponseAsError() {
		String response;
		response = "001"; // connection error response
		return response;
	}

	/**
	 * An unparsable reply leaves code at 0 and ends in onUnknownError. Only 403, 201, 421, 422 and
	 * 202 are saved for the number, so 414, 436, 441, 500 and connection errors leave any earlier
	 * saved state unchanged.
	 */
	private void handleCreateResponseAsCode(String response,
			String preparedNumber) {
		int code = 0;
		try {
			code = Integer.parseInt(response);
			Log.d("RegistrationActivity: step 1 response code " + response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (code) {
		case 1:
			// connection error
			stateProvider.onConnectionError();
			break;
		case REGISTRATION_NUMBER_STATE_TOO_MANY_SMS:
			showTooManySmsDialog();
			saveSmsState(preparedNumber, response);
			break;
		case REGISTRATION_NUMBER_STATE_SENT:
			stateProvider.onSmsPending();
			// The first check comes 2000 ms later, because handleCheckSmsState advances the delay
			// from its reset value.
			handleCheckSmsState();
			saveSmsState(preparedNumber, response);
			break;
		case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
			showWrongNumberDialog();
			saveSmsState(preparedNumber, response);
			break;
		case REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER:
			showCallbackLanguageDialog();
			saveSmsState(preparedNumber, response);
			break;
		case REGISTRATION_NUMBER_STATE_SERVER_ERROR:
			showTryAgainDialog();
			break;
		case REGISTRATION_NUMBER_STATE_CALLBACK:
			stateProvider.onCallbackStarted();
			saveSmsState(preparedNumber, response);
			break;
		case UPDATE_PHONE_NUMBER_ALREADY_EXIST:
			stateProvider.onAlreadyExistNumberError();
			break;
		case 500:
			stateProvider.seServerInternalError();
			break;
		case UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED:
			stateProvider.onAlreadyAssignedNumberError();
			break;
		default:
			stateProvider.onUnknownError();
		}
	}

	/**
	 * Commits synchronously on the calling thread and overwrites any earlier state for the number.
	 */
	private void saveSmsState(String preparedNumber, String response) {
		mEditor.putString(preparedNumber, response);
		mEditor.commit();
	}

	/**
	 * A reply that is not JSON, or that lacks "l" or "p", is reported as unknown, as a status code
	 * that does not parse is.
	 */
	private void handleCreateResponseAsJson(String response, String countryCode,
			String rawNumber) {
		try {
			JSONObject accountData = new JSONObject(response);
			String login = accountData.getString(JSON_RESPONSE_LOGIN);
			String password = accountData.getString(JSON_RESPONSE_PASSWORD);
			handleCreateResponseAsExisting(password, login, countryCode,
					rawNumber);
		} catch (JSONException e) {
			Log.d("Registration Activity: error or not a JsonObject "
					+ response);
			e.printStackTrace();
			stateProvider.onUnknownError();
		}
	}

	/**
	 * If either value is empty, the account is reported as badly deactivated and nothing is saved.
	 * Otherwise the credentials are passed on and the number is saved as active (1100), a state
	 * that a later step one treats as a reason to post again.
	 */
	private void handleCreateResponseAsExisting(String password, String login,
			 String countryCode, String rawNumber) {
		if (StringUtils.isNullOrEmpty(password)
				|| StringUtils.isNullOrEmpty(login)) {
			stateProvider.onBadlyDeactivatedAccount();
			Log.d("RegistrationHandler: login:" + login + " pass empty:"
					+ StringUtils.isNullOrEmpty(password));
		} else {
			stateProvider.onAccountAlreadyExists(login, password, countryCode, rawNumber);
			String state = String.valueOf(REGISTRATION_NUMBER_STATE_ACTIVE);
			saveSmsState(countryCode + rawNumber, state);
		}
	}

	/**
	 * Independent of step one's fields and polling: every value comes from the arguments and from
	 * the device id that open set.
	 */
	public void registerStepTwo( String rawNumber,
			 String countryCode,  String activationCode,
			boolean isUpdatePhone) {
		sendRegisterStepTwoRequest(rawNumber, countryCode, activationCode,
				isUpdatePhone);
	}

	private void sendRegisterStepTwoRequest(final String rawNumber,
			final String  countryCode, final String  activationCode,
			final boolean  isUpdatePhone) {

		new Thread() {
			@Override
			public void run() {

				// The password is generated here and sent as "p"; on success it becomes the
				// account password, because the reply carries only the login.
				String password = RegistrationUtils.generatePass();

				List<NameValuePair> nameValuePairs = createRegistrationStepTwoParameters(
						password, mDeviceId, rawNumber, countryCode,
						activationCode);
				Log.d("RegistrationHandler step 2: "
						+ countryCode + rawNumber);

				FastPostHttp httpPoster;
				String link;
				if (isUpdatePhone) {
					httpPoster = new FastPostHttpUserAuth();
					link = WS_UPDATE_PHONE_LINK;
				} else {
					httpPoster = new FastPostHttp();
					link = WS_CREATE_LINK;
				}
				String response;
				try {
					response = httpPoster.request(nameValuePairs, link);
					Log.d("response: " + response);
					if (StringUtils.isNullOrEmpty(response)) {
						response = "001";
					}
				} catch (Exception e) {
					Log.e("Error sending registration set one request ", e);

					// send error
					response = handleResponseAsError();
				}
				// Example: a reply of seven or more characters is taken as the login, "200" with
				// surrounding whitespace counts as success for the number, and a shorter reply
				// such as "405" goes to the code handler; an empty reply became "001" above and is
				// reported as a connection error.
				if (response.length() >= 7) {
					// a longer response is the login of the activated account
					handleFinalizeResponseAsSucces(password, response,
							countryCode, rawNumber);
				} else if ("200".equals(response.trim())) {
					// The "200" reply carries no credentials, so the account is reported with the
					// user name and password already stored in the application settings.
					handleRegisterNewNumberAsSuccess(countryCode, rawNumber);
				} else {
					handleFinalizeResponseAsCode(response);
				}
			};
		}.start();
	}

	private List<NameValuePair> createRegistrationStepTwoParameters(
			String password, String deviceId, String rawNumber,
			String countryCode, String activationCode) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
		nameValuePairs.add(new BasicNameValuePair("os", "and"));
		nameValuePairs.add(new BasicNameValuePair("osvn", android.os.Build.VERSION.RELEASE));
		nameValuePairs.add(new BasicNameValuePair("udid", deviceId));
		nameValuePairs.add(new BasicNameValuePair("d", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL));

		nameValuePairs.add(new BasicNameValuePair("cc", countryCode));
		nameValuePairs
				.add(new BasicNameValuePair("pn", countryCode + rawNumber));

		nameValuePairs.add(new BasicNameValuePair("p", password));
		nameValuePairs.add(new BasicNameValuePair("code", activationCode));
		return nameValuePairs;
	}

	/**
	 * onAccountActivationError is called first for every code, then one more specific callback;
	 * for example, "405" gives onAccountActivationError followed by onWrongAuthorizationCode.
	 * Nothing is saved for failures in this step.
	 */
	private void handleFinalizeResponseAsCode(String response) {
		int code = 0;
		try {
			code = Integer.parseInt(response);
			Log.d("RegistrationActivity: step 2 response code " + response);
		} catch (Exception e) {
			e.printStackTrace();
		};
		stateProvider.onAccountActivationError();
		switch (code) {
		case 1:
			// connection error
			stateProvider.onConnectionError();
			break;

		case UPDATE_PHONE_NUMBER_ALREADY_EXIST:
			stateProvider.onAlreadyExistNumberError();
			break;

		case 500:
			stateProvider.seServerInternalError();
			break;

		case REGISTRATION_NUMBER_STATE_WRONG_AUTHORISATION_CODE:
			stateProvider.onWrongAuthorizationCode();
			break;

		case REGISTRATION_NUMBER_STATE_TOO_MANY_AUTHORISATIONS:
			stateProvider.onTooManyAuthorizationAttempts();
			break;

		case UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED:
			stateProvider.onAlreadyAssignedNumberError();
			break;
		default:
			stateProvider.onUnknownError();
		}
	}

	/**
	 * The login here is the reply text as received, untrimmed.
	 */
	private void handleFinalizeResponseAsSucces(String password,
			String login, String countryCode,
			String rawNumber) {
		if (StringUtils.isNullOrEmpty(password)
				|| StringUtils.isNullOrEmpty(login)) {
			stateProvider.onBadlyDeactivatedAccount();
		} else {
			setAccountActivated(password, login, countryCode, rawNumber);
		}
	}

	private void handleRegisterNewNumberAsSuccess(String countryCode,
			String rawNumber) {
		String userName = VippieApplication.getSettings().getUserName();
		String pass = VippieApplication.getSettings().getPassword();
		setAccountActivated(pass, userName, countryCode, rawNumber);
	}

	/**
	 * Reports success, then saves the number as active (1100) under country code plus number.
	 */
	private void setAccountActivated(String password, String login,
			 String countryCode, String rawNumber) {
		stateProvider.onAccountActivated(login, password, countryCode,
				rawNumber);
		String state = String.valueOf(REGISTRATION_NUMBER_STATE_ACTIVE);
		saveSmsState(countryCode + rawNumber, state);
		
	}

	private void checkDeliveryStatus(final String deviceID) {
		new Thread() {
			@Override
			public void run() {
				doCheckDeliveryStatus(deviceID);
			}

		}.start();
	}

	private String doCheckDeliveryStatus(final String deviceID) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("udid", deviceID));

		String response;
		FastPostHttp http = new FastPostHttp();
		try {
			response = http.request(nameValuePairs, WS_CREATE_LINK);
			Log.d("response: " + response);
		} catch (Exception e) {
			Log.e("Error sending registration set one request ", e);
			response = handleResponseAsError();
		}
		return "";
	}

	/**
	 * Callbacks run on the worker thread. Only the exact, untrimmed reply "200" counts as sent,
	 * and an exception is reported as not sent.
	 */
	public void doNeverGot(final String number, final String udid,
			final String email) {
		new Thread() {
			@Override
			public void run() {
				// Sends the number as given, without splitting country code from number, along
				// with OS version, device name, app version, device id and email, to the never-got
				// link.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						6);
				nameValuePairs.add(new BasicNameValuePair("pn", number));
				nameValuePairs.add(new BasicNameValuePair("os", "and"));
				nameValuePairs.add(new BasicNameValuePair("osvn",
						android.os.Build.VERSION.RELEASE));
				nameValuePairs.add(new BasicNameValuePair("d",
						android.os.Build.DEVICE));
				nameValuePairs.add(new BasicNameValuePair("vvn", VippieApplication
						.getAppVersion()));
				nameValuePairs.add(new BasicNameValuePair("udid", udid));
				nameValuePairs.add(new BasicNameValuePair("em", email));
				FastPostHttp http = new FastPostHttp();
				String response;
				try {
					response = http.request(nameValuePairs, WS_NEVER_GOT_LINK);

					Log.d("FeedbackActivity: feedback send response" + response);
					if ("200".equals(response)) {
						stateProvider.onFeedbackSent(true);
					} else {
						stateProvider.onFeedbackSent(false);
					}

				} catch (Exception e) {
					Log.e("Error setting voicemail attachmend send email ", e);
					stateProvider.onFeedbackSent(false);
				}

			}
		}.start();
	}

	/**
	 * Every method is empty, so any event sent to this provider is ignored.
	 */
	private IRegistrationStateProvider getEmptyStateProvider() {
		IRegistrationStateProvider provider = new IRegistrationStateProvider() {

			@Override
			public void seServerInternalError() {

			}

			@Override
			public void onWrongNumberSmsSentError() {

			}

			@Override
			public void onWrongAuthorizationCode() {

			}

			@Override
			public void onUnknownError() {

			}

			@Override
			public void onTooManySmsRequests() {

			}

			@Override
			public void onTooManyAuthorizationAttempts() {

			}

			@Override
			public void onSmsState(Boolean sent) {

			}

			@Override
			public void onSmsPending() {

			}

			@Override
			public void onRegistrationStepOneResponse() {

			}

			@Override
			public void onRedistrationStepTwoResponse() {

			}

			@Override
			public void onFeedbackSent(boolean b) {

			}

			@Override
			public void onConnectionError() {

			}

			@Override
			public void onCallbackUsed() {

			}

			@Override
			public void onCallbackStarted() {

			}

			@Override
			public void onBlacklistedNumberSmsSentError() {

			}

			@Override
			public void onBadlyDeactivatedAccount() {

			}

			@Override
			public void onApiErrorSmsSentError() {

			}

			@Override
			public void onAccountAlreadyExists(String login, String password,
					String countryCode, String rawNumber) {

			}

			@Override
			public void onAccountActivated(String login, String password,
					String countryCode, String rawNumber) {

			}

			@Override
			public void onAccountActivationError() {

			}

			@Override
			public void onAlreadyExistNumberError() {

			}

			@Override
			public void onAlreadyAssignedNumberError() {

			}
		};
		return provider;
	}
}
