/*
 * Reads the balance out of text passed to check instead of asking a server. On ON_REGISTRATION it
 * scans the given strings for the PortaBilling funds pattern and, on a match, formats the amount
 * and notifies listeners. On REFRESH it unregisters and registers the application again and
 * notifies no one itself.
 */
package com.dalromex.vcall.features.balance;

import com.dalromex.vcall.VippieApplication;
import com.jalvatra.util.Log;

import java.text.DecimalFormat;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortaBalance implements IBalanceHandler {
    /**
     * Group 1 is the amount (digits and dots) and group 2 the currency, up to the next whitespace;
     * find() lets the text sit anywhere inside a string.
     */
    private static final Pattern PATTERN = Pattern.compile("PortaBilling:\\s+available-funds:([0-9\\.]+)\\s+currency:(\\S+)");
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

    private void onBalance(String balance) {
        for (IBalanceListener l : mListeners) {
            l.onBalance(balance);
        }
    }

    @Override
    public void check(OnAction action, String... parameters) {
        switch (action) {
        case ON_REGISTRATION:
            // A null result means no string matched; listeners are then not called, though the
            // null is still logged.
            String balance = parseBalance(parameters);
            if (balance != null) {
                onBalance(balance);
            }
            Log.d(String.format("PortaBalance check() Balance on registration results: %s", balance));
            break;
        case REFRESH:
            Log.d("PortaBalance check() On finish Sip call: re-register action for retrieve balance");
            VippieApplication.unregister();
            VippieApplication.register();
            break;
        default:
            break;
        }
    }

    private String parseBalance(String... params) {
        // Null entries are skipped and the first matching string wins; later strings are not
        // looked at.
        for (String str : params) {
            if (str != null) {
                Matcher matcher = PATTERN.matcher(str);
                if (matcher.find()) {
                    double funds = 0;
                    try {
                        // The digit class also admits input such as "1.2.3", which fails to parse
                        // here and yields "0.00".
                        funds = Double.parseDouble(matcher.group(1));
                    } catch (Exception e) {
                        // unparsable amount, funds stay 0
                    }
                    String currency = matcher.group(2);
                    // For "PortaBilling: available-funds:12.5 currency:USD" this returns "12.50
                    // USD"; the decimal separator follows the default locale.
                    DecimalFormat df = new DecimalFormat("0.00");
                    return String.format("%s %s", df.format(funds), currency);
                }
            }
        }
        return null;
    }
    
    
	@Override
	public String getCurrentBalance() {
		
		return "0";
	}
}
