package com.jalvatra.sip;

/**
 * Class representing sip profile.
 * 
 * @see ISipManager
 */
 public class SipProfile {
	
	 /** Sip account user name. */
	public String userName;
	
	/** Sip account authorization name. */
	public String authName;
	
	/** Sip account password. */
	public String password;
	
	/** Sip account display name. */
	public String displayName;
	
	/** Sip account domain/realm. */
	public String proxy;
	
	/** Sip outband proxy. */
	public String outBandProxy;
	
	/** Sip port. */
	public int port;
	
	/** Checks if register server can rewrite contact. */
	public boolean allowContactRewrite;

	/**
	 * Retrieves sip uri from profile.
	 * 
	 * @return sip uri from sip profile
	 */
	public SipUri getSipUri() {
		// Port 5080 gives "proxy:5080", and port 0 is not the default, so it is appended as ":0".
		String server = proxy;
		// The default SIP port is left out of the uri
		if (port != 5060) {
			server += ":" + port;
		}

		return SipUri.create(userName, server, displayName, "");
	}
}
