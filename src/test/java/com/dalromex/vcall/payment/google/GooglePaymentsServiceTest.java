/*
 * Runs the billing service on the application context, with a recording PurchaseObserver
 * registered on ResponseHandler. The service checks billing support and requests a purchase. The
 * answers come back to the observer and are collected as strings until two have arrived. A second
 * test maps raw response and purchase-state codes to their enums, with an unknown response code
 * falling back to RESULT_ERROR.
 */
package com.dalromex.vcall.payment.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalromex.vcall.payment.ConstantsUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GooglePaymentsServiceTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * JUnit creates a new test instance for each test method, so each test gets a fresh observer
	 * and a fresh service.
	 */
	private final RecordingObserver mObserver = new RecordingObserver(mApp);
	private final GooglePaymentsService mService = new GooglePaymentsService();

	@After
	public void tearDown() {
		// ResponseHandler is used through static calls, so unregistering after each test stops
		// this test's observer from collecting answers meant for a later test.
		mService.unbind();
		ResponseHandler.unregister(mObserver);
	}

	@Test
	public void theStoreSupportsBillingButAPurchaseEndsUnpaid() throws Exception {
		ResponseHandler.register(mObserver);
		mService.setContext(mApp);

		// These assertions only check that the calls returned true. The outcomes arrive later,
		// through the observer.
		assertTrue(mService.checkBillingSupported());
		assertTrue(mService.requestPurchase("com.dalromex.vcall.recharge.5.0", null));
		awaitEvents(2);

		// The events are compared as sets, so the order in which the two answers arrive does not
		// matter. The purchase ends as RESULT_USER_CANCELED rather than paid.
		assertEquals(new HashSet<String>(Arrays.asList("supported true", "purchase com.dalromex.vcall.recharge.5.0 RESULT_USER_CANCELED")),
				new HashSet<String>(mObserver.mEvents));
	}

	@Test
	public void codesTheStoreDoesNotDefineCountAsErrors() {
		assertEquals(ConstantsUtils.ResponseCode.RESULT_USER_CANCELED, ConstantsUtils.ResponseCode.valueOf(1));
		// 42 is not a defined response code, so valueOf falls back to RESULT_ERROR.
		assertEquals(ConstantsUtils.ResponseCode.RESULT_ERROR, ConstantsUtils.ResponseCode.valueOf(42));
		assertEquals(ConstantsUtils.PurchaseState.REFUNDED, ConstantsUtils.PurchaseState.valueOf(2));
		assertEquals(ConstantsUtils.PurchaseState.FAILED, ConstantsUtils.PurchaseState.valueOf(3));
	}

	/**
	 * Polls up to 500 rounds with a 10 ms sleep, about 5 s, idling the main looper each round so
	 * callbacks posted to the handler can run. A final idle runs anything posted after the last
	 * check. It never fails on timeout, leaving the following assertion to report a shortfall.
	 */
	private void awaitEvents(int count) throws InterruptedException {
		for (int i = 0; i < 500 && mObserver.mEvents.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Posts its callbacks through a handler on the main looper, so they run when the test idles
	 * it. The copy-on-write list lets events be added while the polling loop reads the size.
	 */
	private static class RecordingObserver extends PurchaseObserver {
		final List<String> mEvents = new CopyOnWriteArrayList<String>();

		RecordingObserver(Context context) {
			super(context, new Handler(Looper.getMainLooper()));
		}

		@Override
		public void onBillingSupported(boolean supported) {
			mEvents.add("supported " + supported);
		}

		@Override
		public void onPurchaseStateChange(ConstantsUtils.PurchaseState purchaseState, String itemId, long purchaseTime, String developerPayload) {
			mEvents.add("state " + itemId + " " + purchaseState);
		}

		@Override
		public void onRequestPurchaseResponse(GooglePaymentsService.RequestPurchase request, ConstantsUtils.ResponseCode responseCode) {
			mEvents.add("purchase " + request.mProductId + " " + responseCode);
		}

		@Override
		public void onRestoreTransactionsResponse(GooglePaymentsService.RestoreTransactions request, ConstantsUtils.ResponseCode responseCode) {
			mEvents.add("restore " + responseCode);
		}
	}
}
