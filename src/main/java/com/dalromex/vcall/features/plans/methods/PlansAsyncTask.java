/*
 * Base for plan requests run off the UI thread. The subclass names the server method, and the
 * parameter list is built from that name. The list is posted through FastPostHttpUserAuth to
 * methodAddress, and the reply string is passed to the listener on the UI thread. Subclasses
 * extend getNameValuePair to add parameters or override onPostExecute to classify replies
 * differently.
 */
package com.dalromex.vcall.features.plans.methods;

import android.os.AsyncTask;

import com.dalromex.vcall.http.FastPostHttp;
import com.dalromex.vcall.http.FastPostHttpUserAuth;
import com.jalvatra.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class PlansAsyncTask extends AsyncTask<Void, Void, String> {

	protected IPlansResponse mListener;
	
	private static final String baseAddress = "https://www.voipservice.example/";
	private static final String methodAddress = "https://plans.voipservice.example/pl.ashx";

	
	public PlansAsyncTask(IPlansResponse listener) {
		mListener = listener;
	}
	
	abstract protected String getMethodName();
	
	protected List<NameValuePair> getNameValuePair(){
		List<NameValuePair> values = new LinkedList<NameValuePair>();
		// Every request carries the method name under key "m"; subclasses append their own
		// parameters after it.
		values.add(new BasicNameValuePair("m", getMethodName()));
		return values;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		Log.i("PlansAsyncTask start doInBackground()");
		FastPostHttp fastPost = new FastPostHttpUserAuth();
		List<NameValuePair> values = getNameValuePair();
		
		if (values == null) {
			// "001" means the parameter list could not be built. It is not empty, so the base
			// onPostExecute passes it to onResponseReceived.
			return "001";
		} else {
			 return fastPost.request(values, methodAddress);
		}
	}
	
	@Override
	protected void onPostExecute(String result) {
		if (mListener != null) {
			// Only an exact empty string counts as an error here; any other text, including codes
			// such as "001", is treated as a success.
			if (!result.equals("")) {
				mListener.onResponseReceived(result);
			} else {
				mListener.onResponseError(result);
			}
		}
	}
}
