/*
 * Part of the web-service stand-in (StandInWebService): the endpoints of the user's profile (profile.ashx, pd.ashx,
 * un.ashx, scp.ashx), DID numbers (did.ashx) and plans (pl.ashx). Each account keeps its details, numbers and plans
 * in its Profile; the numbers and plans on offer are the provider's price list below, paid from the account's
 * balance.
 */
package webservice;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import webservice.StandInWebService.Account;

public final class ProfileEndpoints {

	/** What an account keeps beside its credentials. */
	public static class Profile {
		public String firstName = "";
		public String lastName = "";
		public String country = "";
		public String city = "";
		public String sex = "";
		public String birthday = "";
		public int timezone;
		public boolean sharePhone;
		/** The password set through scp.ashx; until then an ID account's own. */
		public String password;
		/** The numbers held: co, pn, ts (next payment or expiry) and ds ("a" active, "c" cancelled). */
		public final List<JSONObject> dids = new ArrayList<JSONObject>();
		/** Active plans: id to expiry date. */
		public final Map<Integer, String> plans = new HashMap<Integer, String>();
	}

	/** DID offers: id, country code, ISO, period, months, cost a period, start-up cost. */
	private static final Object[][] DID_OFFERS = {
			{ 1, "48", "PL", 1, 1, 3.0, 1.0 },
			{ 2, "48", "PL", 3, 3, 8.0, 1.0 },
			{ 3, "49", "DE", 1, 1, 4.0, 2.0 },
			{ 4, "1", "US", 12, 12, 30.0, 0.0 } };
	/** Areas: ISO, name, local area code, number group. */
	private static final Object[][] AREAS = {
			{ "PL", "Warszawa", 22, 101 },
			{ "PL", "Krakow", 12, 102 },
			{ "DE", "Berlin", 30, 201 },
			{ "US", "New York", 212, 301 } };
	/** Plans: id, name, description, months, cost a period, start-up cost, tariffs. */
	private static final Object[][] PLANS = {
			{ 1, "Europe 100", "100 minutes a month to European landlines", 1, 5.0, 5.0,
					new String[] { "Poland landline", "Germany landline", "United Kingdom landline" } },
			{ 2, "World 300", "300 minutes a month to 3 countries", 1, 15.0, 15.0,
					new String[] { "USA", "Canada", "China" } } };

	private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
	private static int sNextNumber = 100001;

	private ProfileEndpoints() {
	}

	static String answer(StandInWebService service, String endpoint, Map<String, String> p, Account user) {
		String name = endpoint.substring(endpoint.lastIndexOf('/') + 1);
		try {
			if ("did.ashx".equals(name) || "pl.ashx".equals(name) || "scp.ashx".equals(name)) {
				// these take the account from the Basic credentials
				if (user == null) {
					return "406";
				}
				return "did.ashx".equals(name) ? did(user, p.get("dm"), pm(p))
						: "pl.ashx".equals(name) ? plans(user, p.get("m"), pm(p)) : password(user, p.get("op"), p.get("np"));
			}
			// the others from the form's login and password
			Account account = p.get("l") == null ? null : service.account(p.get("l"));
			if (account == null || !account.password.equals(p.get("p"))) {
				return "406";
			}
			if ("profile.ashx".equals(name)) {
				return profile(account);
			}
			return "pd.ashx".equals(name) ? personalData(service, account, p) : username(service, account, p.get("un"));
		} catch (JSONException e) {
			return "400";
		}
	}

