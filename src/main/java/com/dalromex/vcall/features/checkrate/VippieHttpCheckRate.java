/*
 * Asks the web service for the call rate, SMS rate and destination name of one number, then
 * reports them to every registered listener. check runs an asynchronous task. Its buildHttpRequest
 * posts the number as form field "n" with Basic authorization and a user-agent. Its
 * onResponseResult parses the first result string as JSON. Values found under "cr" and "sr" become
 * one RateInfo for each listener. A missing, non-OK or unparsable reply sends onError to each
 * listener instead.
 */
package com.dalromex.vcall.features.checkrate;

import com.dalromex.vcall.http.HttpAction;
import com.dalromex.vcall.http.HttpActionResponse;
import com.dalromex.vcall.http.HttpRequestAsyncTask;
import com.dalromex.vcall.http.IHttpAction;
import com.dalromex.vcall.http.ResellerHttpAuthorizationHelper;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class VippieHttpCheckRate implements ICheckRateHandler {

    /**
     * Each rate sits in its own object, "cr" for calls and "sr" for SMS, with the value under "r".
     * The destination name "d" is read only from inside "cr".
     */
    private static final String JSON_CALL_RATE_TAG = "cr";
    private static final String JSON_SMS_RATE_TAG = "sr";
    private static final String JSON_RATE_TAG = "r";
    private static final String JSON_DESTINATION = "d";

    /**
     * Duplicate registrations are ignored, and notify loops walk a snapshot, so listeners can
     * unregister during a callback.
     */
    private CopyOnWriteArraySet<ICheckRateListener> mListeners = new CopyOnWriteArraySet<ICheckRateListener>();

    @Override
    public void registerListener(ICheckRateListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(ICheckRateListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    @Override
    public void check(String user, String password, final String number) {
        Log.d("VippieHttpCheckRate: check for number=" + number);

        HttpRequestAsyncTask task = new HttpRequestAsyncTask() {

            @Override
            public IHttpAction getAction() {
                return HttpAction.ResellerCheckRate;
            }

            @Override
            public void onResponseResult(HttpActionResponse response) {
                // All three values start empty, so any tag missing from the reply reaches
                // listeners as "". For example, {"cr":{"r":"0.02","d":"Mobile"}} yields call rate
                // "0.02", destination "Mobile" and SMS rate "".
                String callRate = "";
                String smsRate = "";
                String destination = ""; // destination name

                // A null or non-OK response, or a reply that does not parse, ends in onError.
                if (null != response && HttpActionResponse.Status.OK.equals(response.getStatus())) {
                    try {
                        // An empty results array throws here; the generic catch handles it and the
                        // path ends in onError.
                        Log.e("VippieHttpCheckRate: ws response: " + response.getResults()[0]);
                        JSONObject rates = new JSONObject(response.getResults()[0]);

                        if (rates.has(JSON_CALL_RATE_TAG)) { // check for the call rate tag
                            // A "cr" value that is not an object throws JSONException and ends in
                            // onError.
                            JSONObject callRateObj = rates.getJSONObject(JSON_CALL_RATE_TAG);
                            if (callRateObj.has(JSON_RATE_TAG)) { // check for the "r"
                                                                  // tag in "cr"
                                callRate = callRateObj.getString(JSON_RATE_TAG); // get
                                                                                 // value
                            }
                            // A "d" inside "sr" or at the top level of the reply is not read.
                            if (callRateObj.has(JSON_DESTINATION)) { // check for the
                                                                     // destination tag
                                destination = callRateObj.getString(JSON_DESTINATION); // get value
                            }
                        }

                        if (rates.has(JSON_SMS_RATE_TAG)) { // check for the sms rate tag
                            // A "sr" value that is not an object throws JSONException and ends in
                            // onError.
                            JSONObject callRateObj = rates.getJSONObject(JSON_SMS_RATE_TAG);
                            if (callRateObj.has(JSON_RATE_TAG)) { // check for the "r"
                                                                  // tag in "sr"
                                smsRate = callRateObj.getString(JSON_RATE_TAG); // get
                                                                                // value
                            }
                        }

                        // Listeners are notified inside the try block. If one of them throws, the
                        // generic catch sends onError to every listener, including those already
                        // given the rate.
                        onCheckRate(callRate, smsRate, number, destination);

                    } catch (JSONException e) {

                        Log.e("VippieHttpCheckRate: error parsing json from response", e);
                        onError();

                    } catch (Exception e) {

                        // Covers every failure other than JSON parsing, such as an empty results
                        // array or a listener throwing during onCheckRate.
                        Log.e("VippieHttpCheckRate: error parsing response", e);
                        onError();

                    }
                } else {
                    onError();
                }
            }

            @Override
            public HttpRequestBase buildHttpRequest(IHttpAction action) {

                // Characters that are illegal in the action URL are escaped before the post is
                // built.
                HttpPost httpPost = new HttpPost(StringUtils.urlEscapingIllegalCharacters(action.getUrl()));

                if (null != httpPost) {

                    String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();
                    // The Basic credential comes from a fixed string in this method, encoded with
                    // Base64. Only the user-agent is taken from ResellerHttpAuthorizationHelper.
                    httpPost.setHeader("Authorization", "Basic " + Base64.encodeBytes("YOUR_USER:YOUR_PASSWORD".getBytes()));
                    httpPost.setHeader("User-Agent", userAgent);

                    // Add parameters for the request
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                    // The requested number is the only form field, sent under the name "n".
                    nameValuePairs.add(new BasicNameValuePair("n", number));

                    // Encodes collected parameter list for the HTTP post
                    try {
                        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        // If UTF-8 encoding were rejected, the stack trace is printed and the post
                        // goes out with no body.
                        e1.printStackTrace();
                    }

                }

                return httpPost;
            }
        };

        task.execute();
    }

    /**
     * The requested number is stored as the prefix and the parsed name as the destination.
     * Duration stays null.
     */
    private void onCheckRate(String callRate, String smsRate, String prefix, String destination) {

        RateInfo rateInfo = new RateInfo(destination, callRate, smsRate, null, prefix);

        for (ICheckRateListener l : mListeners) {
            l.onCheckRate(rateInfo);
        }
    }

    /**
     * Called with no details, so listeners cannot tell a transport failure from a parse failure.
     */
    private void onError() {
        for (ICheckRateListener l : mListeners) {
            l.onError();
        }
    }

}
