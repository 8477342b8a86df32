/*
 * Holds one phone number with its ISO code, timestamp and status string, built directly or parsed
 * from JSON, where the ISO is read with CountryOffer's key.
 */
package com.dalromex.vcall.features.did;

import com.jalvatra.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DidNumber {
	public String number = "";
	public String iso = "";
	public String timestamp = "";
	public String didStatus = "";
	
	public static final String JSON_CANCEL_NOW = "cn";
	public static final String JSON_NUMBER = "pn";
	public static final String JSON_TIMESTAMP = "ts";
	public static final String JSON_DID_STATUS = "ds";
	
	public static final String STATUS_ACTIVE = "a";
	public static final String STATUS_CANCELED = "c";
	
	
	
	public DidNumber(final String number, final String iso, final String timestamp, final String didStatus) {
		this.number = number;
		this.iso = iso;
		this.timestamp = timestamp;
		this.didStatus = didStatus;
	}
	
	public DidNumber(JSONObject numberJson) {
		// Fields are assigned one at a time, so a missing key logs the error and leaves that field
		// and every later one at the empty default while earlier fields keep their parsed values.
		try {
			this.iso = numberJson.getString(CountryOffer.JSON_CO);
			this.number = numberJson.getString(JSON_NUMBER);
			this.timestamp = numberJson.getString(JSON_TIMESTAMP);
			this.didStatus = numberJson.getString(JSON_DID_STATUS);
		} catch (JSONException e) {
			Log.e("Error parsing number from json ", e);
		}				
	}
}
