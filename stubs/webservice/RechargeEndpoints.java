/*
 * Part of the web-service stand-in (StandInWebService): the account's money endpoints. It serves the balance
 * (billing.example/balance.ashx), the rate of one number (billing.provider.example/rates.ashx), the rates of a
 * country (api.example/rates.ashx), the shop's recharge amounts (SOAP, sip.provider.example/osand/wsOnlineShop.asmx),
 * the start and the finalize step of a store purchase (shop.provider.example/osand/*AndroidTransaction.ashx) and
 * the callback service (<SIP server>/vsservices/callback.aspx). Balances live on the store's accounts: a finalized
 * purchase adds its amount.
 */
package webservice;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RechargeEndpoints {

	/** The endpoints served here. */
	static final String ENDPOINTS = "billing\\.example/balance\\.ashx|billing\\.provider\\.example/rates\\.ashx|api\\.example/rates\\.ashx"
			+ "|sip\\.provider\\.example/osand/wsOnlineShop\\.asmx|shop\\.provider\\.example/osand/(Start|Finalize)AndroidTransaction\\.ashx"
			+ "|.*/vsservices/callback\\.aspx";

	/** The rate table: destination prefix, name, call rate and SMS rate in USD. */
	private static final String[][] RATES = {
		{ "48", "Poland", "0.02", "0.05" },
		{ "4850", "Poland Mobile", "0.09", "0.05" },
		{ "4860", "Poland Mobile", "0.09", "0.05" },
		{ "44", "United Kingdom", "0.01", "0.04" },
		{ "447", "United Kingdom Mobile", "0.06", "0.04" },
		{ "49", "Germany", "0.02", "0.06" },
		{ "1", "United States", "0.01", "0.03" },
	};

	/** The shop's top-up amounts in USD. */
	private static final int[] AMOUNTS = { 5, 10, 20 };

	private static final Pattern RECHARGE_PRODUCT = Pattern.compile(".*\\.recharge\\.(\\d+(\\.\\d+)?)");
	private static final String NUMBER = "\\d{6,15}";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A callback call in progress: the states getStatus reports next, one a poll. */
	static class Callback {
		final String guid;
		final List<Integer> states = new ArrayList<Integer>();
		boolean hungUp;

		Callback(String login) {
			guid = login + "-" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
		}
	}

	private RechargeEndpoints() {
	}

	static String answer(StandInWebService service, String endpoint, Map<String, String> p, StandInWebService.Account user) {
		if (endpoint.equals("billing.example/balance.ashx")) {
			StandInWebService.Account account = signedIn(service, p.get("l"), p.get("p"));
			return account == null ? "403" : "{\"bt\":\"" + money(account.balance) + " USD\"}";
		} else if (endpoint.equals("billing.provider.example/rates.ashx")) {
			return numberRate(p.get("n"));
		} else if (endpoint.equals("api.example/rates.ashx")) {
			return countryRates(p.get("cc"));
		} else if (endpoint.endsWith("wsOnlineShop.asmx")) {
			return shop(p.get(""));
		} else if (endpoint.endsWith("StartAndroidTransaction.ashx")) {
			if (user == null) {
				return "{\"status\":\"1\",\"message\":\"not signed in\"}";
			}
			long nonce = RANDOM.nextLong() & Long.MAX_VALUE;
			user.nonces.add(nonce);
			return "{\"status\":\"0\",\"message\":\"\",\"nonce\":\"" + nonce + "\"}";
		} else if (endpoint.endsWith("FinalizeAndroidTransaction.ashx")) {
			return finalizePurchase(user, p.get(""));
		}
		return callback(service, p);
	}

	private static StandInWebService.Account signedIn(StandInWebService service, String login, String password) {
		StandInWebService.Account account = login == null ? null : service.account(login);
		return account != null && account.password != null && account.password.equals(password) ? account : null;
	}

	private static String money(double amount) {
		return String.format(Locale.US, "%.2f", amount);
	}

	/** The longest prefix of the table that the number starts with, or null. */
	private static String[] destination(String number) {
		String[] found = null;
		for (String[] rate : RATES) {
			if (number.startsWith(rate[0]) && (found == null || rate[0].length() > found[0].length())) {
				found = rate;
			}
		}
		return found;
	}

	/**
	 * The number may come as "int" + number, with "+" or "00" before the country code. One that is not 6 to 15
	 * digits is a bad request (400); an unknown one has no rate.
	 */
	private static String numberRate(String n) {
		String number = n == null ? "" : n.replaceFirst("^int", "").replaceFirst("^(\\+|00)", "");
		if (!number.matches(NUMBER)) {
			return "400";
		}
		String[] rate = destination(number);
		if (rate == null) {
			return "{}";
		}
		return "{\"cr\":{\"r\":\"" + rate[2] + "\",\"d\":\"" + rate[1] + "\"},\"sr\":{\"r\":\"" + rate[3] + "\"}}";
	}

	/** Every destination under the country code, and its SMS rate once. */
	private static String countryRates(String cc) {
		JSONArray calls = new JSONArray();
		JSONArray sms = new JSONArray();
		try {
			for (String[] rate : RATES) {
				if (cc != null && cc.length() > 0 && rate[0].startsWith(cc)) {
					calls.put(new JSONObject().put("d", rate[1]).put("r", rate[2]));
					if (rate[0].equals(cc)) {
						sms.put(new JSONObject().put("d", rate[1]).put("r", rate[3]));
					}
				}
			}
			return new JSONObject().put("cr", calls).put("sr", sms).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** SOAP 1.2: GetAutoChargeAmounts answers the amounts a client type may buy (32 = the app). */
	private static String shop(String body) {
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<soap:Body>%s</soap:Body></soap:Envelope>";
		if (body == null || !body.contains("GetAutoChargeAmounts") || !body.matches("(?s).*<clientType[^>]*>32</clientType>.*")) {
			return String.format(envelope, "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code>"
					+ "<soap:Reason><soap:Text xml:lang=\"en\">Unknown request</soap:Text></soap:Reason></soap:Fault>");
		}
		StringBuilder items = new StringBuilder();
		for (int amount : AMOUNTS) {
			items.append("<Item Amount=\"").append(amount).append("\" Description=\"").append(amount).append(" USD\"/>");
		}
		return String.format(envelope, "<GetAutoChargeAmountsResponse xmlns=\"http://www.jalvatra.com/\"><GetAutoChargeAmountsResult>"
				+ items + "</GetAutoChargeAmountsResult></GetAutoChargeAmountsResponse>");
	}

	/**
	 * The store's signed purchase data: accepted once for a nonce this user was given, with a signature. Each
	 * purchased recharge adds its amount; the reply lists the orders. A refusal is not a JSON array.
	 */
	private static String finalizePurchase(StandInWebService.Account user, String body) {
		String refused = "{\"status\":\"1\",\"message\":\"verification failed\"}";
		try {
			JSONObject request = new JSONObject(body == null ? "" : body);
			JSONObject data = new JSONObject(request.getString("plainData"));
			if (user == null || request.optString("encryptedData").length() == 0 || !user.nonces.remove(data.optLong("nonce"))) {
				return refused;
			}
			JSONArray orders = data.optJSONArray("orders");
			JSONArray accepted = new JSONArray();
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				Matcher product = RECHARGE_PRODUCT.matcher(order.optString("productId"));
				if (order.optInt("purchaseState", -1) == 0 && product.matches()) {
					user.balance += Double.parseDouble(product.group(1));
				}
				accepted.put(order.optString("orderId"));
			}
			return accepted.toString();
		} catch (JSONException e) {
			return refused;
		}
	}

	/**
	 * The callback service: a login with a call, connect, getStatus, hangUp, end. Source and destination are
	 * rung in the order the type gives (1 = source first), each alerting and then connected.
	 */
	private static String callback(StandInWebService service, Map<String, String> p) {
		String guid = p.get("guid");
		StandInWebService.Account account = guid == null ? signedIn(service, p.get("login"), p.get("password"))
				: service.account(guid.substring(0, Math.max(0, guid.indexOf('-'))));
		Callback call = account == null ? null : account.callback;
		if (guid == null && account == null) {
			return reply(2, "login incorrect", null);
		}
		if (guid != null && (call == null || !guid.equals(call.guid))) {
			return reply(104, "unknown session", null);
		}
		String cmd = guid == null ? "login" : p.get("cmd");
		if ("login".equals(cmd) || "connect".equals(cmd)) {
			String type = p.get("type");
			if (!"1".equals(type) && !"2".equals(type)) {
				return reply(104, "wrong parameters", null);
			}
			if (p.get("source") == null || !p.get("source").matches(NUMBER)) {
				return reply(24, "wrong source number", null);
			}
			if (p.get("dest") == null || !p.get("dest").matches(NUMBER)) {
				return reply(25, "wrong destination number", null);
			}
			if (account.balance <= 0) {
				return reply(32, "source has insufficient funds", null);
			}
			if (call == null) {
				call = account.callback = new Callback(account.login);
			}
			call.hungUp = false;
			call.states.clear();
			int[] order = "1".equals(type) ? new int[] { 27, 28, 26, 29, 9 } : new int[] { 26, 29, 27, 28, 9 };
			for (int state : order) {
				call.states.add(state);
			}
			return "login".equals(cmd) ? reply(103, "login ok", call.guid) : reply(100, "ok", null);
		} else if ("getStatus".equals(cmd)) {
			if (call.hungUp) {
				call.hungUp = false;
				return reply(4, "hang up", null);
			}
			return call.states.isEmpty() ? reply(105, "no change", null) : reply(call.states.remove(0), "status", null);
		} else if ("hangUp".equals(cmd)) {
			call.states.clear();
			call.hungUp = true;
			return reply(100, "ok", null);
		} else if ("end".equals(cmd)) {
			account.callback = null;
			return reply(100, "ok", null);
		}
		return reply(104, "wrong parameters", null);
	}

	private static String reply(int code, String text, String guid) {
		return "<callback><code>" + code + "</code><text>" + text + "</text>" + (guid == null ? "" : "<guid>" + guid + "</guid>")
				+ "</callback>";
	}
}
