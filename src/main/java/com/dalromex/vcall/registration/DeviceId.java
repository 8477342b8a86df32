/*
 * Builds a per-device identifier and formats it like a SIP instance UUID. The raw ID is
 * ANDROID_ID; when isBadUDID rejects it, a chain of telephony, build and random fallbacks supplies
 * one instead. The chosen raw ID is hashed with StringUtils.md5 and then split with dashes. The
 * random fallback is kept in private SharedPreferences, so later calls return the same value.
 */
package com.dalromex.vcall.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.util.Log;

import java.math.BigInteger;
import java.security.SecureRandom;

public class DeviceId {

    private static final String UDID_PREFS = "pref.udid.random";
    private static final String UDID_RANDOM = "random_udid";
    private static final int MODEL_LENGTH = 4;

    /**
     * A fixed suffix is appended before hashing, so the same device always yields the same digest,
     * but it is not a plain hash of the raw ID.
     */
    private static String getDeviceId() {

        Context context = VippieApplication.getContext();

        String unique_string = generateUDID(context) + "vippie";
        return StringUtils.md5(unique_string);
    }

    public static String getDeviceIdSipInstanceLikeFormat() {
        String deviceIdStr = getDeviceId();
        StringBuilder sb = new StringBuilder(deviceIdStr);
        // like
        // 2227dc73-d708-4586-966e-477bb4b3246f
        // 12345678-1234-1234-1234-123456789012
        sb.insert(8, "-");
        // Each index counts the dashes already inserted (13 = 8+1+4, 18 = 13+1+4, 23 = 18+1+4),
        // which gives groups of 8, 4, 4 and 4 characters followed by the rest of the digest.
        sb.insert(13, "-");
        sb.insert(18, "-");
        sb.insert(23, "-");
        return sb.toString();
    }

    private static String generateUDID(Context context) {
        String uniqueID = generateUdidProperWay(context);
        // ANDROID_ID is rejected when it is null, shorter than 15 characters or equal to one fixed
        // value.
        if (DeviceId.isBadUDID(uniqueID)) {
            uniqueID = generateVippieRegistrationLikeUdidNew(context);
        }
        return uniqueID;
    }

    private static String generateUdidProperWay(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String generateVippieRegistrationLikeUdidNew(Context context) {

        TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String uniqueID = telephonyMgr.getDeviceId();
        // The fallback chain runs only when the telephony ID is null; a non-null telephony ID is
        // returned without the isBadUDID check.
        if (uniqueID == null) {
            // Build.SERIAL is read only on API 9 and later; below that, uniqueID stays null and
            // the check moves on to Build.ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                uniqueID = Build.SERIAL;
            }
            if (DeviceId.isBadUDID(uniqueID)) {
                uniqueID = Build.ID;
                if (DeviceId.isBadUDID(uniqueID)) {
                    uniqueID = generateUdidProperWay(context);
                    if (DeviceId.isBadUDID(uniqueID)) {
                        uniqueID = generateRandomUdid(context);
                    }
                }
            }
        }

        return uniqueID;
    }

    private static String generateRandomUdid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(UDID_PREFS, Context.MODE_PRIVATE);
        String magicNumber = prefs.getString(UDID_RANDOM, "");
        if (StringUtils.isNullOrEmpty(magicNumber)) {
            SharedPreferences.Editor editor = prefs.edit();
            final SecureRandom random = new SecureRandom();
            // 64 random bits are written as hex with no leading zeros, so the value has at most 16
            // characters; it is returned without the isBadUDID length check.
            magicNumber = new BigInteger(64, random).toString(16);
            editor.putString(UDID_RANDOM, magicNumber);
            editor.commit();
            Log.e("DeviceId : random udid " + magicNumber);
        }
        return magicNumber;
    }

    private static boolean isBadUDID(String uniqueID) {
        return uniqueID == null//
                || uniqueID.equals("9774d56d682e549c")//
                || uniqueID.length() < 15;
    }

}
