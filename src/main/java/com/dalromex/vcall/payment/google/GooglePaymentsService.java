package com.dalromex.vcall.payment.google;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.dalromex.vcall.http.HttpAction;
import com.dalromex.vcall.http.HttpActionResponse;
import com.dalromex.vcall.http.HttpRequestAsyncTask;
import com.dalromex.vcall.http.IHttpAction;
import com.dalromex.vcall.payment.ConstantsUtils;
import com.dalromex.vcall.payment.ConstantsUtils.ResponseCode;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the store's billing service (in-app billing version 2): binds to it, sends billing
 * requests and reads the broadcasts the store answers with. Requests wait in a queue until the
 * service is connected and then run on a worker thread. Purchase data is checked by the
 * provider's server (a nonce from StartAndroidTransaction, the signed data and its signature to
 * FinalizeAndroidTransaction) before its orders are reported to the ResponseHandler.
 */
public class GooglePaymentsService implements ServiceConnection {

	private Context mContext;
	private IMarketBillingService mService;
	private boolean mBound = false;
	private boolean mReceiverRegistered = false;

	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();
	private final HashMap<Long, ResponseCode> mEarlyResponses = new HashMap<Long, ResponseCode>();
	private final Set<Long> mKnownNonces = Collections.synchronizedSet(new HashSet<Long>());

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Returns false when the billing service cannot be reached; the answer itself comes later
	 * through PurchaseObserver.onBillingSupported.
	 */
	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	/**
	 * Leaves the billing service and stops listening to the store.
	 */
	public synchronized void unbind() {
		if (mBound) {
			try {
				mContext.unbindService(this);
			} catch (IllegalArgumentException e) {
				Log.w("GooglePaymentsService: service was not bound", e);
			}
			mBound = false;
		}
		mService = null;
		if (mReceiverRegistered) {
			mContext.unregisterReceiver(mStoreReceiver);
			mReceiverRegistered = false;
		}
	}

	/**
	 * One request to the billing service. run(service) sends it and returns the request id the
	 * store will answer to by broadcast, or BILLING_RESPONSE_INVALID_REQUEST_ID when no answer is
	 * expected. Every outcome ends in responseCodeReceived.
	 */
	abstract class BillingRequest implements Runnable {
		protected long mRequestId = ConstantsUtils.BILLING_RESPONSE_INVALID_REQUEST_ID;

		boolean runRequest() {
			synchronized (GooglePaymentsService.this) {
				if (mService != null) {
					AsyncTask.THREAD_POOL_EXECUTOR.execute(this);
					return true;
				}
				if (mBound || bindToMarketBillingService()) {
					mPendingRequests.add(this);
					return true;
				}
			}
			return false;
		}

		@Override
		public void run() {
			IMarketBillingService service;
			synchronized (GooglePaymentsService.this) {
				service = mService;
			}
			if (service == null) {
				responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
				return;
			}
			try {
				mRequestId = run(service);
				if (mRequestId != ConstantsUtils.BILLING_RESPONSE_INVALID_REQUEST_ID) {
					// the store's answer may have come before this thread got here
					ResponseCode earlyResponse;
					synchronized (GooglePaymentsService.this) {
						earlyResponse = mEarlyResponses.remove(mRequestId);
						if (earlyResponse == null) {
							mSentRequests.put(mRequestId, this);
						}
					}
					if (earlyResponse != null) {
						responseCodeReceived(earlyResponse);
					}
				}
			} catch (RemoteException e) {
				Log.w("GooglePaymentsService: billing service failed on " + getClass().getSimpleName(), e);
				synchronized (GooglePaymentsService.this) {
					mService = null;
				}
				responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			}
		}

		protected abstract long run(IMarketBillingService service) throws RemoteException;

