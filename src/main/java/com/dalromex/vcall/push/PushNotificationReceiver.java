package com.dalromex.vcall.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.sip.SipManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

/**
 * Receives the pushes of the push service (C2DM RECEIVE). A push opens the SIP manager as started from a push when
 * it is not open yet, so that the app registers in the background, and shows the push's screen: the type its key
 * gives, with the push's extras as they came.
 */
public class PushNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String key = intent.getStringExtra(VippiePushNotification.EXTRA_KEY);
		Log.d("PushNotificationReceiver push with key: " + key);
		VippieApplication.init();
		if (SipManager.getService() == null) {
			try {
				VippieApplication.getSipManager().open(true);
			} catch (ISipManager.SipManagerException e) {
				Log.e("PushNotificationReceiver: cannot open SIP stack", e);
			}
		}
		Intent screen = new Intent(VippiePushNotification.ACTION_PUSH_NOTIFICATION_INTENT);
		screen.setClass(context, PushNotificationActivity.class);
		screen.putExtras(intent);
		screen.putExtra(VippiePushNotification.EXTRA_PUSH_NOTIFICATION_TYPE, VippiePushNotification.getTypeFromKey(key));
		screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(screen);
	}
}
