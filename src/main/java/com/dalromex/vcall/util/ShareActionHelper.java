package com.dalromex.vcall.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalromex.vcall.VippieApplication;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

/**
 * Handles content shared into the application (ACTION_SEND from another app): the share payload
 * travels from screen to screen until a conversation is chosen, and sending waits until the SIP
 * account is registered.
 */
public class ShareActionHelper {

	/**
	 * Told when the shared content can be sent, on the activity's UI thread.
	 */
	public interface IShareActionHelper {
		void onRegistered();
	}

	private final Activity mActivity;
	private final IShareActionHelper mHelper;
	private ISipManager.SipManagerListener mRegistrationListener;
	private boolean mNotified = false;

	public ShareActionHelper(Activity activity, IShareActionHelper helper) {
		mActivity = activity;
		mHelper = helper;
	}

	public static boolean isActionShareForIntent(Intent intent) {
		return intent != null && Intent.ACTION_SEND.equals(intent.getAction());
	}

	/**
	 * Copies the share action, its MIME type and the shared stream and text from a share intent
	 * into the intent of the next screen. Other intents leave "to" untouched.
	 */
	public static void extractDataFromStartIntent(Intent from, Intent to) {
		if (!isActionShareForIntent(from)) {
			return;
		}
		to.setAction(from.getAction());
		if (from.getType() != null) {
			to.setType(from.getType());
		}
		Uri stream = (Uri) from.getParcelableExtra(Intent.EXTRA_STREAM);
		if (stream != null) {
			to.putExtra(Intent.EXTRA_STREAM, stream);
		}
		CharSequence text = from.getCharSequenceExtra(Intent.EXTRA_TEXT);
		if (text != null) {
			to.putExtra(Intent.EXTRA_TEXT, text);
		}
	}

	/**
	 * For a share intent, calls onRegistered as soon as the SIP account is registered: at once
	 * when it already is, otherwise on the first registration result that leaves it registered.
	 */
	public void handleShareFromIntentIfProvided(Intent intent) {
		if (!isActionShareForIntent(intent)) {
			return;
		}
		final ISipManager sipManager = VippieApplication.getSipManager();
		if (sipManager.isRegistered()) {
			notifyRegistered(sipManager);
			return;
		}
		Log.d("ShareActionHelper: waiting for registration to send shared content");
		mRegistrationListener = new ISipManager.SipManagerListener() {

			@Override
			public void onOpen(ISipManager manager) {
			}

			@Override
			public void onReady(ISipManager manager) {
			}

			@Override
			public void onRegistrationStarted(ISipManager manager) {
			}

			@Override
			public void onRegistrationResult(ISipManager manager, int registrationStatus, int lastStatus, String[] uri) {
				if (manager.isRegistered()) {
					notifyRegistered(manager);
				}
			}

			@Override
			public void onClose(ISipManager manager) {
			}
		};
		sipManager.registerListener(mRegistrationListener);
	}

	/**
	 * Stops waiting for registration, so a screen that is left is not kept by the SIP manager.
	 */
	public void release() {
		if (mRegistrationListener != null) {
			VippieApplication.getSipManager().unregisterListener(mRegistrationListener);
			mRegistrationListener = null;
		}
	}

	/**
	 * Runs on the UI thread, so the listener is removed outside the manager's notification loop
	 * and onRegistered runs once.
	 */
	private void notifyRegistered(final ISipManager sipManager) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mRegistrationListener != null) {
					sipManager.unregisterListener(mRegistrationListener);
					mRegistrationListener = null;
				}
				if (!mNotified) {
					mNotified = true;
					mHelper.onRegistered();
				}
			}
		});
	}
}
