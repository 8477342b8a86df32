package com.dalromex.vcall.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.dialer.NativeCallmodeActivity;
import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

/**
 * Handles calls and messages the user chose to make with this application instead of the phone's
 * own dialer or messaging app: "tel:" calls and dials, "sms:"/"smsto:" messages.
 */
public class NativeActionInterceptHelper {

	private static final String ACTION_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";
	private static final String SCHEME_TEL = "tel";
	private static final String SCHEME_SMS = "sms";
	private static final String SCHEME_SMSTO = "smsto";
	/** settings_key_native_call_mode (native_call_values): ask, through this application, through the phone. */
	private static final int NATIVE_CALL_MODE_ASK = 0;
	private static final int NATIVE_CALL_MODE_PHONE = 2;

	private final Activity mActivity;

	public NativeActionInterceptHelper(Activity activity) {
		mActivity = activity;
	}

	public static boolean isSmsInterceptAction(String action) {
		return Intent.ACTION_SENDTO.equals(action);
	}

	private static boolean isCallInterceptAction(String action) {
		return Intent.ACTION_CALL.equals(action) || ACTION_CALL_PRIVILEGED.equals(action);
	}

	/**
	 * True for a call, dial, view or send-to intent whose data is a tel:, sms: or smsto: Uri.
	 */
	private static boolean isInterceptIntent(Intent intent) {
		if (intent == null || intent.getData() == null) {
			return false;
		}
		String action = intent.getAction();
		boolean knownAction = isCallInterceptAction(action) || isSmsInterceptAction(action)
				|| Intent.ACTION_DIAL.equals(action) || Intent.ACTION_VIEW.equals(action);
		String scheme = intent.getData().getScheme();
		boolean knownScheme = SCHEME_TEL.equals(scheme) || SCHEME_SMS.equals(scheme) || SCHEME_SMSTO.equals(scheme);
		return knownAction && knownScheme;
	}

	/**
	 * Copies the action, the number Uri and the extras (such as "sms_body") of an intercepted
	 * intent into the intent of a tab. Other intents leave "to" untouched.
	 */
	public static void extractDataFromStartIntent(Intent from, Intent to) {
		if (!isInterceptIntent(from)) {
			return;
		}
		to.setAction(from.getAction());
		to.setData(from.getData());
		if (from.getExtras() != null) {
			to.putExtras(from.getExtras());
		}
	}

	/**
	 * An intercepted call ("tel:" with ACTION_CALL or CALL_PRIVILEGED) goes as the native call mode
	 * setting says: the native call mode dialog asks, or it is placed through this application, or
	 * through the phone. Dial and message intents are left to the tabs that received them.
	 */
	public void handleCallInterceptFromIntentIfProvided(Intent intent) {
		if (!isInterceptIntent(intent) || !isCallInterceptAction(intent.getAction())) {
			return;
		}
		Uri data = intent.getData();
		if (!SCHEME_TEL.equals(data.getScheme())) {
			return;
		}
		String number = data.getSchemeSpecificPart();
		if (StringUtils.isNullOrEmptyWhenTrimmed(number)) {
			return;
		}
		Log.d("NativeActionInterceptHelper: intercepted call to " + number);
		int mode = VippieApplication.getSettings().getNativeCallMode();
		if (mode == NATIVE_CALL_MODE_ASK) {
			Intent ask = new Intent(mActivity, NativeCallmodeActivity.class);
			ask.putExtra(NativeCallmodeActivity.EXTRA_NUMBER, number);
			mActivity.startActivity(ask);
			return;
		} else if (mode == NATIVE_CALL_MODE_PHONE) {
			VippieApplication.nativeCall(number);
			return;
		}
		String prepared = SipContactsSynchronizationManager.prepareNumber(number);
		SipUri uri = SipUri.parse(prepared);
		uri = VippieApplication.getProperDestinationHost(VippieApplication.changeToVippieCall(uri));
		VippieApplication.handleNumber(mActivity, uri, 1);
	}
}
