/*
 * Listens for Mwi broadcasts while registered: open registers the receiver and close removes it,
 * ignoring errors such as a receiver that was never registered.
 */
package com.dalromex.vcall.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.util.NotificationHelper;
import com.jalvatra.sip.AbstractSipMwiManager;
import com.jalvatra.sip.ISipManager;

public class SipMwiManager extends AbstractSipMwiManager {

	private BroadcastReceiver mMwiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String body = intent.getStringExtra("EXTRA_MESSAGE_BODY");
			// The base class turns the body into a count; a notification is shown only for a
			// positive count.
			int newMwi = onMwiNotify(body);
			if (newMwi > 0) {
				NotificationHelper.showMwiNotification(context, newMwi);
			}
		}
	};
	Context mContext;

	protected SipMwiManager(Context context) {
		mContext = context;
	}

	@Override
	protected void open(ISipManager sipManager) {
		super.open(sipManager);
		VippieApplication.registerNotExportedReceiver(mContext, mMwiReceiver, new IntentFilter(
				"com.dalromex.vcall.MWI"));
	}

	@Override
	protected void close() {
		super.close();
		try {
			mContext.unregisterReceiver(mMwiReceiver);
		} catch (Exception e) {
			// do nothing
		}
	};
}
