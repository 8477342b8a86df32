/*
 * Part of the web-service stand-in (StandInWebService): the settings screen's endpoint. remove.ashx deactivates an
 * account: for the login (l) and password (p) of an account it forgets that account and answers "200"; any other
 * pair gets "406" and changes nothing.
 */
package webservice;

import java.util.Map;

public final class SettingsEndpoints {

	static final String REMOVE = "api.provider.example/remove.ashx";

	private SettingsEndpoints() {
	}

	static String answer(StandInWebService service, String endpoint, Map<String, String> p) {
		String login = p.get("l");
		StandInWebService.Account account = login == null ? null : service.account(login);
		if (account == null || !login.equals(account.login) || !account.password.equals(p.get("p"))) {
			return "406";
		}
		service.accounts().remove(account);
		return "200";
	}
}
