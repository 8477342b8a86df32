package com.dalromex.vcall.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.jalvatra.util.Log;

/**
 * Finds the user's e-mail address among the accounts on the device.
 */
public final class UserEmailFetcher {

	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private UserEmailFetcher() {
	}

	/**
	 * The name of the first Google account that is an e-mail address, or null when there is none
	 * or the accounts cannot be read.
	 */
	public static String getEmail(Context context) {
		try {
			Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
			for (Account account : accounts) {
				if (EmailValidator.isValidEmail(account.name)) {
					return account.name;
				}
			}
		} catch (SecurityException e) {
			Log.w("UserEmailFetcher: accounts not readable: " + e);
		}
		return null;
	}
}
