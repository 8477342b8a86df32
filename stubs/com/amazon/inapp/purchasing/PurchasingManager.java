/*
 * Stand-in for the Amazon Appstore in-app purchasing SDK (com.amazon.inapp.purchasing), whose
 * store app is not present. It acts as a sandbox store with one signed-in user who never pays:
 * the user id request succeeds, every purchase request ends FAILED with no receipt. Answers are
 * delivered to the registered observer on the main thread, after the request call returns.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class PurchasingManager {
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static final AtomicLong sNextRequestId = new AtomicLong(1);
	// the stand-in store's one user, new for each run of the process
	private static final String sUserId = UUID.randomUUID().toString();
	private static BasePurchasingObserver sObserver;

	private PurchasingManager() {
	}

	public static synchronized void registerObserver(final BasePurchasingObserver observer) {
		sObserver = observer;
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				observer.onSdkAvailable(true);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = nextRequestId();
		deliver(new Delivery() {
			@Override
			public void to(BasePurchasingObserver observer) {
				observer.onGetUserIdResponse(new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = nextRequestId();
		deliver(new Delivery() {
			@Override
			public void to(BasePurchasingObserver observer) {
				observer.onPurchaseResponse(new PurchaseResponse(sUserId, PurchaseResponse.PurchaseRequestStatus.FAILED, null));
			}
		});
		return requestId;
	}

	private static String nextRequestId() {
		return String.valueOf(sNextRequestId.getAndIncrement());
	}

	private interface Delivery {
		void to(BasePurchasingObserver observer);
	}

	/**
	 * With no observer registered when the answer is due, the answer is dropped.
	 */
	private static void deliver(final Delivery delivery) {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				BasePurchasingObserver observer;
				synchronized (PurchasingManager.class) {
					observer = sObserver;
				}
				if (observer != null) {
					delivery.to(observer);
				}
			}
		});
	}
}
