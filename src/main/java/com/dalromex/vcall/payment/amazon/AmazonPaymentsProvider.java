/*
 * Adapts the Amazon in-app purchasing SDK to PaymentsProvider: requests go out through the static
 * PurchasingManager, and their results come back later through the RechargePurchaseObserver that
 * setAction(RECHARGE) registers. So setAction(RECHARGE) has to come first for any result to reach
 * mPaymentsObserver.
 */
package com.dalromex.vcall.payment.amazon;

import android.app.Activity;
import android.content.Context;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.dalromex.vcall.payment.PaymentsProvider;

public class AmazonPaymentsProvider extends PaymentsProvider {
	
	private Context mContext;
	private RechargePurchaseObserver mRechargePurchaseObserver;
	
	public AmazonPaymentsProvider(Context context) {
		super(context);
		mContext = context;
	} 
	
	@Override
	public void setAction(PaymentAction action) {
		switch(action) {
		case RECHARGE:
			// Needs mContext to be an Activity, or the cast throws; the observer keeps the
			// mPaymentsObserver held at this moment.
			mRechargePurchaseObserver = new RechargePurchaseObserver((Activity)mContext, mPaymentsObserver);
			PurchasingManager.registerObserver(mRechargePurchaseObserver);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean isPaymentsSupported() {
		PurchasingManager.initiateGetUserIdRequest();
		// Always true; the real answer reaches onPaymentSupported later, from onGetUserIdResponse.
		return true;
	}
	
	@Override
	public boolean requestPurchase(String productId) {
		PurchasingManager.initiatePurchaseRequest(productId);
		return true;
	}

    @Override
    public void restoreTransaction() {
    	//Amazon not restore purchases
    }
}
