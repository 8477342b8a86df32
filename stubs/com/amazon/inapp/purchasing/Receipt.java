/*
 * Stand-in for the Amazon Appstore in-app purchasing SDK (com.amazon.inapp.purchasing): the
 * receipt of a successful purchase, whose token the app's server checks. The stand-in store
 * never sells, so it issues none.
 */
package com.amazon.inapp.purchasing;

public class Receipt {
	private final String mPurchaseToken;

	Receipt(String purchaseToken) {
		mPurchaseToken = purchaseToken;
	}

	public String getPurchaseToken() {
		return mPurchaseToken;
	}
}
