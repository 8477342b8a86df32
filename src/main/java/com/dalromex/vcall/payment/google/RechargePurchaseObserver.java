/*
 * Handles Google billing callbacks for recharges and forwards them to a PaymentsObserver. When
 * billing is supported and the first-payment setting is still set, it asks the provider to restore
 * earlier transactions. Once a restore completes with RESULT_OK, that setting is cleared so the
 * restore is not repeated. Purchase state changes refresh the balance on PURCHASED and are
 * forwarded in every case.
 */
package com.dalromex.vcall.payment.google;

import android.content.Context;
import android.os.Handler;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.balance.IBalanceHandler;
import com.dalromex.vcall.payment.ConstantsUtils;
import com.dalromex.vcall.payment.PaymentsObserver;
import com.dalromex.vcall.payment.PaymentsProvider;
import com.jalvatra.util.Log;

public class RechargePurchaseObserver extends PurchaseObserver {
	private Context mContext;
	private PaymentsObserver mPaymentsObserver;

	public RechargePurchaseObserver(Context context, PaymentsObserver paymentsObserver) {
		// new Handler() binds to the Looper of the constructing thread, so this must be built on a
		// thread that has one.
		super(context, new Handler());
		mContext = context;
		mPaymentsObserver = paymentsObserver;
	}

	@Override
	public void onBillingSupported(boolean supported) {
		if(supported) {
			boolean isFirst = VippieApplication.getSettings().getEditor().get("settings_key_first_payment").getValueBoolean();
			if(isFirst) {
				// on the first payment, restore earlier transactions
				PaymentsProvider paymentsProvider = VippieApplication.getFeaturesManager().getPaymentsProvider(mContext);
				paymentsProvider.restoreTransaction();
			}
		}
		
		// The support result is forwarded whether or not a restore was started.
		if(mPaymentsObserver != null) {
			mPaymentsObserver.onPaymentSupported(supported);
		}
	}

	@Override
	public void onPurchaseStateChange(ConstantsUtils.PurchaseState purchaseState, String itemId, long purchaseTime, String developerPayload) {
		if(purchaseState == ConstantsUtils.PurchaseState.PURCHASED) {
			Log.d("GooglePaymentsProvider:onPurchaseStateChange: PURCHASED");
			
			IBalanceHandler balanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
			balanceHandler.check(IBalanceHandler.OnAction.REFRESH);
		} else {
			Log.d("GooglePaymentsProvider: transaction finished with state:" + purchaseState);
		}
		
		// Every purchase state is forwarded, not only PURCHASED.
		mPaymentsObserver.onPurchaseResponse(purchaseState);
	}

	@Override
	public void onRequestPurchaseResponse(GooglePaymentsService.RequestPurchase request, ConstantsUtils.ResponseCode responseCode) {
		// Only logs; the purchase result itself arrives through onPurchaseStateChange.
		if (responseCode == ConstantsUtils.ResponseCode.RESULT_OK) {
			Log.i("GooglePaymentsProvider: purchase request was successfully sent to google checkout");
        } else if (responseCode == ConstantsUtils.ResponseCode.RESULT_USER_CANCELED) {
            Log.i("GooglePaymentsProvider: user canceled purchase");
        } else {
            Log.i(String.format("GooglePaymentsProvider: purchase failed. Response code: %s", responseCode.name()));
        }
	}

	@Override
	public void onRestoreTransactionsResponse(GooglePaymentsService.RestoreTransactions request, ConstantsUtils.ResponseCode responseCode) {
		if (responseCode == ConstantsUtils.ResponseCode.RESULT_OK) {
			Log.d("GooglePaymentsProvider: completed RestoreTransactions request");
			
			// Clearing the flag, then committing, stops onBillingSupported from restoring again;
			// on errors the flag stays set, so the next support check tries again.
			VippieApplication.getSettings().getEditor().setSetting("settings_key_first_payment", false);
			VippieApplication.getSettings().getEditor().commit();
        } else {
        	Log.d("GooglePaymentsProvider: RestoreTransactions error: " + responseCode);
        }
	}
}
