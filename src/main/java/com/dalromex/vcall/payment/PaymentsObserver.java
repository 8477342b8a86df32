/*
 * Receives payment results: whether payments are supported and the state of each purchase
 * response.
 */
package com.dalromex.vcall.payment;

public interface PaymentsObserver {

	void onPaymentSupported(boolean supported);

	void onPurchaseResponse(ConstantsUtils.PurchaseState responseCode);
}
