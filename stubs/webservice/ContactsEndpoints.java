/*
 * Part of the web-service stand-in (StandInWebService): the contacts area's endpoints. search.ashx (api.example)
 * finds accounts by number (pn), ID (un), e-mail (em) or any part of them (q); the dial pad's search.ashx
 * (api.service.example) tells whether a number is an account's; contacts.ashx keeps the phone book each user's app
 * syncs (full, update, remove, verify) and, as the provider's SIP server does, tells that app over siplink
 * (CONTACTS_ADD) which of its numbers and IDs belong to accounts; avatar.ashx answers the avatars accounts hold.
 */
package webservice;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactsEndpoints {

	static final String SERVED = "api.example/search.ashx api.service.example/search.ashx "
			+ "contacts-sync.example/contacts.ashx api.service.example/avatar.ashx";

	/** What an account keeps for this area: the phone book its app synced (by contact id) and its avatar. */
	public static class Synced {
		public final Map<Long, JSONObject> phoneBook = new LinkedHashMap<Long, JSONObject>();
		public byte[] avatar;
		public String avatarChange;
	}

	private static int sNextMessageId = 1;

	private ContactsEndpoints() {
	}

	static String answer(StandInWebService service, String endpoint, Map<String, String> p) {
		try {
			if (endpoint.endsWith("/search.ashx")) {
				return search(service, p, endpoint.startsWith("api.example/"));
			}
			StandInWebService.Account user = p.get("l") == null ? null : service.account(p.get("l"));
			if (user == null || !user.password.equals(p.get("p"))) {
				return "401";
			}
			return endpoint.endsWith("/contacts.ashx") ? sync(service, user, p.get("sm"), p.get("cl"))
					: avatar(service, user, p.get("m"), p.get("u"));
		} catch (JSONException e) {
			return "400";
		}
	}

	/** A JSON array of the accounts found; for none, "nf" from the user search and "[]" from the dial pad's check. */
	private static String search(StandInWebService service, Map<String, String> p, boolean userSearch) throws JSONException {
		JSONArray found = new JSONArray();
		for (StandInWebService.Account a : service.accounts()) {
			boolean match;
			if (p.containsKey("pn")) {
				match = a.number != null && digits(a.number).equals(digits(p.get("pn")));
			} else if (p.containsKey("un")) {
				match = p.get("un").equalsIgnoreCase(a.userId);
			} else if (p.containsKey("em")) {
				match = p.get("em").equalsIgnoreCase(a.email);
			} else {
				String q = String.valueOf(p.get("q")).toLowerCase();
				match = contains(a.userId, q) || contains(a.number, q) || contains(a.email, q);
			}
			if (match && a.activated) {
				found.put(new JSONObject().put("l", Long.parseLong(a.login)).put("fn", a.profile.firstName)
						.put("ln", a.profile.lastName).put("em", a.email).put("pn", a.number).put("un", a.userId)
						.put("os", "and").put("co", a.profile.country).put("ci", a.profile.city)
						.put("fe", a.contacts.avatar != null ? "1" : "0")
						.put("ts", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date())));
			}
		}
		return found.length() == 0 && userSearch ? "nf" : found.toString();
	}

	private static String sync(StandInWebService service, StandInWebService.Account user, String method, String cl)
			throws JSONException {
		Map<Long, JSONObject> book = user.contacts.phoneBook;
		if ("full".equals(method) || "update".equals(method)) {
			if ("full".equals(method)) {
				book.clear();
			}
			JSONArray contacts = new JSONArray(cl);
			for (int i = 0; i < contacts.length(); i++) {
				book.put(contacts.getJSONObject(i).getLong("id"), contacts.getJSONObject(i));
			}
			tellMatches(service, user, contacts);
		} else if ("remove".equals(method)) {
			JSONArray ids = new JSONArray(cl);
			for (int i = 0; i < ids.length(); i++) {
				book.remove(ids.getLong(i));
			}
		} else if ("verify".equals(method)) {
			JSONObject counts = new JSONObject(cl);
			int numbers = 0;
			for (JSONObject contact : book.values()) {
				numbers += contact.has("numbers") ? contact.getJSONArray("numbers").length() : 0;
			}
			return counts.getInt("acc") == book.size() && counts.getInt("anc") == numbers ? "200" : "409";
		} else {
			return "400";
		}
		return "200";
	}

	/**
	 * Sends the user's app, through the SIP server, the numbers and IDs of the synced contacts that are accounts'
	 * (other than its own): {"phones":[{"id","n","l","os"}]} and {"users":[{"id","u","l","os"}]}.
	 */
	private static void tellMatches(StandInWebService service, StandInWebService.Account user, JSONArray contacts)
			throws JSONException {
		JSONArray phones = new JSONArray();
		JSONArray users = new JSONArray();
		for (int i = 0; i < contacts.length(); i++) {
			JSONObject contact = contacts.getJSONObject(i);
			JSONArray numbers = contact.optJSONArray("numbers");
			for (int k = 0; numbers != null && k < numbers.length(); k++) {
				String number = numbers.getJSONObject(k).getString("number");
				for (StandInWebService.Account a : service.accounts()) {
					if (a != user && a.activated && a.number != null && digits(a.number).equals(digits(number))) {
						phones.put(new JSONObject().put("id", contact.getLong("id")).put("n", Long.parseLong(number))
								.put("l", Long.parseLong(a.login)).put("os", "and"));
					}
				}
			}
			JSONArray ids = contact.optJSONArray("users");
			for (int k = 0; ids != null && k < ids.length(); k++) {
				StandInWebService.Account a = service.account(ids.getJSONObject(k).getString("name"));
				if (a != null && a != user && a.activated && a.userId != null) {
					users.put(new JSONObject().put("id", contact.getLong("id")).put("u", a.userId)
							.put("l", Long.parseLong(a.login)).put("os", "and"));
				}
			}
		}
		if (phones.length() > 0) {
			siplink("{\"phones\":" + phones + "}");
		}
		if (users.length() > 0) {
			siplink("{\"users\":" + users + "}");
		}
	}

	private static void siplink(String info) {
		PJSIPWrapper.deliverIncomingMessage("sip:siplink@sip.provider.example", "text/plain",
				"SIPLINK_COMMAND CONTACTS_ADD " + info, "siplink-" + sNextMessageId++);
	}

	/** m=alc: [{"u","alc"}] for the listed logins that have an avatar; m=thumb or full: the image in base64. */
	private static String avatar(StandInWebService service, StandInWebService.Account user, String method, String u)
			throws JSONException {
		if ("alc".equals(method)) {
			JSONArray changes = new JSONArray();
			JSONArray logins = new JSONArray(u);
			for (int i = 0; i < logins.length(); i++) {
				StandInWebService.Account a = service.account(logins.getString(i));
				if (a != null && a.contacts.avatar != null) {
					changes.put(new JSONObject().put("u", a.login).put("alc", a.contacts.avatarChange));
				}
			}
			return changes.toString();
		}
		StandInWebService.Account a = u == null ? null : service.account(u);
		if (("thumb".equals(method) || "full".equals(method)) && a != null) {
			return a.contacts.avatar == null ? "" : Base64.getEncoder().encodeToString(a.contacts.avatar);
		}
		return "400";
	}

	private static boolean contains(String value, String part) {
		return value != null && value.toLowerCase().contains(part);
	}

	/** The digits of a number without its leading zeros ("0048 600" and "48600" are one number). */
	private static String digits(String number) {
		return number.replaceAll("\\D", "").replaceFirst("^0+", "");
	}
}
