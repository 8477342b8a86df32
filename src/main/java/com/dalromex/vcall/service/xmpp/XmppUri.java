/*
 * Defines an Uri with the xmpp scheme that can travel through Android Parcels and reuses pooled
 * objects. The create and parse factories first ask getFromPool for a recycled XmppUri and
 * construct a new one only when it returns null. parse then hands that object to parseUserAndHost
 * and returns its result.
 */
package com.dalromex.vcall.service.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.util.Uri;

/**
 * Class representing a uri for xmpp communication
 *
 */
public class XmppUri extends Uri {
	/**
	 * Lets Parcel rebuild an XmppUri through the protected Parcel constructor, which leaves the
	 * reading to the base class.
	 */
	public static final Parcelable.Creator<XmppUri> CREATOR = new Parcelable.Creator<XmppUri>() {
		@Override
		public XmppUri[] newArray(int size) {
			return new XmppUri[size];
		}

		@Override
		public XmppUri createFromParcel(Parcel source) {
			XmppUri xmppUri = new XmppUri(source);
			return xmppUri;
		}
	};
	public static final String SCHEME = "xmpp";
	
	protected XmppUri() {	
	}
	
	protected XmppUri(Parcel parcel) {
		super(parcel);
	}
	
	public XmppUri(String user, String serviceLabel) {
		this(user, serviceLabel, null);
	}

	public XmppUri(String user, String serviceLabel, String displayName) {
		super(user, serviceLabel, displayName, "");
	}
	
	public static XmppUri create(String user, String serviceLabel, String displayName) {
		XmppUri uri = (XmppUri)getFromPool(XmppUri.class);
		
		if(uri != null) {
			uri.set(user, serviceLabel, displayName, "");
		} else {
			uri = new XmppUri(user, serviceLabel, displayName);
		}
		
		return uri;
	}
	
	private static XmppUri create() {
		XmppUri uri = (XmppUri)getFromPool(XmppUri.class);
		
		if(uri == null) {
			uri = new XmppUri();
		}
		
		return uri;
	}
	
	@Override
	public String getScheme() {
		return SCHEME;
	}
	
	public static XmppUri parse(String uriString) {
		XmppUri uri = null;
		
		// A null string returns null before any object is taken from the pool.
		if(uriString == null) {
			return null;
		}
		
		uri = XmppUri.create();
		uri = (XmppUri)Uri.parseUserAndHost(uriString, uri);
		
		return uri;
	}

	@Override
	public int describeContents() {		
		return super.describeContents();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {		
		super.writeToParcel(dest, flags);
	}
}
