/*
 * Fetches call and SMS rates for a country code on a background thread and hands them to a
 * registered callback. Each request posts the code to a web service, parses the JSON reply into a
 * RateEntries object and calls the callback on that worker thread. The callback is used without a
 * null check, so setRatesProvider must run before provideCountryRates.
 */
package com.dalromex.vcall.features.rates;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.http.FastPostHttp;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatesProvider {

	private static final String RATES_WS_LINK = "https://api.example/rates.ashx";
	
	/**
	 * Keys of the reply JSON: the first two name arrays, and each array element holds a
	 * description and a rate under the last two.
	 */
	private static final String JSON_CALL_RATES = "cr";
	private static final String JSON_SMS_RATES = "sr";
	private static final String JSON_DESCRIPTION = "d";
	private static final String JSON_RATE = "r";
	
	private static final int MESSAGE_CHECK_RATE = 0;
	
	private IRatesProvider mProvider;
	
	private Context mContext;
	
	public RatesProvider(Context context){
		mContext = context;
	}
	
	public void setRatesProvider(IRatesProvider provider){
		mProvider = provider;
	}
	
	/**
	 * Returns at once and starts a new thread per call, so overlapping calls may deliver their
	 * results in any order.
	 */
	public void provideCountryRates(final String countryCode){
		Thread t = new Thread(){
			public void run(){
				String response = handleRateCheck(countryCode);
				handleResponse(response);
			}
		};
		t.start();
	}
	
	/**
	 * Bound to the Looper of the thread that constructs this object, which therefore must have
	 * one; the error toast is shown on that thread.
	 */
	private Handler mHandler = new Handler(){
	};
	
	/**
	 * Any exception from the request is logged and swallowed, leaving null as the result.
	 */
	private String handleRateCheck(final String countryCode){
		
		String response = null;
		List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>(1);
		VippieApplication.getSettings();
		nameValuePairs.add(new BasicNameValuePair("cc", countryCode));
		FastPostHttp http = new FastPostHttp ();
		
		try{
			response = http.request(nameValuePairs, RATES_WS_LINK);
		}catch (Exception e) {
			Log.e("Error setting voicemail attachmend send email ", e );
		}
		return response;
	}
	
	/**
	 * Calls back even on a null reply or a JSON error, then with empty lists; entries parsed
	 * before a JSON error stay, so lists can be partial.
	 */
	private void handleResponse(String response){
		
		Log.d("RatesActivity: ws response: " + response);
		RateEntries entries = new RateEntries();
		
		if(response != null){
			try{
				JSONObject rates = new JSONObject(response);
				//parse rates
				//handle call rates if exists parse them into list
				if(rates.has(JSON_CALL_RATES)){
					JSONArray callRates = rates.getJSONArray(JSON_CALL_RATES);
					for(int i = 0; i < callRates.length(); i++){
						JSONObject temp = callRates.getJSONObject(i);
						// A "$" prefix is added here, so {"d":"Mobile","r":"0.05"} becomes
						// ("Mobile", "$0.05").
						entries.addCallRateEntry(new RateEntry(temp.getString(JSON_DESCRIPTION), 
								"$" + temp.getString(JSON_RATE)));
					}
				}
				
				if(rates.has(JSON_SMS_RATES)){
					JSONArray smsRates = rates.getJSONArray(JSON_SMS_RATES);
					for(int i = 0; i < smsRates.length(); i++){
						JSONObject temp = smsRates.getJSONObject(i);
						entries.addSmsRateEntry(new RateEntry(temp.getString(JSON_DESCRIPTION), 
								"$" + temp.getString(JSON_RATE)));
					}
				}
				
			}catch (JSONException e) {
				Log.e("RatesActivity: error parsing json from response" + e);
			}
		} else {
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					Toast toast = Toast.makeText(mContext, mContext.getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG);
					toast.show();
				}
			});
		}
		mProvider.onRates(entries);
	}
}
