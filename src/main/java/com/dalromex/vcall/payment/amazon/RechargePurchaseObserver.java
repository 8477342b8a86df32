/*
 * Receives Amazon purchasing SDK callbacks and turns them into PaymentsObserver events. A user-ID
 * response reports whether payments are supported. A purchase response either fails at once or,
 * when SUCCESSFUL with a receipt, starts a server check through VerifyTransactionWebAction, whose
 * onResponseResult maps the server status to the final PurchaseState. A successful Amazon purchase
 * is therefore reported as PURCHASED only after that server verification.
 */
package com.dalromex.vcall.payment.amazon;

import android.app.Activity;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.balance.IBalanceHandler;
import com.dalromex.vcall.http.HttpAction;
import com.dalromex.vcall.http.HttpActionResponse;
import com.dalromex.vcall.http.HttpRequestAsyncTask;
import com.dalromex.vcall.payment.ConstantsUtils;
import com.dalromex.vcall.payment.PaymentsObserver;
import com.jalvatra.util.Log;

public class RechargePurchaseObserver extends BasePurchasingObserver {
	private PaymentsObserver mPaymentsObserver = null;
	
	public RechargePurchaseObserver(Activity activity, PaymentsObserver paymentsObserver) {
		super(activity);
		
		mPaymentsObserver = paymentsObserver; 
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		Log.v("Amazon RechargeObserver:onSdkAvailable recieved: Response:" + isSandboxMode);
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
		Log.v("Amazon RechargeObserver:onGetUserIdResponse recieved: Response:" + getUserIdResponse);
		Log.v("Amazon RechargeObserver:RequestId:" + getUserIdResponse.getRequestId());
		Log.v("Amazon RechargeObserver:IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
		
		// Any status other than SUCCESSFUL counts as unsupported; this is the answer to the
		// request isPaymentsSupported started.
		if(getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
			mPaymentsObserver.onPaymentSupported(true);
		} else {
			Log.v("Amazon RechargeObserver:onGetUserIdResponse: Unable to get user ID.");
			mPaymentsObserver.onPaymentSupported(false);
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		// A null response is reported as FAILED instead of being dereferenced.
		if(purchaseResponse == null) {
			mPaymentsObserver.onPurchaseResponse(ConstantsUtils.PurchaseState.FAILED);
		} else {
			Log.v("Amazon RechargeObserver:onPurchaseResponse PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
			
			switch(purchaseResponse.getPurchaseRequestStatus()) {
			case SUCCESSFUL:
				VerifyTransactionWebAction action = new VerifyTransactionWebAction(true);
				HttpAction httpAction = action.getAction();
				// Without a receipt there is no purchase token to verify, so the purchase is
				// reported as FAILED and no request is sent.
				if(purchaseResponse.getReceipt() == null) {
					mPaymentsObserver.onPurchaseResponse(ConstantsUtils.PurchaseState.FAILED);
					break;
				}
				
				// The body is the Amazon user ID followed by the receipt's purchase token.
				httpAction.setRequestBody(new String[]{purchaseResponse.getUserId(), purchaseResponse.getReceipt().getPurchaseToken()});
				// Runs the task; the outcome is reported later in onResponseResult, not here.
				action.execute(new Void[0]);
				break;
			case INVALID_SKU:
				mPaymentsObserver.onPurchaseResponse(ConstantsUtils.PurchaseState.INVALID_PRODUCT);
				break;
			// Every status except SUCCESSFUL and INVALID_SKU is reported as FAILED.
			default:
				mPaymentsObserver.onPurchaseResponse(ConstantsUtils.PurchaseState.FAILED);
				break;
			}
		}
	}
	
	/**
	 * Posts the purchase details to the HttpAction.AmazonPayment endpoint and translates the
	 * reply; as an inner class it reports to the enclosing mPaymentsObserver.
	 */
	private class VerifyTransactionWebAction extends HttpRequestAsyncTask {
		
		public VerifyTransactionWebAction(boolean displayProgress) {
			super(displayProgress);
		}
		
		@Override
		public HttpAction getAction() {
			return HttpAction.AmazonPayment;
		}

		@Override
		public void onResponseResult(HttpActionResponse response) {
			if(response == null) {
				mPaymentsObserver.onPurchaseResponse(ConstantsUtils.PurchaseState.FAILED);
			} else if(HttpActionResponse.Status.OK.equals(response.getStatus())) {
				Log.d("RechargePurchaseObserver: Transaction verified successfully");
				// A verified purchase triggers a balance refresh before listeners are told it is
				// PURCHASED.
				IBalanceHandler balancehandler = VippieApplication.getFeaturesManager().getBalanceHandler();
				balancehandler.check(IBalanceHandler.OnAction.REFRESH);
				mPaymentsObserver.onPurchaseResponse(ConstantsUtils.PurchaseState.PURCHASED);
			} else if(HttpActionResponse.Status.VERIFICATION_FAIL.equals(response.getStatus())) {
				Log.w("RechargePurchaseObserver: Transaction verification failed with message:" + response.getReasonFail(), response.getException());
				mPaymentsObserver.onPurchaseResponse(ConstantsUtils.PurchaseState.VERIFICATION_FAILED);
			} else {
				Log.w("RechargePurchaseObserver: Transaction verification failed with unknow error:" + response.getReasonFail(), response.getException());
				mPaymentsObserver.onPurchaseResponse(ConstantsUtils.PurchaseState.FAILED);
			}

		}

		
	}
}
