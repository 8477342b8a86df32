package com.dalromex.vcall.features.reporting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One connection to a service: the service type (e.g. the tunnel id), its IP and when it
 * happened. Two reports are equal when type and IP are, whatever their dates, so a stored
 * failure is found again by a later report of the same service.
 */
public class Report {

	private static final String JSON_TYPE = "type";
	private static final String JSON_IP = "ip";
	private static final String JSON_DATE = "date";

	private final String mType;
	private final String mIp;
	private final long mDate;

	public Report(String type, String ip, long date) {
		mType = type;
		mIp = ip;
		mDate = date;
	}

	public String getType() {
		return mType;
	}

	public String getIp() {
		return mIp;
	}

	public long getDate() {
		return mDate;
	}

	public JSONObject serialise() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put(JSON_TYPE, mType);
		obj.put(JSON_IP, mIp);
		obj.put(JSON_DATE, mDate);
		return obj;
	}

	public static Report deserialise(JSONObject obj) throws JSONException {
		return new Report(obj.getString(JSON_TYPE), obj.getString(JSON_IP), obj.getLong(JSON_DATE));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Report)) {
			return false;
		}
		Report other = (Report) o;
		return equalOrBothNull(mType, other.mType) && equalOrBothNull(mIp, other.mIp);
	}

	private static boolean equalOrBothNull(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		int result = mType == null ? 0 : mType.hashCode();
		return 31 * result + (mIp == null ? 0 : mIp.hashCode());
	}
}
