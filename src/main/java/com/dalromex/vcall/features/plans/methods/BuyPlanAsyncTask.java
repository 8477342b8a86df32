/*
 * Sends a purchase request for one plan id, reusing the single-plan parameters with the method
 * name "buyPlan", and shows a blocking progress dialog while it runs. When it finishes, a reply
 * made only of digits is treated as an error code and any other text as success.
 */
package com.dalromex.vcall.features.plans.methods;

import android.app.ProgressDialog;
import android.content.Context;

import com.dalromex.vcall.R;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.util.Log;

public class BuyPlanAsyncTask extends GetSinglePlanAsyncTask {

	private ProgressDialog progressDialog;
	private Context mContext;

	public BuyPlanAsyncTask(IPlansResponse listener, int id, Context context) {
		super(listener, id);
		mContext = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(mContext, null, mContext.getString(R.string.please_wait));
	}

	@Override
	protected String getMethodName() {
		return "buyPlan";
	}
	
	@Override
	protected void onPostExecute(String result) {
		progressDialog.dismiss();
		
		if (StringUtils.isNullOrEmpty(result)) {
			// A null or empty reply becomes "999", which is all digits, so it goes to
			// onResponseError.
			result = "999";
		}
		Log.d("xxxA Buy result is =" + result);
		
		if (mListener != null) {
			if (!isNumeric(result)) {
				mListener.onResponseReceived(result);
			} else {
				mListener.onResponseError(result);
			}
		}
	}
	
	private boolean isNumeric(String str)
	{
	  return str.matches("\\d+");  //digits only
	}
}
