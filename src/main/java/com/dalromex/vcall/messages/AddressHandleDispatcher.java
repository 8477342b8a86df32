/*
 * Classifies an address string by regex and routes it to an IAddressHandler callback, and adds or
 * strips the "sip:" or "xmpp:" scheme prefix.
 */
package com.dalromex.vcall.messages;

public class AddressHandleDispatcher {

	public static final String JID_PREFIX = "xmpp";
	public static final String SIP_PREFIX = "sip";
	
	private static final String JID_REGEX = String.format("^%s:\\S+@\\S+$", JID_PREFIX);
	// dirty regex: first part: sip:xxx@yyy.zzz | second part: xxx@yyy.zzz
	private static final String SIP_REGEX = String.format("^%s:\\S+@?[^@]*|\\S+@?[^@]*$", SIP_PREFIX);
	
	/**
	 * An empty string fits neither SIP alternative and goes to handleUnresolvedAddress, while a
	 * null address throws NullPointerException from matches().
	 */
	public void dispatch(String address, IAddressHandler handler) {
		if (isSipAddress(address)) 
			handler.handleAsSipAddress(address);
		else
			handler.handleUnresolvedAddress(address);
	}
	
	/**
	 * Needs "xmpp:", then a non-space user, "@" and a non-space host, e.g. "xmpp:ann@host"; a bare
	 * "ann@host" fails.
	 */
	public static boolean isXmppAddress(String address) {
		return address.matches(JID_REGEX);
	}
	
	/**
	 * The pattern has no group around its "|", so it splits into two whole alternatives and
	 * matches() needs the full string to fit one of them; the second has no prefix, so "bob@host"
	 * counts as SIP just as "sip:bob@host" does.
	 */
	public static boolean isSipAddress(String address) {
		return address.matches(SIP_REGEX);
	}
	
	/**
	 * e.g. ("sip", "bob@host") gives "sip:bob@host", and "sip:bob@host" comes back unchanged.
	 */
	public static String appendPrefixIfNeeded(String prefix, String address) {
		if (!address.startsWith(String.format("%s:", prefix))) {
			return String.format("%s:%s", prefix, address);
		}
		else
			return address;
	}
	
	/**
	 * Strips the first "prefix:" found anywhere in the string, not only at its start, e.g.
	 * "sip:bob@host" gives "bob@host".
	 */
	public static String trimPrefix(String prefix, String address) {
		return address.replaceFirst(String.format("%s:", prefix), "");
	}
	
	public static String trimSipPrefix(String address) {
		return trimPrefix(SIP_PREFIX, address);
	}
	
	public static String trimJidPrefix(String address) {
		return trimPrefix(JID_PREFIX, address);
	}
}
