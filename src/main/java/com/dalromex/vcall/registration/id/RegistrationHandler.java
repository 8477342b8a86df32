/*
 * Runs id registration and id login as HTTP form posts, each on a new thread, and turns the text
 * reply into one callback on the IRegistrationStateProvider followed by onEnd. A blank reply, or
 * any exception during the post, is replaced by the "001" marker, which parses to 1 and reaches
 * onConnectionError. Registration replies are read as numeric codes. Login replies longer than
 * three characters are read as a JSON object with "l" and "p" fields, and shorter ones as codes.
 * The callbacks run on the worker thread, so a provider that touches views must move that work to
 * the UI thread.
 */
package com.dalromex.vcall.registration.id;

import android.content.Context;

import com.dalromex.vcall.http.FastPostHttp;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login and registration service for VIPPIE ids. Posts each request once and
 * passes the outcome to the state provider.
 */
public class RegistrationHandler {

    /**
     * Status codes matched in the switches below. 201 and 408–410 are only checked for
     * registration; 406 and 445 are only checked for login.
     */
    private static final int REGISTRATION_WRONG_EMAIL = 410;
    private static final int REGISTRATION_EMAIL_USED = 409;
    private static final int REGISTRATION_VIPPIE_ID_USED = 408;
    private static final int REGISTRATION_INVALID_LOGIN = 406;
    private static final int REGISTRATION_WAITING_FOR_ACTIVATION = 201;
    private static final int REGISTRATION_NOT_ACTIVATED = 445;

    private String WS_REGISTER_VIPPIE_ID = "https://registration.example/register.ashx";
    private String WS_LOGIN_VIPPIE_ID = "https://registration.example/authorize.ashx";

	private Context mContext;
	private IRegistrationStateProvider stateProvider;


    public RegistrationHandler(Context context, IRegistrationStateProvider stateProvider) {
        super();
		mContext = context;
		this.stateProvider = stateProvider;
    }

    /**
     * Returns at once. The new thread sends start, then the post, then hands the reply to
     * handleCreateResponseAsCode.
     */
    public void register(final String vippieId, final String pass, final String email) {
        new Thread() {

            @Override
            public void run() {
                String response;
                List<NameValuePair> nameValuePairs = createRegistrationParameters(vippieId, pass, email);

                Log.d("RegistrationHandler: id registration " + vippieId);

                // start is sent before the blocking post so the provider can show progress while
                // it runs. onEnd in the handling method closes that progress.
                stateProvider.start();

                FastPostHttp httpPoster = new FastPostHttp();
                try {
                    response = httpPoster.request(nameValuePairs, WS_REGISTER_VIPPIE_ID);
                    if (StringUtils.isNullOrEmpty(response)) {
                        response = handleResponseAsError();
                    }
                } catch (Exception e) {
                    Log.e("Error sending registration by id request ", e);
                    response = handleResponseAsError();
                }

                handleCreateResponseAsCode(response, vippieId, pass, email);
            }


        }.start();
    }

	/**
	 * If parsing fails, the code stays 0 and the default branch calls onUnknownError. For example,
	 * "201" leads to onWaitingForActivation, while "abc" leads to onUnknownError. onEnd follows
	 * every branch.
	 */
	protected void handleCreateResponseAsCode(String response, String vippieId, String pass, String email) {
		int response_code = 0;
		try {
            response_code = Integer.parseInt(response);
			Log.d("RegistrationActivityId: register response code " + response);
		} catch (Exception e) {
			e.printStackTrace();
		}

		switch (response_code) {
		case REGISTRATION_WRONG_EMAIL:
			stateProvider.onWrongEmail(email);
			break;
		case REGISTRATION_EMAIL_USED:
			stateProvider.onUsedEmail(email);
			break;
		case REGISTRATION_VIPPIE_ID_USED:
			stateProvider.onUsedVippieId(vippieId);
			break;
		case REGISTRATION_WAITING_FOR_ACTIVATION:
			stateProvider.onWaitingForActivation(vippieId, pass);
			break;
		// 1 is what the "001" error marker parses to.
		case 1:
			stateProvider.onConnectionError();
			break;
		default:
			stateProvider.onUnknownError();
			break;

		}
		stateProvider.onEnd();
	}

