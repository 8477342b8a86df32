package com.jalvatra.sip;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.util.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.ParseException;

/**
 * A sip: address. Params keep their own leading separator (";transport=tcp"), as the base class
 * appends them right after the host.
 */
public class SipUri extends Uri {

	public static final String SCHEME = "sip";

	/**
	 * Optional display name (quoted, or bare before '<'), optional '<', optional scheme, the user,
	 * optional "@host", optional params up to '>'. Whatever follows '>' (header params such as
	 * ";tag=") is not part of the address.
	 */
	private static final Pattern SIP_URI_PATTERN = Pattern.compile(
			"^\\s*(?:\"([^\"]*)\"\\s*|([^\"<]*?)\\s*(?=<))?<?\\s*(?:([a-zA-Z]+):)?([^@;<>?\\s]+)(?:@([^;<>?\\s]+))?([;?][^>\\s]*)?>?");

	protected SipUri() {
		super();
	}

	protected SipUri(Parcel in) {
		super(in);
	}

	public SipUri(String user, String params) {
		super(user, params);
	}

	public SipUri(String user, String host, String displayName, String params) {
		super(user, host, displayName, params);
	}

	@Override
	public String getScheme() {
		return SCHEME;
	}

	public boolean hasEmptyHost() {
		return StringUtils.isNullOrEmptyWhenTrimmed(getHost());
	}

	// FACTORY METHODS

	private static SipUri obtain() {
		SipUri instance = (SipUri) getFromPool(SipUri.class);
		if (instance == null) {
			instance = new SipUri();
		}
		return instance;
	}

	public static SipUri create(String user, String host, String displayName, String params) {
		SipUri instance = obtain();
		instance.set(user, host, displayName, params);
		return instance;
	}

	/**
	 * Copy of uri with its host replaced by newHost.
	 */
	public static SipUri create(SipUri uri, String newHost) {
		return create(uri.getUser(), newHost, uri.getDisplayName(), uri.getParams());
	}

	public static SipUri parse(String uri) {
		return parse(uri, null);
	}

	/**
	 * Parses forms such as "750", "sip:u@h", "u@h;transport=tcp" and "\"Name\" <sip:u@h;p>;tag=x".
	 * A non-null displayName replaces the one found in the text; with neither, the user is the display
	 * name. No text gives null (a new conversation has no address yet). Throws ParseException when
	 * no user can be found.
	 */
	public static SipUri parse(String uri, String displayName) {
		if (uri == null) {
			return null;
		}
		Matcher m = SIP_URI_PATTERN.matcher(uri);
		if (!m.find()) {
			throw new ParseException("not a sip uri: " + uri);
		}
		String name = m.group(1) != null ? m.group(1) : m.group(2);
		if (StringUtils.isNullOrEmptyWhenTrimmed(name)) {
			name = null;
		}
		if (displayName != null) {
			name = displayName;
		}
		// without a name the user is shown, as the calling and message screens show the display name
		if (name == null) {
			name = m.group(4);
		}
		String params = m.group(6) != null ? m.group(6) : "";
		return create(m.group(4), m.group(5), name, params);
	}

	/* Parcelable interface */
	public static final Parcelable.Creator<SipUri> CREATOR = new Creator<SipUri>() {
		@Override
		public SipUri createFromParcel(Parcel source) {
			return new SipUri(source);
		}

		@Override
		public SipUri[] newArray(int size) {
			return new SipUri[size];
		}
	};
}
