/*
 * Stand-in for the provider's web service (registration, sign-in and the other *.ashx endpoints the app
 * calls). It is not part of the app: the start command and the tests run it on this machine, on ports 443
 * (HTTPS, certificate standin.jks) and 80, and the JVM reaches it through the hosts file beside this file.
 * Replies follow from the request and a small in-memory store of accounts, in the formats the app parses.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInWebService {

	/** One account of the provider: its SIP credentials, and the number or ID it was made for. */
	public static class Account {
		public String login;
		public String password;
		public String number;
		public String userId;
		public String email;
		public String activationCode;
		public boolean activated;
		public double balance;
		public final ProfileEndpoints.Profile profile = new ProfileEndpoints.Profile();
		public final List<Long> nonces = new ArrayList<Long>();
		RechargeEndpoints.Callback callback;
		// voicemail (vm.ashx), recommender (reco.ashx) and feedback sent (feedback.ashx): MoreEndpoints
		public String voicemailMode = "0", voicemailEmail, recommenderType, recommenderValue;
		public final List<String> feedback = new ArrayList<String>();
		public final ContactsEndpoints.Synced contacts = new ContactsEndpoints.Synced();
	}

	/** A phone number waiting for its activation code. */
	private static class PendingNumber {
		String code;
		String udid;
		int wrongCodes;
		int deliveryChecks;
	}

	private static final int MAX_WRONG_CODES = 3;
	private static StandInWebService sRunning;

	private final List<Account> mAccounts = new ArrayList<Account>();
	private final Map<String, PendingNumber> mPending = new HashMap<String, PendingNumber>();
	private final SecureRandom mRandom = new SecureRandom();
	private int mNextLogin = 7000001;
	/** Message attachments by id: sender's login, receiver's login, mime type, content in base64. */
	final Map<String, String[]> mAttachments = new HashMap<String, String[]>();

	/** The app versions the hello check answers: the lowest still supported, the newest, and its note. */
	public String minimumVersion = "1.0";
	public String currentVersion = "1.0";
	public String releaseNote = "";

	/** Starts the stand-in once for this JVM (port 443 and 80) and returns it. */
	public static synchronized StandInWebService start() throws Exception {
		if (sRunning == null) {
			StandInWebService service = new StandInWebService();
			String dir = System.getProperty("standin.dir", "stubs/webservice");
			KeyStore keyStore = KeyStore.getInstance("JKS");
			InputStream in = new FileInputStream(dir + "/standin.jks");
			try {
				keyStore.load(in, "standin".toCharArray());
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, "standin".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
			for (HttpServer server : new HttpServer[] { https, http }) {
				server.createContext("/", service.mHandler);
				// a request that waits on its client holds up no other
				server.setExecutor(Executors.newCachedThreadPool());
				server.start();
			}
			sRunning = service;
		}
		return sRunning;
	}

	/** The activation code waiting for a number (country code + number), or null: what the SMS carries. */
	public synchronized String pendingCode(String number) {
		PendingNumber pending = mPending.get(number);
		return pending == null ? null : pending.code;
	}

	/** How many times the app asked for the delivery state of the SMS sent to this number. */
	public synchronized int deliveryChecks(String number) {
		PendingNumber pending = mPending.get(number);
		return pending == null ? 0 : pending.deliveryChecks;
	}

	public synchronized Account account(String numberOrId) {
		for (Account a : mAccounts) {
			if (numberOrId.equals(a.number) || numberOrId.equals(a.userId) || numberOrId.equals(a.login)) {
				return a;
			}
		}
		return null;
	}

	/** Whether the running stand-in has an account with this login and password: the SIP server's check. */
	public static synchronized boolean signsIn(String login, String password) {
		Account account = sRunning == null || login == null ? null : sRunning.account(login);
		return account != null && login.equals(account.login) && account.password != null && account.password.equals(password);
	}

	List<Account> accounts() {
		return mAccounts;
	}

	/**
	 * An activated account that the provider made elsewhere (its web shop), whose login and number are the given one,
	 * in place of any other with that login: the tests sign in with it.
	 */
	public synchronized Account addAccount(String login, String password) {
		mAccounts.remove(account(login));
		Account account = newAccount(password);
		account.login = login;
		account.number = login;
		account.activated = true;
		return account;
	}

	/** Forgets every account and pending number; the hello check answers the app's version again. */
	public synchronized void reset() {
		mAccounts.clear();
		mPending.clear();
		minimumVersion = "1.0";
		currentVersion = "1.0";
		releaseNote = "";
	}

	private final HttpHandler mHandler = new HttpHandler() {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			Map<String, String> params = readParams(exchange);
			String reply;
			synchronized (StandInWebService.this) {
				reply = answer(host + exchange.getRequestURI().getPath(), params, authUser(exchange));
			}
			byte[] body = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	};

	/** The reply body for one endpoint, or null for an endpoint the stand-in does not serve (404). */
	String answer(String endpoint, Map<String, String> p, Account user) {
		if ("api.example/register.ashx".equals(endpoint)) {
			return registerNumber(p, null);
		} else if ("api.example/spn.ashx".equals(endpoint)) {
			return user == null ? "406" : registerNumber(p, user);
		} else if ("api.example/ds.ashx".equals(endpoint)) {
			return deliveryState(p.get("udid"));
		} else if ("api.example/nc.ashx".equals(endpoint)) {
			return p.get("pn") == null || p.get("em") == null ? "400" : "200";
		} else if ("registration.example/register.ashx".equals(endpoint)) {
			return registerId(p.get("un"), p.get("up"), p.get("em"));
		} else if ("registration.example/authorize.ashx".equals(endpoint)) {
			return authorize(p.get("un"), p.get("up"));
		} else if ("registration.example/aa.ashx".equals(endpoint)) {
			return activateByLink(p.get("ac"));
		} else if (endpoint.matches("api\\.service\\.example/(profile|pd|un|scp)\\.ashx|did\\.service\\.example/did\\.ashx|plans\\.voipservice\\.example/pl\\.ashx")) {
			return ProfileEndpoints.answer(this, endpoint, p, user);
		} else if (endpoint.matches(RechargeEndpoints.ENDPOINTS)) {
			return RechargeEndpoints.answer(this, endpoint, p, user);
		} else if ("service.example/hello.ashx".equals(endpoint)) {
			return !"and".equals(p.get("os")) || p.get("dv") == null ? "400"
					: "{\"mv\":\"" + minimumVersion + "\",\"cv\":\"" + currentVersion + "\",\"rn\":\"" + releaseNote + "\"}";
		} else if (MoreEndpoints.SERVED.contains(endpoint)) {
			return MoreEndpoints.answer(this, endpoint, p, user);
		} else if (SettingsEndpoints.REMOVE.equals(endpoint)) {
			return SettingsEndpoints.answer(this, endpoint, p);
		} else if (endpoint.endsWith("/att.ashx")) {
			return MessagesEndpoints.answer(this, endpoint, p);
		} else if (ContactsEndpoints.SERVED.contains(endpoint)) {
			return ContactsEndpoints.answer(this, endpoint, p);
		}
		return null;
	}

	/**
	 * Step one (code -1 for an SMS, -2 for a callback) sends a 4-digit code to the number; step two (the code)
	 * activates it: a new account's login for register.ashx, "200" for the signed-in user's spn.ashx.
	 */
	private String registerNumber(Map<String, String> p, Account user) {
		String number = p.get("pn");
		String code = p.get("code");
		if (number == null || !number.matches("\\d{8,15}") || code == null) {
			return "421";
		}
		Account owner = account(number);
		if ("-1".equals(code) || "-2".equals(code)) {
			if (owner != null && user == null) {
				return json(owner.login, owner.password);
			}
			if (owner != null) {
				return owner == user ? "441" : "436";
			}
			PendingNumber pending = new PendingNumber();
			// 1000-9999: the app takes no code below 1000 (RegistrationUtils.isCodeValid)
			pending.code = String.valueOf(1000 + mRandom.nextInt(9000));
			pending.udid = p.get("udid");
			mPending.put(number, pending);
			return "-1".equals(code) ? "201" : "202";
		}
		PendingNumber pending = mPending.get(number);
		if (pending == null) {
			return "405";
		}
		if (!pending.code.equals(code)) {
			return ++pending.wrongCodes >= MAX_WRONG_CODES ? "412" : "405";
		}
		mPending.remove(number);
		if (user != null) {
			user.number = number;
			return "200";
		}
		Account account = newAccount(p.get("p"));
		account.number = number;
		account.activated = true;
		return account.login;
	}

	/** "0" once the code for this device's number is out; "1" (still sending) otherwise. */
	private String deliveryState(String udid) {
		for (PendingNumber pending : mPending.values()) {
			if (pending.udid != null && pending.udid.equals(udid)) {
				pending.deliveryChecks++;
				return "0";
			}
		}
		return "1";
	}

	private String registerId(String userId, String password, String email) {
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return "410";
		}
		if (userId == null || password == null || userId.length() == 0 || password.length() == 0) {
			return "406";
		}
		for (Account a : mAccounts) {
			if (userId.equalsIgnoreCase(a.userId)) {
				return "408";
			}
			if (email.equalsIgnoreCase(a.email)) {
				return "409";
			}
		}
		Account account = newAccount(password);
		account.userId = userId;
		account.email = email;
		account.activationCode = Long.toHexString(mRandom.nextLong());
		return "201";
	}

	/** SIP credentials for an ID or number and its password; empty ones for a wrong pair. */
	private String authorize(String userIdOrNumber, String password) {
		if (userIdOrNumber == null || password == null) {
			return "406";
		}
		Account account = account(userIdOrNumber);
		if (account == null || !password.equals(account.password)) {
			return json("", "");
		}
		return account.activated ? json(account.login, account.password) : "445";
	}

	private String activateByLink(String code) {
		for (Account a : mAccounts) {
			if (code != null && code.equals(a.activationCode)) {
				a.activated = true;
				return "200";
			}
		}
		return "400";
	}

	private Account newAccount(String password) {
		Account account = new Account();
		account.login = String.valueOf(mNextLogin++);
		account.password = password;
		mAccounts.add(account);
		return account;
	}

	/** The account whose login and password the request's Basic credentials give, or null. */
	private Account authUser(HttpExchange exchange) {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) {
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		synchronized (this) {
			Account account = colon < 0 ? null : account(pair.substring(0, colon));
			return account != null && pair.substring(colon + 1).equals(account.password) ? account : null;
		}
	}

	private static String json(String login, String password) {
		return "{\"l\":\"" + login + "\",\"p\":\"" + password + "\"}";
	}

	/** The query string's and the form body's parameters. */
	private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		params.put("", body.toString("UTF-8"));
		String query = exchange.getRequestURI().getRawQuery();
		for (String part : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}
}
