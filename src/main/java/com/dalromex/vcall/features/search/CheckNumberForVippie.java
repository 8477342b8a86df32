/*
 * Checks on a new thread whether a phone number belongs to a registered user and reports through
 * the INumberSearch given at construction. Calls come in order: onSearchStart, then found or not
 * found, then onSearchEnd. onSearchEnd runs in a finally block, so it fires even when the reply
 * cannot be parsed. A non-empty reply other than "[]" is read as a JSON array, and its first
 * object becomes the FoundUser.
 */
package com.dalromex.vcall.features.search;

import com.dalromex.vcall.http.FastPostHttp;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckNumberForVippie {

	private INumberSearch listener;

	public static final String SIP_NOT_FOUND = "sip_not_found";
	public static final String FREE_CALL = "free";

	public CheckNumberForVippie(INumberSearch listener) {
		this.listener = listener;

	}

	public void checkForVippie(final String number) {
		Thread inThr = new Thread() {
			@Override
			public void run() {
				listener.onSearchStart();
				String response = null;
				final List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
				// Keeps digits and dots only: "+1 (555) 010-20" becomes "155501020".
				String tel = number.replaceAll("[^0-9.]", "");
				Log.d("check isVippie for number: " + tel);
				nvps.add(new BasicNameValuePair("pn", tel));

				FastPostHttp hp = new FastPostHttp();
				try {
					response = hp.request(nvps, "https://api.service.example/search.ashx");
					// Callbacks get the number as passed in, not the stripped one.
					handleSearchResponse(response, number);
				} catch (JSONException e) {
					// On a parse error neither found nor not found is called; only onSearchEnd
					// follows.
					e.printStackTrace();
				} finally {
					listener.onSearchEnd();
				}
				Log.d("Response for check number is in Vippie: \n" + response);
			}
		};
		inThr.start();
	}

	private void handleSearchResponse(String response, String number) throws JSONException {
		// A null, empty or "[]" reply counts as not found.
		if (!StringUtils.isNullOrEmpty(response) && !response.equals("[]")) {
			Log.d("xxx getting Vippie login ");
			JSONArray resArray = new JSONArray(response);
			JSONObject obj = resArray.getJSONObject(0);
			FoundUser user = new FoundUser(obj);
			listener.onFoundVippieByNb(user);
		} else {
			Log.d("xxx number is not Vippie");
			listener.onNotFoundVippieByNb(number);
		}
	}
}
