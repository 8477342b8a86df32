package com.dalromex.vcall.service.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact of the XMPP roster: its jid (as an XmppUri) and the name it is listed under. It is
 * passed between activities under the extra "contact". Two contacts are equal when their jids are,
 * so an updated copy replaces the old one.
 */
public class XmppContact implements Parcelable {

	public static final Parcelable.Creator<XmppContact> CREATOR = new Parcelable.Creator<XmppContact>() {
		@Override
		public XmppContact createFromParcel(Parcel source) {
			return new XmppContact(source.readString(), source.readString());
		}

		@Override
		public XmppContact[] newArray(int size) {
			return new XmppContact[size];
		}
	};

	private final String mJid;
	private final String mName;
	private final XmppUri mUri;

	public XmppContact(String jid, String name) {
		mJid = jid;
		mName = name;
		mUri = XmppUri.parse(jid);
	}

	public String getName() {
		return mName;
	}

	public XmppUri getUri() {
		return mUri;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof XmppContact)) {
			return false;
		}
		return mJid.equals(((XmppContact) o).mJid);
	}

	@Override
	public int hashCode() {
		return mJid.hashCode();
	}

	@Override
	public String toString() {
		return String.format("jid: %s name: %s", mJid, mName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mJid);
		dest.writeString(mName);
	}
}
