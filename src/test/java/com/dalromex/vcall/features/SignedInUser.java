/*
 * Registers a phone number with the web service held by Launcher and leaves the app signed in as
 * that number. If the service has no account for the number, FastPostHttp sends two registration
 * posts: the first with code "-1", the second with the code the service holds pending for that
 * number. After these posts the account exists. MoreMenu.signedIn and the registration username
 * setting then make the app act as that number.
 */
package com.dalromex.vcall.features;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.http.FastPostHttp;
import com.dalromex.vcall.settings.SettingsEditor;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import webservice.StandInWebService;
import webservice.StandInWebService.Account;

/** A number registered on the web-service stand-in, with the settings its registration leaves in the app. */
public final class SignedInUser {

	private SignedInUser() {
	}

	public static Account register(String number) {
		StandInWebService service = Launcher.webService();
		Account account = service.account(number);
		// An already registered number skips both posts, so register can be called again for the
		// same number and returns the existing account.
		if (account == null) {
			post(number, "-1");
			post(number, service.pendingCode(number));
			account = service.account(number);
		}
		MoreMenu.signedIn(account, number);
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("settings_key_registration_username", number);
		editor.commit();
		return account;
	}

	/**
	 * Sends the number, the code and a password derived from the number as form parameters.
	 */
	private static void post(String number, String code) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pn", number));
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("p", "secret" + number));
		new FastPostHttp().request(params, "https://api.example/register.ashx");
	}
}
