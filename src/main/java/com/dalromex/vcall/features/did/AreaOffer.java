/*
 * Holds one area offer (a name and two integer codes), built either directly or from a JSON object
 * using the short keys below, with string helpers used for logging lists.
 */
package com.dalromex.vcall.features.did;

import java.util.ArrayList;

import org.json.JSONObject;

public class AreaOffer {
	public String areaName = "";
	public int localArea = -999;
	public int voxboneGroup = -999;
	
	public static String JSON_AREA_NAME = "an";
	public static String JSON_LOCAL_AREA = "la";
	public static String JSON_VOXBONE_GROUP = "vg";

	public AreaOffer(String areaName, int localArea, int voxboneGroup)  {
		this.areaName = areaName;
		this.localArea = localArea;
		this.voxboneGroup = voxboneGroup;
	}

	/**
	 * All three keys are read before any field is set, so a missing or wrong-typed key leaves
	 * every field at its default ("" and -999); the exception is swallowed.
	 */
	public AreaOffer(JSONObject area) {
		try {
            String an = area.getString(JSON_AREA_NAME);
			int la = area.getInt(JSON_LOCAL_AREA);
			int vg = area.getInt(JSON_VOXBONE_GROUP);
			areaName = an;
			localArea = la;
			voxboneGroup = vg;
		} catch (Exception e) {
		}
	}
	
	public String toString() {
		return areaName + " " +localArea + " " +voxboneGroup + "\n";
	}
	
	/**
	 * Each entry ends with two newlines because toString already appends one.
	 */
	public static String arrayToString(ArrayList<AreaOffer> list) {
        String content = "";
        for(AreaOffer offer : list) {
            content+=offer.toString() + "\n";
        }
		return content;
	}
}
