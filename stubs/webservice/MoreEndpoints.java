/*
 * Part of the web-service stand-in (StandInWebService): the endpoints of voicemail, tell a friend, the recommender,
 * feedback and the maintenance notice. vm.ashx reads and saves an account's voicemail mode and e-mail; res.ashx gives
 * the provider's texts, in one language (the tell-a-friend promo names the user's invitation link); reco.ashx reads and sets who
 * invited the user (once); pd.ashx saves the account's e-mail (only the part the feedback screen sends); feedback.ashx
 * keeps the feedback; msg.xml carries the maintenance notice when one is set.
 */
package webservice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class MoreEndpoints {

	static final Set<String> SERVED = new HashSet<String>(Arrays.asList("voicemail.example/vm.ashx",
			"api.service.example/res.ashx", "api.service.example/reco.ashx", "api.service.example/pd.ashx",
			"feedback.service.example/feedback.ashx", "www.maintenance.example/images/msg.xml"));

	/** The maintenance notice the provider publishes; null when there is none. */
	public static volatile String sMaintenanceMessage;

	private MoreEndpoints() {
	}

	static String answer(StandInWebService service, String endpoint, Map<String, String> p, StandInWebService.Account user) {
		if (endpoint.endsWith("msg.xml")) {
			String message = sMaintenanceMessage;
			return message == null ? "<maintenance/>" : "<maintenance><message>" + xml(message) + "</message></maintenance>";
		}
		if (endpoint.endsWith("res.ashx")) {
			// an unknown key or user gets no text (3 characters or fewer)
			return user == null || !"tf".equals(p.get("k")) ? "" : "{\"t\":\"Get 1 USD of calls for each friend who joins with "
					+ "https://www.voipservice.example/i/" + user.login + "\"}";
		}
		if (endpoint.endsWith("reco.ashx")) {
			return user == null ? "403" : recommender(service, user, p.get("t"), p.get("v"));
		}
		// the others sign in with the login and password in the form
		StandInWebService.Account account = p.get("l") == null ? null : service.account(p.get("l"));
		if (account == null || !account.password.equals(p.get("p"))) {
			return "403";
		}
		if (endpoint.endsWith("vm.ashx")) {
			return voicemail(account, p.get("vm"), p.get("em"));
		}
		if (endpoint.endsWith("pd.ashx")) {
			if (p.get("em") == null || !isEmail(p.get("em"))) {
				return "410";
			}
			account.email = p.get("em");
			return "200";
		}
		if (p.get("msg") == null || p.get("msg").length() == 0) {
			return "400";
		}
		account.feedback.add(p.get("msg"));
		return "200";
	}

	/** l,p read {"vm","em"}; l,p,vm,em save them ("NULL" for no e-mail). */
	private static String voicemail(StandInWebService.Account account, String mode, String email) {
		if (mode == null && email == null) {
			return "{\"vm\":\"" + account.voicemailMode + "\",\"em\":\""
					+ (account.voicemailEmail == null ? "NULL" : account.voicemailEmail) + "\"}";
		}
		if (!"0".equals(mode) && !"1".equals(mode) && !"-1".equals(mode)) {
			return "400";
		}
		if (email == null || !"NULL".equals(email) && !isEmail(email)) {
			return "410";
		}
		account.voicemailMode = mode;
		account.voicemailEmail = "NULL".equals(email) ? null : email;
		return "200";
	}

	/**
	 * No t,v: {"t","v"} once set, else nothing. t,v: "200", or "426" when one is already set, "404" when no other
	 * account has that number (pn) or ID (un).
	 */
	private static String recommender(StandInWebService service, StandInWebService.Account user, String type, String value) {
		if (type == null) {
			return user.recommenderType == null ? "" : "{\"t\":\"" + user.recommenderType + "\",\"v\":\"" + user.recommenderValue + "\"}";
		}
		if (user.recommenderType != null) {
			return "426";
		}
		StandInWebService.Account recommender = value == null ? null : service.account(value);
		if (recommender == null || recommender == user || !value.equals("pn".equals(type) ? recommender.number : recommender.userId)) {
			return "404";
		}
		user.recommenderType = type;
		user.recommenderValue = value;
		return "200";
	}

	private static boolean isEmail(String text) {
		return text.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
