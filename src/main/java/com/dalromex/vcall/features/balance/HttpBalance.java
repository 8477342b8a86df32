/*
 * Fetches the balance over HTTP with the Balance action and passes each result string to the
 * registered listeners. check starts an async request task and returns at once. The task's
 * response callback calls onBalance, which walks the listener set.
 */
package com.dalromex.vcall.features.balance;

import com.dalromex.vcall.http.HttpAction;
import com.dalromex.vcall.http.HttpActionResponse;
import com.dalromex.vcall.http.HttpRequestAsyncTask;
import com.dalromex.vcall.http.IHttpAction;

import java.util.concurrent.CopyOnWriteArraySet;

public class HttpBalance implements IBalanceHandler {
    protected static final int CONNECTION_TIMEOUT = 5 * 1000;

    /**
     * Copy-on-write set: adding the same listener twice keeps one entry, and iteration works on a
     * snapshot, so a listener may unregister itself from inside onBalance.
     */
    private CopyOnWriteArraySet<IBalanceListener> mListeners = new CopyOnWriteArraySet<IBalanceHandler.IBalanceListener>();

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
                return HttpAction.Balance;
            }

            @Override
            public void onResponseResult(HttpActionResponse response) {
                // Only an OK status notifies listeners. Every result is forwarded in order, so a
                // response with two results gives two onBalance calls.
                if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
                    for (String result : response.getResults()) {
                        onBalance(result);
                    }
                }
            }
        };
        task.execute();
    }

    private void onBalance(String balance) {
        for (IBalanceListener l : mListeners) {
            l.onBalance(balance);
        }
    }

	// TODO: implement this method...
	@Override
	public String getCurrentBalance() {
		return null;
	}
}
