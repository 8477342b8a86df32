package com.dalromex.vcall.contacts;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.http.FastPostHttp;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import webservice.StandInWebService;

/** ID accounts made on the web-service stand-in through its registration endpoints, as other phones make them. */
public final class AppUsers {

	private AppUsers() {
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

	private static void post(String url, String... pairs) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		new FastPostHttp().request(params, url);
	}
}
