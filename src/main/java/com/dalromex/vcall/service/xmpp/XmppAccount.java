package com.dalromex.vcall.service.xmpp;

/**
 * The settings of one XMPP account (SettingsManagerImpl.createXmppAccount). The no-arg account is
 * an empty one with no server or user.
 */
public class XmppAccount {

	private String mServer;
	private int mPort;
	private String mResource;
	private String mService;
	private String mUserName;
	private String mPassword;
	private boolean mRegisterOnStartup;
	private int mPresence = XmppPresence.PRESENCE_UNKNOWN;
	private String mPresenceMessage;

	public XmppAccount() {
	}

	public XmppAccount(String server, int port, String resource, String service, String userName,
			String password, boolean registerOnStartup, int presence, String presenceMessage) {
		mServer = server;
		mPort = port;
		mResource = resource;
		mService = service;
		mUserName = userName;
		mPassword = password;
		mRegisterOnStartup = registerOnStartup;
		mPresence = presence;
		mPresenceMessage = presenceMessage;
	}

	/**
	 * The password is left out.
	 */
	@Override
	public String toString() {
		return String.format("%s@%s:%d/%s (service: %s, on startup: %b, presence: %d %s)",
				mUserName, mServer, mPort, mResource, mService, mRegisterOnStartup, mPresence, mPresenceMessage);
	}
}
