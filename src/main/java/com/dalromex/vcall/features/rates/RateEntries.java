/*
 * Holds two growable lists of rate entries, one for calls and one for SMS, filled through the
 * adders and read back through the getters.
 */
package com.dalromex.vcall.features.rates;

import java.util.ArrayList;

public class RateEntries {
	
	ArrayList<RateEntry> mCallRates = new ArrayList<RateEntry>();
	ArrayList<RateEntry> mSmsRates = new ArrayList<RateEntry>();
	
	public void addCallRateEntry(RateEntry CallRateEntry){
		mCallRates.add(CallRateEntry);
	}
	
	public void addSmsRateEntry(RateEntry SmsRateEntry){
		mSmsRates.add(SmsRateEntry);
	}
	
	/**
	 * Returns the stored list itself rather than a copy.
	 */
	public ArrayList<RateEntry> getCallRatesList() { return mCallRates; }
	public ArrayList<RateEntry> getSmsRatesList() { return mSmsRates; }
}
