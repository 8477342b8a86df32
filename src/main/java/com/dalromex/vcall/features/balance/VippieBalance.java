/*
 * Fetches the balance from a billing web service with the user's stored credentials and caches it.
 * Both check triggers call checkBalance, which posts the request on a new thread.
 * handleBalanceResponse then parses the JSON reply, stores the bt value in currentValue and
 * notifies listeners on that same background thread.
 */
package com.dalromex.vcall.features.balance;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.http.FastPostHttp;
import com.jalvatra.settings.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class VippieBalance implements IBalanceHandler {
    private CopyOnWriteArraySet<IBalanceListener> mListeners = new CopyOnWriteArraySet<IBalanceHandler.IBalanceListener>();
    private static final String WS_BALANCE_LINK = "https://billing.example/balance.ashx";
    private static final String JSON_BALANCE = "bt";
    /**
     * Volatile because the background thread writes it while getCurrentBalance may read it from
     * another thread; it stays null until a reply parses.
     */
    private volatile String currentValue = null;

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
    public void check(OnAction action, final String... params) {
        switch (action) {
        case ON_REGISTRATION:
        case REFRESH:
            checkBalance();
            break;

        default:
            break;
        }
    }

    /**
     * Each call starts its own thread, so two quick checks run two requests and whichever reply is
     * handled last sets currentValue.
     */
    private void checkBalance() {
        Thread th = new Thread() {
            public void run() {
                FastPostHttp post = new FastPostHttp();
                Settings settings = VippieApplication.getSettings();
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // Credentials go as form fields l and p, read from Settings at the moment the
                // thread runs.
                nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
                nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
                String response = post.request(nameValuePairs, WS_BALANCE_LINK);
                handleBalanceResponse(response);
            }
        };
        th.start();
    }

	private void handleBalanceResponse(String response) {
		try {
			JSONObject jObject = new JSONObject(response);
			// getString throws if bt is absent, so a reply without it is, like malformed JSON,
			// printed and notifies no one.
			String balance = jObject.getString(JSON_BALANCE);
			currentValue = balance;
			onBalance(balance);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void onBalance(String balance) {
		for (IBalanceListener l : mListeners) {
			l.onBalance(balance);
		}
	}

	@Override
	public String getCurrentBalance() {
		
		return currentValue;
	}	
	
}
