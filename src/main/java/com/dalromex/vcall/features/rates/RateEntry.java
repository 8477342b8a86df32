/*
 * Mutable pair of a country description and a display rate string, stored exactly as given without
 * checks.
 */
package com.dalromex.vcall.features.rates;

public class RateEntry {

	private String mCountry;
	private String mRate;
	
	public RateEntry(String country, String rate){
		mCountry = country; 
		mRate = rate;
	}
	
	public String getCountry() { return mCountry; }
	public void setCountry(String mCountry) { this.mCountry = mCountry; }
	public String getRate() { return mRate; }
	public void setRate(String mRate) { this.mRate = mRate; }
	
}
