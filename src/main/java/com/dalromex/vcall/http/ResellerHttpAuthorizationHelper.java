/*
 * Builds identification strings for reseller HTTP calls from application settings. The user agent
 * is "vippie;and;" followed by the app version. The authorization string is login:hash, where the
 * stored password is SHA-1 hashed into lowercase hex. Both password methods read settings on each
 * call and hash through getSHA1HashedString.
 */
package com.dalromex.vcall.http;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.settings.AndroidSettings;
import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ResellerHttpAuthorizationHelper {
	
	
	public static String getDialerUserAgent() {
		return "vippie;"+"and;"+VippieApplication.getAppVersion();	
	}
	
	public static String getHashedPassword(){
		AndroidSettings settings = VippieApplication.getSettings();
		return getSHA1HashedString(settings.getPassword());
	}
	
	public static String getResellerAuthorizationString() {
		AndroidSettings settings = VippieApplication.getSettings();
		String login = settings.getUserName();
		String hashedPassword = getSHA1HashedString(settings.getPassword());
		return login + ":"+hashedPassword;		
	}
	
	/**
	 * Returns 40 lowercase hex characters, two for each of the 20 digest bytes. If SHA-1 or UTF-8
	 * is unavailable, the error is logged and an empty string is returned; a null password throws
	 * NullPointerException.
	 */
	public static String getSHA1HashedString(String password) {
		byte[] digest = null;
		try {
		    MessageDigest md = MessageDigest.getInstance("SHA-1");	/// step 1, get message digest
		    digest = md.digest(password.getBytes("UTF-8"));	/// step 2, fetch the digest

		} catch (NoSuchAlgorithmException e) {
		    Log.e(e);
		} catch (UnsupportedEncodingException e) {
		    Log.e(e);
		}
		if (digest != null) {
		    /// step 3, transform the digest bytes to hex
		    StringBuilder result = new StringBuilder();
		    for (byte b : digest) {	
		        // %02X pads each byte to two digits and formats it as unsigned: byte 10 gives 0A,
		        // and byte -1 gives FF.
		        result.append(String.format("%02X", b)); 
		    }
		
		    return result.toString().toLowerCase(); // step 4, return as string, hex is lowercase
		} else {
		    return "";
		}
	}
}
