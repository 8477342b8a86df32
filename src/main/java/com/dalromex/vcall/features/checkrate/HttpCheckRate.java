/*
 * Looks up the call rate for one number with an asynchronous HTTP task, then reports the outcome
 * to every registered listener. check builds an anonymous task. Its getAction supplies the
 * CheckRate action with the number set on it. When the task reports back, an OK response is
 * unpacked into a RateInfo and passed to each listener. The listener set is the only state that
 * callers and the response callback share.
 */
package com.dalromex.vcall.features.checkrate;

import com.dalromex.vcall.http.HttpAction;
import com.dalromex.vcall.http.HttpActionResponse;
import com.dalromex.vcall.http.HttpRequestAsyncTask;
import com.dalromex.vcall.http.IHttpAction;
import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

public class HttpCheckRate implements ICheckRateHandler {

    /**
     * A copy-on-write set ignores duplicate registrations, and the notify loops iterate a
     * snapshot, so a listener may unregister from inside its own callback.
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
        Log.d("HttpCheckRate: check for number=" + number);
        HttpRequestAsyncTask task = new HttpRequestAsyncTask() {

            @Override
            public IHttpAction getAction() {
                IHttpAction action = HttpAction.CheckRate;
                // The number goes into the action through setUrl before the action is handed to
                // the task.
                action.setUrl(number);
                return action;
            }

            @Override
            public void onResponseResult(HttpActionResponse response) {
                // Only an OK status gives a rate. Any other status ends in onError.
                if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
                    onCheckRate(response.getResults());
                } else {
                    onError();
                }
            }
        };
        task.execute();
    }

    /**
     * Response in counterparties array
     * counterparties[0] == destination
     * counterparties[1] == rate
     * 
     * @param counterparties
     */
    private void onCheckRate(String[] counterparties) {
        // The results array needs at least two entries; with fewer, the index throws here. The
        // first entry is stored as the destination. The four-argument constructor leaves duration
        // and prefix null and sets the SMS rate to "-1".
        String prefix = counterparties[0];
        String rate = counterparties[1];

        RateInfo rateInfo = new RateInfo(prefix, rate, null, null);

        for (ICheckRateListener l : mListeners) {
            l.onCheckRate(rateInfo);
        }
    }

    private void onError() {
        for (ICheckRateListener l : mListeners) {
            l.onError();
        }
    }

}
