/*
 * Stand-in for the Google store's in-app billing service (version 2), which the store app ran and
 * which is retired. It is bound with the action com.android.vending.billing.MarketBillingService.BIND
 * and answers like the store for a user who never pays: billing is supported, a purchase request
 * is accepted but ends unpaid (RESULT_USER_CANCELED, no checkout page, no order), and a restore
 * finds no past purchases. It holds no purchase notifications, so requests about notifications
 * are refused as RESULT_DEVELOPER_ERROR. Asynchronous answers go by broadcast to the asking
 * package, after the synchronous reply.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicLong;

public class MarketBillingService extends Service {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private final AtomicLong mNextRequestId = new AtomicLong(1);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final IMarketBillingService.Stub mBinder = new IMarketBillingService.Stub() {
		@Override
		public Bundle sendBillingRequest(Bundle request) {
			String method = request.getString("BILLING_REQUEST");
			String packageName = request.getString("PACKAGE_NAME");
			Bundle response = new Bundle();
			if ("CHECK_BILLING_SUPPORTED".equals(method)) {
				response.putInt("RESPONSE_CODE", RESULT_OK);
			} else if ("REQUEST_PURCHASE".equals(method) && request.getString("ITEM_ID") != null) {
				long requestId = mNextRequestId.getAndIncrement();
				response.putInt("RESPONSE_CODE", RESULT_OK);
				response.putLong("REQUEST_ID", requestId);
				sendResponseCode(packageName, requestId, RESULT_USER_CANCELED);
			} else if ("RESTORE_TRANSACTIONS".equals(method) && request.containsKey("NONCE")) {
				long requestId = mNextRequestId.getAndIncrement();
				response.putInt("RESPONSE_CODE", RESULT_OK);
				response.putLong("REQUEST_ID", requestId);
				sendResponseCode(packageName, requestId, RESULT_OK);
			} else {
				response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			}
			return response;
		}
	};

	private void sendResponseCode(String packageName, long requestId, int responseCode) {
		final Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
		intent.setPackage(packageName);
		intent.putExtra("request_id", requestId);
		intent.putExtra("response_code", responseCode);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				sendBroadcast(intent);
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