		protected void responseCodeReceived(ResponseCode responseCode) {
			Log.d("GooglePaymentsService: " + getClass().getSimpleName() + " answered " + responseCode);
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(ConstantsUtils.BILLING_REQUEST_METHOD, method);
			request.putInt(ConstantsUtils.BILLING_REQUEST_API_VERSION, ConstantsUtils.BILLING_API_VERSION);
			request.putString(ConstantsUtils.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			return request;
		}

		/**
		 * Sends the request; a code other than RESULT_OK ends the request at once.
		 */
		protected long sendAndReadRequestId(IMarketBillingService service, Bundle request) throws RemoteException {
			Bundle response = service.sendBillingRequest(request);
			ResponseCode responseCode = readResponseCode(response);
			if (responseCode != ResponseCode.RESULT_OK) {
				responseCodeReceived(responseCode);
				return ConstantsUtils.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			return response.getLong(ConstantsUtils.BILLING_RESPONSE_REQUEST_ID, ConstantsUtils.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	class CheckBillingSupported extends BillingRequest {
		@Override
		protected long run(IMarketBillingService service) throws RemoteException {
			Bundle response = service.sendBillingRequest(makeRequestBundle(ConstantsUtils.METHOD_CHECK_BILLING_SUPPORTED));
			responseCodeReceived(readResponseCode(response));
			return ConstantsUtils.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		/**
		 * When the store gives a checkout page, it is opened; the outcome comes by broadcast.
		 */
		@Override
		protected long run(IMarketBillingService service) throws RemoteException {
			Bundle request = makeRequestBundle(ConstantsUtils.METHOD_REQUEST_PURCHASE);
			request.putString(ConstantsUtils.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null) {
				request.putString(ConstantsUtils.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			Bundle response = service.sendBillingRequest(request);
			ResponseCode responseCode = readResponseCode(response);
			if (responseCode != ResponseCode.RESULT_OK) {
				responseCodeReceived(responseCode);
				return ConstantsUtils.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			PendingIntent buyPage = response.getParcelable(ConstantsUtils.BILLING_RESPONSE_PURCHASE_INTENT);
			if (buyPage != null) {
				ResponseHandler.buyPageIntentResponse(buyPage);
			}
			return response.getLong(ConstantsUtils.BILLING_RESPONSE_REQUEST_ID, ConstantsUtils.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		/**
		 * The store answers with the user's past purchases, each broadcast carrying this nonce.
		 */
		@Override
		protected long run(IMarketBillingService service) throws RemoteException {
			Long nonce = fetchNonce();
			if (nonce == null) {
				responseCodeReceived(ResponseCode.RESULT_ERROR);
				return ConstantsUtils.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			Bundle request = makeRequestBundle(ConstantsUtils.METHOD_RESTORE_TRANSACTIONS);
			request.putLong(ConstantsUtils.BILLING_REQUEST_NONCE, nonce);
			return sendAndReadRequestId(service, request);
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/**
	 * Asks for the purchase data of the notifications the store sent.
	 */
	class GetPurchaseInformation extends BillingRequest {
		private final String[] mNotifyIds;

		GetPurchaseInformation(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run(IMarketBillingService service) throws RemoteException {
			Long nonce = fetchNonce();
			if (nonce == null) {
				responseCodeReceived(ResponseCode.RESULT_ERROR);
				return ConstantsUtils.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			Bundle request = makeRequestBundle(ConstantsUtils.METHOD_GET_PURCHASE_INFORMATION);
			request.putLong(ConstantsUtils.BILLING_REQUEST_NONCE, nonce);
			request.putStringArray(ConstantsUtils.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return sendAndReadRequestId(service, request);
		}
	}

	/**
	 * Tells the store that the purchases were handled, so it stops notifying them.
	 */
	class ConfirmNotifications extends BillingRequest {
		private final String[] mNotifyIds;

		ConfirmNotifications(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run(IMarketBillingService service) throws RemoteException {
			Bundle request = makeRequestBundle(ConstantsUtils.METHOD_CONFIRM_NOTIFICATIONS);
			request.putStringArray(ConstantsUtils.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return sendAndReadRequestId(service, request);
		}
	}

	private static ResponseCode readResponseCode(Bundle response) {
		return ResponseCode.valueOf(response.getInt(ConstantsUtils.BILLING_RESPONSE_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal()));
	}

	/**
	 * Starts listening to the store's broadcasts and binds to the installed service that answers the
	 * billing action. Called with this object locked.
	 */
	private boolean bindToMarketBillingService() {
		// the platform binds only explicit intents: name the service that offers billing
		Intent intent = new Intent(ConstantsUtils.MARKET_BILLING_SERVICE_ACTION);
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
		if (services == null || services.isEmpty()) {
			Log.w("GooglePaymentsService: no billing service installed");
			return false;
		}
		ServiceInfo service = services.get(0).serviceInfo;
		intent.setClassName(service.packageName, service.name);

		if (!mReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConstantsUtils.ACTION_RESPONSE_CODE);
			filter.addAction(ConstantsUtils.ACTION_NOTIFY);
			filter.addAction(ConstantsUtils.ACTION_PURCHASE_STATE_CHANGED);
			mContext.registerReceiver(mStoreReceiver, filter);
			mReceiverRegistered = true;
		}
		try {
			mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e("GooglePaymentsService: not allowed to bind the billing service", e);
			mBound = false;
		}
		if (!mBound) {
			Log.w("GooglePaymentsService: could not bind to the billing service");
		}
		return mBound;
	}

	/**
	 * Runs the waiting requests. A connection without a billing interface counts as no service:
	 * the waiting requests end as RESULT_SERVICE_UNAVAILABLE and the next request binds again.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		ArrayList<BillingRequest> pending;
		synchronized (this) {
			mService = IMarketBillingService.Stub.asInterface(binder);
			if (mService == null) {
				Log.w("GooglePaymentsService: connected service is not the billing service");
				mContext.unbindService(this);
				mBound = false;
			}
			pending = new ArrayList<BillingRequest>(mPendingRequests);
			mPendingRequests.clear();
		}
		for (BillingRequest request : pending) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(request);
		}
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		Log.w("GooglePaymentsService: billing service disconnected");
		mService = null;
	}

	/**
	 * An answer to a request whose id is not known yet is kept until its request is sent.
	 */
	private void checkResponseCode(long requestId, ResponseCode responseCode) {
		BillingRequest request;
		synchronized (this) {
			request = mSentRequests.remove(requestId);
			if (request == null) {
				mEarlyResponses.put(requestId, responseCode);
			}
		}
		if (request != null) {
			request.responseCodeReceived(responseCode);
		}
	}

	private final BroadcastReceiver mStoreReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConstantsUtils.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
				final String signedData = intent.getStringExtra(ConstantsUtils.INAPP_SIGNED_DATA);
				final String signature = intent.getStringExtra(ConstantsUtils.INAPP_SIGNATURE);
				AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
					@Override
					public void run() {
						purchaseStateChanged(signedData, signature);
					}
				});
			} else if (ConstantsUtils.ACTION_NOTIFY.equals(action)) {
				String notifyId = intent.getStringExtra(ConstantsUtils.NOTIFICATION_ID);
				new GetPurchaseInformation(new String[] {notifyId}).runRequest();
			} else if (ConstantsUtils.ACTION_RESPONSE_CODE.equals(action)) {
				long requestId = intent.getLongExtra(ConstantsUtils.INAPP_REQUEST_ID, ConstantsUtils.BILLING_RESPONSE_INVALID_REQUEST_ID);
				int responseCode = intent.getIntExtra(ConstantsUtils.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal());
				checkResponseCode(requestId, ResponseCode.valueOf(responseCode));
			}
		}
	};

	/**
	 * A transaction nonce from the provider's server, remembered to match the purchase data the
	 * store signs with it; null when the server gives none.
	 */
	private Long fetchNonce() {
		HttpActionResponse response = new ServerRequest(HttpAction.GooglePaymentId).runInSyncMode();
		if (response != null && HttpActionResponse.Status.OK.equals(response.getStatus())) {
			try {
				long nonce = Long.parseLong(response.getResults()[0]);
				mKnownNonces.add(nonce);
				return nonce;
			} catch (NumberFormatException e) {
				Log.w("GooglePaymentsService: nonce is not a number", e);
			}
		} else {
			Log.w("GooglePaymentsService: no transaction nonce from the server");
		}
		return null;
	}

	/**
	 * Sends the store's signed purchase data to the server to check. When it is accepted and
	 * carries one of our nonces, each order is reported and the notified ones are confirmed;
	 * otherwise a VERIFICATION_FAILED state is reported and nothing is confirmed, so the store
	 * notifies again.
	 */
	void purchaseStateChanged(String signedData, String signature) {
		HttpActionResponse response;
		synchronized (HttpAction.GooglePaymentFinalize) {
			HttpAction.GooglePaymentFinalize.setRequestBody(new String[] {signedData, signature});
			response = new ServerRequest(HttpAction.GooglePaymentFinalize).runInSyncMode();
		}
		if (response == null || !HttpActionResponse.Status.OK.equals(response.getStatus())) {
			Log.w("GooglePaymentsService: server refused the purchase data");
			ResponseHandler.purchaseResponse(ConstantsUtils.PurchaseState.VERIFICATION_FAILED, null, 0, null);
			return;
		}
		Log.d("GooglePaymentsService: server accepted the purchase data: " + Arrays.toString(response.getResults()));

		ArrayList<String> notifyIds = new ArrayList<String>();
		try {
			JSONObject data = new JSONObject(signedData);
			if (!mKnownNonces.contains(data.optLong("nonce"))) {
				Log.w("GooglePaymentsService: purchase data with an unknown nonce");
				ResponseHandler.purchaseResponse(ConstantsUtils.PurchaseState.VERIFICATION_FAILED, null, 0, null);
				return;
			}
			JSONArray orders = data.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				if (order.has("notificationId")) {
					notifyIds.add(order.getString("notificationId"));
				}
				ResponseHandler.purchaseResponse(ConstantsUtils.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.getLong("purchaseTime"), order.optString("developerPayload", null));
			}
		} catch (JSONException e) {
			Log.w("GooglePaymentsService: cannot read the purchase data", e);
			ResponseHandler.purchaseResponse(ConstantsUtils.PurchaseState.VERIFICATION_FAILED, null, 0, null);
			return;
		}
		if (!notifyIds.isEmpty()) {
			new ConfirmNotifications(notifyIds.toArray(new String[notifyIds.size()])).runRequest();
		}
	}

	/**
	 * Runs one server action in the calling (worker) thread.
	 */
	private static class ServerRequest extends HttpRequestAsyncTask {
		private final HttpAction mAction;

		ServerRequest(HttpAction action) {
			mAction = action;
		}

		@Override
		public IHttpAction getAction() {
			return mAction;
		}

		@Override
		public void onResponseResult(HttpActionResponse response) {
			// runInSyncMode returns the response itself; this is not reached
		}
	}
}
