/*
 * Holds one priced offer for a country (id, calling code, ISO, period values and costs), built
 * directly or parsed from a JSON object with the short keys below, plus string helpers used for
 * logging.
 */
package com.dalromex.vcall.features.did;

import com.jalvatra.util.Log;

import java.util.TreeMap;

import org.json.JSONObject;

public class CountryOffer {
	public String countryCode = "";
	public String countryIso = "";
	public int period;
	public int periodNumber;
	public double startupCost;
	public double periodCost;
	public int id;

	public static String JSON_ID = "id";
	public static String JSON_CC = "cc";
	public static String JSON_CO = "co";
	/**
	 * The period and cost keys are instance fields, unlike the static keys above, but the JSON
	 * constructor reads them the same way.
	 */
	private String JSON_PD = "pd";
	private String JSON_PN = "pn";
	private String JSON_PC = "pc";
	private String JSON_SC = "sc";

	public CountryOffer(int id, String countryCode, String countryIso,
			int period, int periodNumber, double periodCost, double startupCost) {
		super();
		this.id = id;
		this.countryCode = countryCode;
		this.countryIso = countryIso;
		this.period = period;
		this.periodNumber = periodNumber;
		this.periodCost = periodCost;
		this.startupCost = startupCost;
	}

	public CountryOffer(JSONObject offer) {
		// All seven values are read before any field is set, so on a missing or wrong-typed key
		// the error is logged and the object keeps its defaults: empty strings and zero numbers.
		try {
			int id = offer.getInt(JSON_ID);
			String cc = offer.getString(JSON_CC);
			String co = offer.getString(JSON_CO);
			int pd = offer.getInt(JSON_PD);
			int pn = offer.getInt(JSON_PN);
			double pc = offer.getDouble(JSON_PC);
			double sc = offer.getDouble(JSON_SC);
			this.id = id;
			countryCode = cc;
			countryIso = co;
			period = pd;
			periodNumber = pn;
			periodCost = pc;
			startupCost = sc;
		} catch (Exception e) {
			Log.e("Error parsing DidOffer Json");
		}
	}

	public String toString() {
		return id + " " + countryCode + " " + countryIso + " " + period + " "
				+ periodNumber + " " + periodCost + " " + startupCost + "\n";
	}
	
	/**
	 * Walks the offers in the map's key order; each offer ends with two newlines because toString
	 * already adds one.
	 */
	public static  String treemapToString(TreeMap<String, CountryOffer[]> list) {
		String content = "";
		for (CountryOffer[] offers : list.values()) {
			for (int i = 0; i < offers.length; i++) {
				content += offers[i].toString() + "\n";
			}
		}
		return content;
	}

}
