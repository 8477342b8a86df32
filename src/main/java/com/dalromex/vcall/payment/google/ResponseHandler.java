package com.dalromex.vcall.payment.google;

import android.app.PendingIntent;

import com.dalromex.vcall.payment.ConstantsUtils;
import com.jalvatra.util.Log;

/**
 * Passes the billing service's answers to the one registered PurchaseObserver. Answers that come
 * while none is registered are logged and dropped; the store sends purchase notifications again
 * until they are confirmed.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	/**
	 * Replaces the registered observer; null leaves none.
	 */
	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * Removes the observer only if it is the registered one, so null or a stale observer changes
	 * nothing.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postBillingSupported(supported);
		} else {
			Log.d("ResponseHandler: billing supported=" + supported + ", no observer");
		}
	}

	static synchronized boolean buyPageIntentResponse(PendingIntent pendingIntent) {
		if (sPurchaseObserver == null) {
			Log.w("ResponseHandler: no observer to open the checkout page");
			return false;
		}
		sPurchaseObserver.startBuyPageActivity(pendingIntent);
		return true;
	}

	static synchronized void purchaseResponse(ConstantsUtils.PurchaseState purchaseState, String productId, long purchaseTime, String developerPayload) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, purchaseTime, developerPayload);
		} else {
			Log.d("ResponseHandler: purchase " + productId + " " + purchaseState + ", no observer");
		}
	}

	static synchronized void responseCodeReceived(GooglePaymentsService.RequestPurchase request, ConstantsUtils.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
		} else {
			Log.d("ResponseHandler: purchase request " + responseCode + ", no observer");
		}
	}

	static synchronized void responseCodeReceived(GooglePaymentsService.RestoreTransactions request, ConstantsUtils.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
		} else {
			Log.d("ResponseHandler: restore transactions " + responseCode + ", no observer");
		}
	}
}
