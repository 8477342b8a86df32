/*
 * Stand-in for the Google store's in-app billing service (version 2), which the store app ran and
 * which is retired. It is bound with the action com.android.vending.billing.MarketBillingService.BIND
 * and answers like the store for a user who never pays: billing is supported, a purchase request
 * is accepted but ends unpaid (RESULT_USER_CANCELED, no checkout page, no order), and a restore
 * finds no past purchases. It holds no purchase notifications, so requests about notifications
 * are refused as RESULT_DEVELOPER_ERROR. Asynchronous answers go by broadcast to the asking
 * package, after the synchronous reply.
 * Only tests set sPaid: then a purchase is paid as the store does it. The store notifies the
 * purchase, gives its data (with the app's nonce) on GET_PURCHASE_INFORMATION and forgets it on
 * CONFIRM_NOTIFICATIONS. It cannot sign with the store's key, so the signature is a placeholder.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends Service {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	/** Set by tests alone: purchases are paid. */
	public static volatile boolean sPaid;

	private final AtomicLong mNextRequestId = new AtomicLong(1);
	/** Paid purchases not confirmed yet: notification id to product id. */
	private final Map<String, String> mNotified = new ConcurrentHashMap<String, String>();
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
				sendResponseCode(packageName, requestId, sPaid ? RESULT_OK : RESULT_USER_CANCELED);
				if (sPaid) {
					String notifyId = "n" + requestId;
					mNotified.put(notifyId, request.getString("ITEM_ID"));
					send(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(packageName).putExtra("notification_id", notifyId));
				}
			} else if ("GET_PURCHASE_INFORMATION".equals(method) && request.containsKey("NONCE") && notified(request)) {
				long requestId = mNextRequestId.getAndIncrement();
				response.putInt("RESPONSE_CODE", RESULT_OK);
				response.putLong("REQUEST_ID", requestId);
				send(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
						.putExtra("inapp_signed_data", purchaseData(request, packageName)).putExtra("inapp_signature", "stand-in"));
				sendResponseCode(packageName, requestId, RESULT_OK);
			} else if ("CONFIRM_NOTIFICATIONS".equals(method) && notified(request)) {
				long requestId = mNextRequestId.getAndIncrement();
				for (String id : request.getStringArray("NOTIFY_IDS")) {
					mNotified.remove(id);
				}
				response.putInt("RESPONSE_CODE", RESULT_OK);
				response.putLong("REQUEST_ID", requestId);
				sendResponseCode(packageName, requestId, RESULT_OK);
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

	private boolean notified(Bundle request) {
		String[] ids = request.getStringArray("NOTIFY_IDS");
		if (ids == null || ids.length == 0) {
			return false;
		}
		for (String id : ids) {
			if (!mNotified.containsKey(id)) {
				return false;
			}
		}
		return true;
	}

	/** The signed data of the notified purchases: the nonce and one order each. */
	private String purchaseData(Bundle request, String packageName) {
		try {
			JSONArray orders = new JSONArray();
			for (String id : request.getStringArray("NOTIFY_IDS")) {
				orders.put(new JSONObject().put("notificationId", id).put("orderId", "order-" + id).put("packageName", packageName)
						.put("productId", mNotified.get(id)).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0));
			}
			return new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void sendResponseCode(String packageName, long requestId, int responseCode) {
		Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
		intent.setPackage(packageName);
		intent.putExtra("request_id", requestId);
		intent.putExtra("response_code", responseCode);
		send(intent);
	}

	private void send(final Intent intent) {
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