    // "001" parses to 1, which is reported as a connection error
    private String handleResponseAsError() {
        return new String("001");
    }

    /**
     * Every registration sends the fixed pairs os "and" and code "-3" along with the user id,
     * password and email.
     */
    protected List<NameValuePair> createRegistrationParameters(String vippieId, String pass, String email) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
        nameValuePairs.add(new BasicNameValuePair("os", "and"));
        nameValuePairs.add(new BasicNameValuePair("un", vippieId));
        nameValuePairs.add(new BasicNameValuePair("up", pass));
        nameValuePairs.add(new BasicNameValuePair("em", email));
        nameValuePairs.add(new BasicNameValuePair("code", "-3"));
        return nameValuePairs;
    }

    public void loginWithVippieIdFP(final String vippieId, final String pass, final String countryCode) {
        new Thread() {

            @Override
            public void run() {
                String response;
                List<NameValuePair> nameValuePairs = createloginParameters(vippieId, pass);

                Log.d("RegistrationHandler: id login " + vippieId);

                FastPostHttp httpPoster = new FastPostHttp();
                try {
                response = httpPoster.request(nameValuePairs, WS_LOGIN_VIPPIE_ID);
                if (StringUtils.isNullOrEmpty(response)) {
                    response = handleResponseAsError();
                    }
                } catch (Exception e) {
                    Log.e("Error sending login by id request ", e);
                    response = handleResponseAsError();
                }

                // anything longer than a status code is treated as a JSON account object
                if (response.length() > 3)
                    handleLoginResponseAsJson(response, vippieId, pass, countryCode);
                else
                    handleLoginResponseAsCode(response, vippieId, pass, countryCode);

            }


        }.start();
    }

	/**
	 * If "l" or "p" is missing, or the reply is not a JSON object, a JSONException is thrown and
	 * only logged, so onEnd is the only callback. An empty login or password reports
	 * onWrongUserPass. For example, {"l":"a","p":""} reports onWrongUserPass.
	 */
	protected void handleLoginResponseAsJson(String response, String vippieId, String pass, String countryCode) {
		try {
			JSONObject jObj = new JSONObject(response);

			String sipLogin = jObj.getString("l");
			String sipPassword = jObj.getString("p");

			if ("".equals(sipLogin) || "".equals(sipPassword)) {
				stateProvider.onWrongUserPass();
			} else {
				stateProvider.onAccount(sipLogin, sipPassword, countryCode, vippieId);
			}

		} catch (JSONException e) {
			Log.d("Registration Activity login id: error or not a JsonObject " + response, e);

		}
		stateProvider.onEnd();
	}

	/**
	 * Uses the same parse rule as registration, with 0 on failure. For example, "406" leads to
	 * onWrongUserPass, "445" to onNotActivated, "001" to onConnectionError, and anything else to
	 * onUnknownError, always followed by onEnd.
	 */
	protected void handleLoginResponseAsCode(String response, String vippieId, String pass, String countryCode) {
		int response_code = 0;
		try {

			response_code = Integer.parseInt(response);
			Log.d("RegistrationActivityId: register response code " + response);
		} catch (Exception e) {
			e.printStackTrace();
		}

		switch (response_code) {
		case REGISTRATION_NOT_ACTIVATED:
			stateProvider.onNotActivated();
			break;
		case REGISTRATION_INVALID_LOGIN:
			stateProvider.onWrongUserPass();
			break;
		case 1:
			stateProvider.onConnectionError();
			break;
		default:
			stateProvider.onUnknownError();
			break;
		}
		stateProvider.onEnd();
	}

	/**
	 * Login sends only the user id and password, without the os and code pairs used for
	 * registration.
	 */
	protected List<NameValuePair> createloginParameters(String vippieId, String pass) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("un", vippieId));
		nameValuePairs.add(new BasicNameValuePair("up", pass));

		return nameValuePairs;
	}
}
