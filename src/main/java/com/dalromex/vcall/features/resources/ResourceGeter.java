/*
 * Fetches a text resource by key on a new thread, posting the key as "k" with an Accept-Language
 * header, and passes the outcome to the IResourceProvider set beforehand. A reply is read as JSON
 * and its "t" field becomes the text. A reply of three characters or fewer gives
 * PROBLEM_GETING_RESOURCE.
 */
package com.dalromex.vcall.features.resources;

import com.dalromex.vcall.http.FastPostHttpHeader;
import com.dalromex.vcall.http.FastPostHttpUserAuth;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceGeter {

	private static final String WS_RESOURCE_LINK = "https://api.service.example/res.ashx";
	public static final String PROBLEM_GETING_RESOURCE = "";
	public static final String RESOURCE_KEY_WHO_RECOMENDED = "tf";
	public static final String RESOURCE_KEY_RESPONSE = "t";
	protected IResourceProvider mProvider;

	public void setResourceProvider(IResourceProvider provider) {
		mProvider = provider;
	}

	/**
	 * Returns true at once, before the request runs; the provider must be set first, as it is
	 * called without a null check.
	 */
	public boolean provideStringResource(final String key,final String language) {
		Thread inThr = new Thread() {
			public void run() {
				String res = doStringResourceGet(key, language);
				mProvider.onResource(res);
			}

		};
		inThr.start();
		return true;
	}

	private String doStringResourceGet(String key, String language) {
		Log.i("Resource geter: get res for: "+key+" language: "+language);

		String ret = "";
		final List<NameValuePair> nvps = new ArrayList<NameValuePair>(1);
		nvps.add(new BasicNameValuePair("k", key));
		FastPostHttpUserAuth hp = new FastPostHttpUserAuth();

		if (nvps != null) {
			try {
				ArrayList<FastPostHttpHeader> headers = new ArrayList<FastPostHttpHeader>(1);
				headers.add(new FastPostHttpHeader("Accept-Language", language));
				ret = hp.request(nvps, WS_RESOURCE_LINK, headers);
				Log.d("response: " + ret);
			} catch (Exception ex) {
				Log.e(ex);
				// On a failed post, the still-empty ret is returned, and the provider receives it
				// as the text.
				return ret;
			}
		}
		// Example: {"t":"Hello"} yields "Hello"; a reply "err" has three characters and yields
		// PROBLEM_GETING_RESOURCE.
		if (ret.length() > 3) {

			try {
				JSONObject jsonObject = new JSONObject(ret);
				return jsonObject.getString(RESOURCE_KEY_RESPONSE);
			} catch (JSONException e) {
				Log.e("Problem parsing resource response: ", e);
			}
		} else {
			return PROBLEM_GETING_RESOURCE;
		}
		// Reached only when parsing fails, so the raw reply text is passed on.
		return ret;
	}

}
