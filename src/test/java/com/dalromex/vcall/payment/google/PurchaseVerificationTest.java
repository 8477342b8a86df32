/*
 * Creates an account on the test web service, writes its credentials into the app settings and
 * makes the billing service answer purchases as paid, then requests a recharge.
 * RechargePurchaseObserver passes the result to a PaymentsObserver that stores it in mState. The
 * first purchase must come back PURCHASED and raise the balance to 5. Rebroadcasting the recorded
 * purchase-state intents must then give VERIFICATION_FAILED, with the balance unchanged.
 */
package com.dalromex.vcall.payment.google;

import static com.dalromex.vcall.registration.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.android.vending.billing.MarketBillingService;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.payment.ConstantsUtils;
import com.dalromex.vcall.payment.PaymentsObserver;
import com.dalromex.vcall.settings.SettingsEditor;
import com.dalromex.vcall.settings.SettingsManagerImpl;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.StandInWebService;

/** A paid purchase is credited once the provider's server verifies it; the same purchase data again is refused. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseVerificationTest {
	/**
	 * Null means no answer yet. The waits poll for a non-null value, and the test clears it again
	 * before the replay.
	 */
	private final AtomicReference<ConstantsUtils.PurchaseState> mState = new AtomicReference<ConstantsUtils.PurchaseState>();
	private final RechargePurchaseObserver mObserver = new RechargePurchaseObserver(RuntimeEnvironment.getApplication(), new PaymentsObserver() {
		@Override
		public void onPaymentSupported(boolean supported) {
		}

		@Override
		public void onPurchaseResponse(ConstantsUtils.PurchaseState state) {
			mState.set(state);
		}
	});

	private final GooglePaymentsService mService = new GooglePaymentsService();

	@After
	public void tearDown() {
		// sPaid is static, so it is cleared after each test so that later tests do not see
		// purchases answered as paid.
		MarketBillingService.sPaid = false;
		mService.unbind();
		ResponseHandler.unregister(mObserver);
	}

	@Test
	public void replayedPurchaseDataIsRefusedAndNotCreditedTwice() {
		StandInWebService.Account account = Launcher.webService().addAccount("15550145", "secret");
		SettingsManagerImpl.release();
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("settings_key_user_name", "15550145");
		editor.setSetting("settings_key_password", "secret");
		editor.commit();
		Application app = RuntimeEnvironment.getApplication();
		// Set before the request so that the billing service answers this purchase as paid.
		MarketBillingService.sPaid = true;
		ResponseHandler.register(mObserver);
		mService.setContext(app);

		mService.requestPurchase("com.dalromex.vcall.recharge.5.0", null);
		waitUntil("the paid purchase", () -> mState.get() != null);
		assertEquals(ConstantsUtils.PurchaseState.PURCHASED, mState.get());
		// The 5.0 recharge product raises the balance to exactly 5; the delta of 0 allows no
		// rounding.
		assertEquals(5, account.balance, 0);

		// Cleared so the next wait sees only the answer to the replay.
		mState.set(null);
		// Iterates over a copy, so the loop works on a fixed snapshot of the recorded broadcasts
		// while it sends them again.
		for (Intent sent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
			if (ConstantsUtils.ACTION_PURCHASE_STATE_CHANGED.equals(sent.getAction())) {
				app.sendBroadcast(sent);
			}
		}
		waitUntil("the replayed purchase", () -> mState.get() != null);
		// The same purchase data sent a second time is refused, and the balance stays at 5.
		assertEquals(ConstantsUtils.PurchaseState.VERIFICATION_FAILED, mState.get());
		assertEquals(5, account.balance, 0);
	}
}
