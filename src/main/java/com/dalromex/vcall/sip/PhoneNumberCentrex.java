/*
 * Returns true only for exactly three characters starting with '*', e.g. "*21"; a null number
 * throws.
 */
package com.dalromex.vcall.sip;

public class PhoneNumberCentrex {
	public static boolean isCentrexCode(String number) {
		if (number.startsWith("*") && number.length() == 3) {
			return true;
		} else {
			return false;
		}
	}
	
}
