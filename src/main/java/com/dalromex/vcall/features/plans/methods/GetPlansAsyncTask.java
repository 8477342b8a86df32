/*
 * Fetches the plan list with the method name "getPlans" while a progress dialog built from the
 * given context is shown, and keeps the base class's routing of the result.
 */
package com.dalromex.vcall.features.plans.methods;

import android.app.ProgressDialog;
import android.content.Context;

import com.dalromex.vcall.R;

public class GetPlansAsyncTask extends PlansAsyncTask {

	private ProgressDialog progressDialog;
	private Context mContext;
	
	public GetPlansAsyncTask(IPlansResponse listener, Context context) {
		super(listener);
		mContext = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is created here and dismissed in onPostExecute, so both steps run on the UI
		// thread, one before and one after the background request.
		progressDialog = ProgressDialog.show(mContext, null, mContext.getString(R.string.profile_progress_message));
	}
	
	@Override
	protected void onPostExecute(String result) {
		// The dialog is dismissed first; the base class then routes the result to the listener.
		progressDialog.dismiss();
		super.onPostExecute(result);
	}

	@Override
	protected String getMethodName() {
		return "getPlans";
	}

}
