/*
 * Asks a reseller web service for the balance over an authenticated POST and caches the result.
 * check starts an async task whose buildHttpRequest adds Basic authorization and a User-Agent
 * header. The task's onResponseResult parses the first result as JSON and hands the bt value to
 * onBalance. onBalance stores the value before notifying listeners, and getCurrentBalance returns
 * that cached value, which is null until a first successful response.
 */
package com.dalromex.vcall.features.balance;

import com.dalromex.vcall.http.HttpAction;
import com.dalromex.vcall.http.HttpActionResponse;
import com.dalromex.vcall.http.HttpRequestAsyncTask;
import com.dalromex.vcall.http.IHttpAction;
import com.dalromex.vcall.http.ResellerHttpAuthorizationHelper;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.jivesoftware.smack.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class ResellerHttpBalance implements IBalanceHandler {
    
    protected static final int CONNECTION_TIMEOUT = 5 * 1000;

    protected static final String JSON_BALANCE_TAG = "bt";

    private CopyOnWriteArraySet<IBalanceListener> mListeners = new CopyOnWriteArraySet<IBalanceHandler.IBalanceListener>();
    /**
     * Last balance received; written from the task's response callback and read by
     * getCurrentBalance.
     */
    private String mCurrentBalance;

    @Override
    public void registerListener(IBalanceListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(IBalanceListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    @Override
    public void check(OnAction action, String... params) {

        // TODO handle params

        HttpRequestAsyncTask task = new HttpRequestAsyncTask() {

			@Override
            public IHttpAction getAction() {
				return HttpAction.ResellerBalance;
            }

            @Override
            public void onResponseResult(HttpActionResponse response) {

                // A null response or a non-OK status is ignored, leaving the cached balance
                // unchanged.
                if (response != null && HttpActionResponse.Status.OK.equals(response.getStatus())) {

                    try {

                        Log.e("ResellerHttpBalance: ws response: " + response.getResults()[0]);

                        // Only the first result string is read. A reply without a bt key changes
                        // nothing, and malformed JSON is logged and dropped.
                        JSONObject rates = new JSONObject(response.getResults()[0]);

                        if (rates.has(JSON_BALANCE_TAG)) {

                            String balance = rates.getString(JSON_BALANCE_TAG);

                            onBalance(balance);
                        }

                    } catch (JSONException e) {
                        Log.e("ResellerHttpBalance: error parsing json from response" + e);
                    }
                }

            }

            @Override
            public HttpRequestBase buildHttpRequest(IHttpAction action) {

				HttpPost httpPost = new HttpPost(StringUtils.urlEscapingIllegalCharacters(action.getUrl()));

                if (httpPost != null) {

                    // The helper's string is Base64 encoded from its bytes in the platform default
                    // charset, forming the Basic scheme value.
                    String resellerAuthorization = ResellerHttpAuthorizationHelper.getResellerAuthorizationString();
                    String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();

                    httpPost.setHeader("Authorization", "Basic " + Base64.encodeBytes(resellerAuthorization.getBytes()));
                    httpPost.setHeader("User-Agent", userAgent);
                }

                return httpPost;
            }
        };
        task.execute();
    }

    private void onBalance(String balance) {
        // Cached first so that a listener calling getCurrentBalance from onBalance already sees
        // the new value.
        mCurrentBalance = balance;

        for (IBalanceListener l : mListeners) {
            l.onBalance(balance);

        }
    }

    @Override
    public String getCurrentBalance() {

        return mCurrentBalance;
    }
}
