/*
 * Stand-in for the Amazon Appstore in-app purchasing SDK (com.amazon.inapp.purchasing): the answer
 * to a purchase request; the receipt is null unless the purchase succeeded.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

	public enum PurchaseRequestStatus {
		SUCCESSFUL,
		FAILED,
		INVALID_SKU
	}

	private final String mUserId;
	private final PurchaseRequestStatus mStatus;
	private final Receipt mReceipt;

	PurchaseResponse(String userId, PurchaseRequestStatus status, Receipt receipt) {
		mUserId = userId;
		mStatus = status;
		mReceipt = receipt;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return mStatus;
	}

	public String getUserId() {
		return mUserId;
	}

	public Receipt getReceipt() {
		return mReceipt;
	}
}
