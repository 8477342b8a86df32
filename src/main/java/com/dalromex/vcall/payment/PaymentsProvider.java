/*
 * Base for payment back ends, where subclasses implement support checks, purchases, the current
 * action and restores, and report results to one registered observer. Only one observer is held at
 * a time; registering replaces it and close unregisters it.
 */
package com.dalromex.vcall.payment;

import android.content.Context;

public abstract class PaymentsProvider {
	
	protected Context mContext;
	/**
	 * Starts as a no-op stub, so a subclass can report results before any observer registers.
	 */
	protected PaymentsObserver mPaymentsObserver = new PaymentsObserverStub();
	
	public static class PaymentsObserverStub implements PaymentsObserver {

		@Override
		public void onPaymentSupported(boolean supported) {
			// stub
		}

		@Override
		public void onPurchaseResponse(ConstantsUtils.PurchaseState responseCode) {
			// stub
		}
		
	}

	/**
	 * RECHARGE is the only action a subclass can be given through setAction.
	 */
	public enum PaymentAction {
		RECHARGE
	}

	protected PaymentsProvider(Context context) {
		mContext = context;
	}

	public abstract boolean isPaymentsSupported();
	public abstract boolean requestPurchase(String planId);
	public abstract void setAction(PaymentAction action);
	public abstract void restoreTransaction();
	/**
	 * Replaces any earlier observer, so only the latest one receives results.
	 */
	public void registerObserver(PaymentsObserver paymentsObserver) {
		mPaymentsObserver = paymentsObserver;
	}
	public void unregisterObserver() {
		mPaymentsObserver = null;
	}
	public void close() {
		unregisterObserver();
	}
	
}