	/** The profile as JSON, URL-encoded as the service sends it. */
	private static String profile(Account a) throws JSONException {
		Profile pr = a.profile;
		JSONObject json = new JSONObject().put("fn", pr.firstName).put("ln", pr.lastName)
				.put("em", a.email == null ? "" : a.email).put("co", pr.country).put("ci", pr.city).put("sx", pr.sex)
				.put("tz", pr.timezone).put("bd", pr.birthday).put("sp", pr.sharePhone ? 1 : 0)
				.put("pn", a.number == null ? "" : a.number).put("un", a.userId == null ? "" : a.userId);
		try {
			return URLEncoder.encode(json.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Saves the values sent ("NULL" clears one); 410 bad e-mail, 409 e-mail of another account, 400 bad value. */
	private static String personalData(StandInWebService service, Account a, Map<String, String> p) {
		String email = value(p, "em");
		if (email != null && email.length() > 0) {
			if (!email.matches(EMAIL)) {
				return "410";
			}
			for (Account other : service.accounts()) {
				if (other != a && email.equalsIgnoreCase(other.email)) {
					return "409";
				}
			}
		}
		String sex = value(p, "sx");
		String birthday = value(p, "bd");
		String timezone = value(p, "tz");
		if (sex != null && !sex.matches("[fm]?") || birthday != null && !birthday.matches("(\\d{4}-\\d{1,2}-\\d{1,2})?")
				|| timezone != null && !timezone.matches("-?\\d+")) {
			return "400";
		}
		Profile pr = a.profile;
		a.email = email != null ? email : a.email;
		pr.firstName = or(value(p, "fn"), pr.firstName);
		pr.lastName = or(value(p, "ln"), pr.lastName);
		pr.country = or(value(p, "co"), pr.country);
		pr.city = or(value(p, "ci"), pr.city);
		pr.sex = or(sex, pr.sex);
		pr.birthday = or(birthday, pr.birthday);
		pr.timezone = timezone != null ? Integer.parseInt(timezone) : pr.timezone;
		pr.sharePhone = p.containsKey("sp") ? "1".equals(p.get("sp")) : pr.sharePhone;
		return "200";
	}

	/** Sets the account's ID once: 408 when another account has it, 400 when it breaks the rules or one is set. */
	private static String username(StandInWebService service, Account a, String id) {
		if (id == null || !id.matches("[A-Za-z][A-Za-z0-9]{5,}") || a.userId != null) {
			return "400";
		}
		for (Account other : service.accounts()) {
			if (id.equalsIgnoreCase(other.userId) || id.equals(other.login) || id.equals(other.number)) {
				return "408";
			}
		}
		a.userId = id;
		return "200";
	}

	/**
	 * Without values: 437 when a password is set, 438 when not. op and np change it (440 wrong old one, 439 same as
	 * the old one); np alone sets the first one.
	 */
	private static String password(Account a, String oldPassword, String newPassword) {
		String current = a.profile.password != null ? a.profile.password : a.activationCode != null ? a.password : null;
		if (newPassword == null) {
			return current != null ? "437" : "438";
		}
		if (oldPassword == null && current != null) {
			return "437";
		}
		if (oldPassword != null && (current == null || !current.equals(oldPassword))) {
			return "440";
		}
		if (newPassword.equals(oldPassword)) {
			return "439";
		}
		if (newPassword.length() < 6) {
			return "400";
		}
		a.profile.password = newPassword;
		return "200";
	}

	private static String did(Account a, String method, JSONObject pm) throws JSONException {
		List<JSONObject> dids = a.profile.dids;
		if ("getDids".equals(method)) {
			return new JSONArray(dids).toString();
		} else if ("getCountries".equals(method)) {
			JSONArray offers = new JSONArray();
			for (Object[] o : DID_OFFERS) {
				offers.put(new JSONObject().put("id", o[0]).put("cc", o[1]).put("co", o[2]).put("pd", o[3]).put("pn", o[4])
						.put("pc", o[5]).put("sc", o[6]));
			}
			return offers.toString();
		}
		Object[] offer = find(DID_OFFERS, 0, pm.optInt("id", -1));
		if ("getAreas".equals(method)) {
			JSONArray areas = new JSONArray();
			for (Object[] area : AREAS) {
				if (offer != null && area[0].equals(offer[2])) {
					areas.put(new JSONObject().put("an", area[1]).put("la", area[2]).put("vg", area[3]));
				}
			}
			return areas.toString();
		} else if ("buyDid".equals(method)) {
			Object[] area = find(AREAS, 1, pm.optString("an"));
			if (offer == null || area == null || !area[0].equals(offer[2]) || !offer[2].equals(pm.optString("co"))
					|| !area[2].equals(pm.optInt("la")) || !area[3].equals(pm.optInt("vg"))) {
				return "500";
			}
			double cost = (Double) offer[5] + (Double) offer[6];
			if (a.balance < cost) {
				return "442";
			}
			a.balance -= cost;
			JSONObject did = new JSONObject().put("co", offer[2]).put("pn", "" + offer[1] + area[2] + sNextNumber++)
					.put("ts", monthsFromToday((Integer) offer[4])).put("ds", "a");
			dids.add(did);
			return did.toString();
		} else if ("cancelDid".equals(method)) {
			for (JSONObject did : dids) {
				if (did.getString("pn").equals(pm.optString("pn"))) {
					if (pm.optBoolean("cn")) {
						dids.remove(did);
					} else {
						// kept until the paid period ends
						did.put("ds", "c");
					}
					return "200";
				}
			}
			return "404";
		}
		return "400";
	}

	private static String plans(Account a, String method, JSONObject pm) throws JSONException {
		Map<Integer, String> active = a.profile.plans;
		if ("getPlans".equals(method)) {
			JSONArray plans = new JSONArray();
			for (Object[] o : PLANS) {
				String expiry = active.get(o[0]);
				plans.put(new JSONObject().put("id", o[0]).put("n", o[1]).put("ds", o[2]).put("pn", o[3]).put("pc", o[4])
						.put("sc", o[5]).put("a", expiry != null).put("av", true).put("ex", expiry == null ? "" : expiry));
			}
			return plans.toString();
		}
		Object[] plan = find(PLANS, 0, pm.optInt("id", -1));
		if (plan == null) {
			return "404";
		} else if ("getPlan".equals(method)) {
			JSONArray tariffs = new JSONArray();
			for (String tariff : (String[]) plan[6]) {
				tariffs.put(new JSONObject().put("n", tariff));
			}
			return new JSONObject().put("tp", tariffs).toString();
		} else if ("buyPlan".equals(method)) {
			if (active.containsKey(plan[0])) {
				return "409";
			}
			if (a.balance < (Double) plan[5]) {
				return "442";
			}
			a.balance -= (Double) plan[5];
			active.put((Integer) plan[0], monthsFromToday((Integer) plan[3]));
			return new JSONObject().put("id", plan[0]).toString();
		}
		return "400";
	}

	private static JSONObject pm(Map<String, String> p) throws JSONException {
		return p.get("pm") == null ? new JSONObject() : new JSONObject(p.get("pm"));
	}

	private static Object[] find(Object[][] rows, int column, Object key) {
		for (Object[] row : rows) {
			if (row[column].equals(key)) {
				return row;
			}
		}
		return null;
	}

	/** A sent value, with "NULL" for an empty one; null when it was not sent. */
	private static String value(Map<String, String> p, String key) {
		String value = p.get(key);
		return "NULL".equals(value) ? "" : value;
	}

	private static String or(String value, String old) {
		return value != null ? value : old;
	}

	private static String monthsFromToday(int months) {
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		date.add(Calendar.MONTH, months);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(date.getTimeZone());
		return format.format(date.getTime());
	}
}
