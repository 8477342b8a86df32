package com.dalromex.vcall.contacts;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.http.FastPostHttp;
import com.dalromex.vcall.settings.SettingsEditor;
import com.dalromex.vcall.settings.SettingsManagerImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import webservice.StandInWebService;

/** Accounts made on the web-service stand-in through its registration endpoints, as other phones make them. */
public final class AppUsers {

	private AppUsers() {
	}

	/** The account of a number (country code and number), registered with the code the SMS would carry. */
	public static StandInWebService.Account register(String number) {
		StandInWebService service = Launcher.webService();
		if (service.account(number) == null) {
			post("https://api.example/register.ashx", "pn", number, "code", "-1", "p", "secret");
			post("https://api.example/register.ashx", "pn", number, "code", service.pendingCode(number), "p", "secret");
		}
		return service.account(number);
	}

	/** The account of an ID, activated by its e-mail's link. */
	public static StandInWebService.Account registerId(String id, String email) {
		StandInWebService service = Launcher.webService();
		if (service.account(id) == null) {
			post("https://registration.example/register.ashx", "un", id, "up", "secret", "em", email);
			post("https://registration.example/aa.ashx", "ac", service.account(id).activationCode);
		}
		return service.account(id);
	}

	/** This phone's user: the number's account, with the settings its registration leaves in the app. */
	public static StandInWebService.Account signIn(String number) {
		StandInWebService.Account account = register(number);
		SettingsManagerImpl.release();
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("settings_key_user_name", account.login);
		editor.setSetting("settings_key_password", account.password);
		editor.setSetting("settings_key_display_name", number);
		editor.setSetting("settings_key_registered", true);
		editor.setSetting("settings_key_first_run", false);
		editor.commit();
		return account;
	}

	private static void post(String url, String... pairs) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		new FastPostHttp().request(params, url);
	}
}
