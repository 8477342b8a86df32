/*
 * Gives ResponseHandler one package-private post method per answer kind; each wraps the matching
 * abstract callback, or the checkout-page launch, in a Runnable on mHandler. Subclasses implement
 * only the four abstract callbacks, and both fields are fixed at construction.
 */
package com.dalromex.vcall.payment.google;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.dalromex.vcall.payment.ConstantsUtils;
import com.jalvatra.util.Log;

/**
 * Receives the answers of the store's billing service. ResponseHandler hands them over from any
 * thread; each callback runs on the thread of the given Handler.
 */
public abstract class PurchaseObserver {
	private final Context mContext;
	/**
	 * Every callback and the checkout launch go through this handler, so they run one at a time on
	 * its thread, in the order they were posted.
	 */
	private final Handler mHandler;

	public PurchaseObserver(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(ConstantsUtils.PurchaseState purchaseState, String itemId, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(GooglePaymentsService.RequestPurchase request, ConstantsUtils.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(GooglePaymentsService.RestoreTransactions request, ConstantsUtils.ResponseCode responseCode);

	/**
	 * Opens the store's checkout page for a purchase request. The page answers the service, which
	 * reports the outcome later by broadcast.
	 */
	void startBuyPageActivity(final PendingIntent pendingIntent) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// An empty fill-in intent and zero flag values leave the sender's own intent
					// unchanged; no result comes back to this context.
					mContext.startIntentSender(pendingIntent.getIntentSender(), new Intent(), 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					// A failed launch is only logged, and no observer callback follows it.
					Log.e("PurchaseObserver: cannot open the checkout page", e);
				}
			}
		});
	}

	void postBillingSupported(final boolean supported) {
		// The argument is final so the posted Runnable can carry it to the handler thread after
		// this method returns.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final ConstantsUtils.PurchaseState purchaseState, final String itemId, final long purchaseTime, final String developerPayload) {
		// All four values are captured the same way and delivered together in one callback.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, purchaseTime, developerPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final GooglePaymentsService.RequestPurchase request, final ConstantsUtils.ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	void postRestoreTransactionsResponse(final GooglePaymentsService.RestoreTransactions request, final ConstantsUtils.ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
