/*
 * Builds the provider on an activity that has been fully set up and records each observer callback
 * as a string. It asserts the order of events: support is reported as true, yet a recharge
 * purchase ends as FAILED. Idling the main looper lets any callbacks posted there run before the
 * assertion.
 */
package com.dalromex.vcall.payment.amazon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalromex.vcall.payment.ConstantsUtils;
import com.dalromex.vcall.payment.PaymentsObserver;
import com.dalromex.vcall.payment.PaymentsProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonPaymentsProviderTest {

	@Test
	public void paymentsAreSupportedButARechargeIsNotPaid() {
		final List<String> events = new ArrayList<String>();
		AmazonPaymentsProvider provider = new AmazonPaymentsProvider(Robolectric.buildActivity(Activity.class).setup().get());
		provider.registerObserver(new PaymentsObserver() {
			@Override
			public void onPaymentSupported(boolean supported) {
				events.add("supported " + supported);
			}

			@Override
			public void onPurchaseResponse(ConstantsUtils.PurchaseState state) {
				events.add("purchase " + state);
			}
		});
		provider.setAction(PaymentsProvider.PaymentAction.RECHARGE);

		// Both requests are made before the looper idles, so the expected list also pins that the
		// support answer is recorded ahead of the purchase result.
		provider.isPaymentsSupported();
		provider.requestPurchase("com.dalromex.vcall.recharge.5.0");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("supported true", "purchase FAILED"), events);
	}
}
