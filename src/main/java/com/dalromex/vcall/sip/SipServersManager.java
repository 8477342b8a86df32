package com.dalromex.vcall.sip;

import android.content.Context;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.settings.AndroidSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells which SIP server ("host" or "host:port") a login is reached at. Users are on the
 * configured SIP server; the answer is kept per login until the servers list is cleared (as when
 * the server settings change).
 */
public class SipServersManager {

	private static final int DEFAULT_SIP_PORT = 5060;
	private static final Map<String, String> sServers = new HashMap<String, String>();

	public SipServersManager(Context context) {
	}

	public static String getServerForLogin(String login) {
		synchronized (sServers) {
			String server = sServers.get(login);
			if (server == null) {
				AndroidSettings settings = VippieApplication.getSettings();
				server = settings.getSipServer();
				int port = settings.getSipPort();
				if (port != DEFAULT_SIP_PORT) {
					server += ":" + port;
				}
				sServers.put(login, server);
			}
			return server;
		}
	}

	public void clearServersList() {
		synchronized (sServers) {
			sServers.clear();
		}
	}
}
