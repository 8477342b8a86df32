package com.dalromex.vcall.features;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.dalromex.vcall.features.balance.VippieBalance;
import com.dalromex.vcall.payment.PaymentsProvider;
import com.dalromex.vcall.payment.google.GooglePaymentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeaturesManagerTest {

	@Test
	public void sharesOneBalanceHandlerAndOnePaymentsProviderPerContext() {
		FeaturesManager manager = FeaturesManager.getInstance();
		assertTrue(manager.getBalanceHandler() instanceof VippieBalance);
		assertSame(manager.getBalanceHandler(), FeaturesManager.getInstance().getBalanceHandler());

		Context first = RuntimeEnvironment.getApplication();
		Context second = new ContextWrapper(first);
		PaymentsProvider provider = manager.getPaymentsProvider(first);
		assertTrue(provider instanceof GooglePaymentsProvider);
		assertSame(provider, manager.getPaymentsProvider(first));
		PaymentsProvider other = manager.getPaymentsProvider(second);
		assertNotSame(provider, other);
		assertSame(other, manager.getPaymentsProvider(second));
	}
}
