/*
 * Requests one plan by id by adding a "pm" parameter to the base parameter list, holding a JSON
 * object whose only key is "id". Subclasses change only the method name and so reuse these
 * parameters.
 */
package com.dalromex.vcall.features.plans.methods;

import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSinglePlanAsyncTask extends PlansAsyncTask {

	protected int id;
	
	public GetSinglePlanAsyncTask(IPlansResponse listener, int id) {
		super(listener);
		this.id = id;
	}
	
	@Override
	protected String getMethodName() {
		return "getPlan";
	}

	@Override
	protected List<NameValuePair> getNameValuePair() {
        List<NameValuePair> values = super.getNameValuePair();
        
    	JSONObject json = new JSONObject();
		try {
			json.put("id", id);
		
	        values.add(new BasicNameValuePair("pm", json.toString()));
	        
		} catch (JSONException e) {
			Log.w("Problem with parsing JSON in GetSinglePlanAsyncTask", e);
			// A null list makes doInBackground skip the HTTP request and return "001" instead.
			values = null;
		}
		return values;
		
	}
	

}
