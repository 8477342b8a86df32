/*
 * Declares a store of call records: entries are added from a SIP URI with a type, duration and
 * date, then removed or fetched by number, by type, or by both, and change listeners can be
 * registered and unregistered.
 */
package com.jalvatra.callslog;

import com.jalvatra.sip.SipUri;

import java.util.Date;

public interface CallsLog {
	public interface OnCallLogChangeListener {
		void onCallLogChanged();
	}
	public void add(SipUri number, int type, int duration, Date date);
	public void remove();
	public void remove(String number);
	public void remove(int type, String number);
	public void remove(int type);
	public void remove(CallsLogEntry e);
	public void removeGroup(CallsLogEntry e);
	public CallsLogEntry[] fetch();
	public CallsLogEntry[] fetch(String number);
	public CallsLogEntry[] fetch(int i, String number);
	public CallsLogEntry[] fetch(int i);
	public CallsLogEntry[] fetchByTypeAndNumber(int type, String number);
	public CallsLogEntry[] fetchOutgoingByNumber(String number);
	public CallsLogEntry[] fetchIncomingByNumber(String number);
	public CallsLogEntry[] getNumbers();
	public void registerListener(OnCallLogChangeListener li);
	public void unregisterListener(OnCallLogChangeListener li);
}
