package com.dalromex.vcall.dialer;

import android.widget.ImageView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

/**
 * Keeps a registration state icon current: green while registered, the push icon while the SIP
 * stack runs for a push notification only, gray otherwise. While registered as a listener it
 * follows the SIP manager's registration events.
 */
public class StateIconHandler implements ISipManager.SipManagerListener {

	private final ImageView mIcon;
	private boolean mRegistered;

	public StateIconHandler(ImageView icon) {
		mIcon = icon;
	}

	public void registerSipListener() {
		if (!mRegistered) {
			VippieApplication.getSipManager().registerListener(this);
			mRegistered = true;
		}
	}

	public void unregisterSipListener() {
		if (mRegistered) {
			VippieApplication.getSipManager().unregisterListener(this);
			mRegistered = false;
		}
	}

	/** Sets the icon from the SIP manager's current state; may be called from any thread. */
	public void updateRegistrationStatus() {
		ISipManager sipManager = VippieApplication.getSipManager();
		final int iconRes;
		if (sipManager.isRegistered()) {
			iconRes = R.drawable.ic_status_green;
		} else if (sipManager.isStartedFromPushNotification()) {
			iconRes = R.drawable.ic_status_push;
		} else {
			iconRes = R.drawable.ic_status_gray;
		}
		if (mIcon != null) {
			mIcon.post(new Runnable() {
				@Override
				public void run() {
					mIcon.setImageResource(iconRes);
				}
			});
		}
	}

	@Override
	public void onOpen(ISipManager sipManager) {
		updateRegistrationStatus();
	}

	@Override
	public void onReady(ISipManager sipManager) {
		updateRegistrationStatus();
	}

	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
		updateRegistrationStatus();
	}

	@Override
	public void onRegistrationResult(ISipManager sipManager, int registrationStatus, int lastStatus, String[] uri) {
		Log.v("StateIconHandler registration result: " + registrationStatus);
		updateRegistrationStatus();
	}

	@Override
	public void onClose(ISipManager sipManager) {
		updateRegistrationStatus();
	}
}
