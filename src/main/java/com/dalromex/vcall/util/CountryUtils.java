/*
 * Looks up a country's display name in the countries_list string array resource. A row matches
 * when it contains the upper-cased ISO code in square brackets. The name is the text before the
 * row's first space, and an empty string is returned when no row matches.
 */
package com.dalromex.vcall.util;

import android.content.Context;

import com.dalromex.vcall.R;
import com.jalvatra.util.Log;

public class CountryUtils {
	
	private Context mContext;
	private String mCountryList[];
	
	public CountryUtils(Context ctx){
		this.mContext = ctx;
		mCountryList = mContext.getResources().getStringArray(R.array.countries_list);
	}
	
	public String getCountryName(String isoCountry){
		
		for(int i =0; i<mCountryList.length; i++){
			String row = mCountryList[i];
			if (isCountry(row, isoCountry)){
				return extractCountryName(row);
			}
		}
		return "";
	}
	
	private boolean isCountry(String row, String iso){
		return row.contains("["+iso.toUpperCase()+"]");
	}
	
	/**
	 * For a row such as "Chile [CL]" this returns "Chile". A name containing a space is cut at
	 * that space, and a row with no space yields an empty string.
	 */
	private String extractCountryName(String row){
		int s = 0;
		int e = 0;
		String out = "";
		try{
			e = row.indexOf(" ");
			if(s > -1 && e > s){
				out = row.substring(s,e);
			}
		}catch(Exception e1){
			Log.e("Error getting country name from row", e1);	
		}
		
		return out;
	}

}
