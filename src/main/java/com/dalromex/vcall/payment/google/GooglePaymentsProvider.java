/*
 * Adapts Google in-app billing to PaymentsProvider: a GooglePaymentsService built in the
 * constructor sends the billing requests, and the RechargePurchaseObserver that
 * setAction(RECHARGE) creates is registered with ResponseHandler to receive their results.
 * registerObserver, unregisterObserver and close keep that registration and the service binding in
 * step with the provider's lifecycle.
 */
package com.dalromex.vcall.payment.google;

import android.content.Context;

import com.dalromex.vcall.payment.PaymentsObserver;
import com.dalromex.vcall.payment.PaymentsProvider;

public class GooglePaymentsProvider extends PaymentsProvider {
	
	private final Context mContext;
	
	private GooglePaymentsService mBillingService;
	
	private PurchaseObserver mPurchaseObserver;

	public GooglePaymentsProvider(Context context) {
		super(context);
		mContext = context;

		// Create the service that talks to the billing service
		mBillingService = new GooglePaymentsService();
		mBillingService.setContext(context);

	}
	
	@Override
	public void setAction(PaymentAction action) {
		switch(action) {
		case RECHARGE:
			mPurchaseObserver = new RechargePurchaseObserver(mContext, mPaymentsObserver);
			// The observer captures mPaymentsObserver as it stands now.
			ResponseHandler.register(mPurchaseObserver);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean isPaymentsSupported() {
		// Returns false when no billing service exists; otherwise returns the service's own
		// answer.
		return mBillingService != null ? mBillingService.checkBillingSupported() : false;
	}
	
	@Override
	public boolean requestPurchase(String productId) {
		return mBillingService != null ? mBillingService.requestPurchase(productId, null) : false;
	}

	@Override
	public void close() {
        super.close();
        if (mBillingService != null) {
            // Releases the billing service binding once the provider is closed.
            mBillingService.unbind();
        }
	}

	@Override
	public void registerObserver(PaymentsObserver paymentsObserver) {
		super.registerObserver(paymentsObserver);

		// Re-registers the observer last created by setAction with ResponseHandler.
		ResponseHandler.register(mPurchaseObserver);
	}

	@Override
	public void unregisterObserver() {
        super.unregisterObserver();
        ResponseHandler.unregister(mPurchaseObserver);
	}
	
	@Override
	public void restoreTransaction() {
        if (mBillingService != null) {
            mBillingService.restoreTransactions();
        }
	}

}
