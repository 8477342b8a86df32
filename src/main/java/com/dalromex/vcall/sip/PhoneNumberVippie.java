package com.dalromex.vcall.sip;

/**
 * Phone numbers in the form the service uses for accounts and lookups: digits only, country code
 * first, no "+" (e.g. "48600100200").
 */
public class PhoneNumberVippie {

	/**
	 * Brings a typed number into the service form, using countryCode for a national number.
	 * Examples with "48": "+48 600 100 200", "0048600100200", "0600100200", "600100200" and
	 * "48600100200" all give "48600100200"; "011 1 555 0100" gives "15550100". A number that
	 * already starts with the country code is taken as international, so the result is stable
	 * when applied twice. With an empty countryCode a national number keeps its digits.
	 */
	public static String vippieParseStandard(String number, String countryCode) {
		String trimmed = number.trim();
		String digits = trimmed.replaceAll("\\D", "");
		if (trimmed.startsWith("+")) {
			return digits;
		}
		if (digits.startsWith("00")) {
			return digits.substring(2);
		}
		if (digits.startsWith("011")) {
			return digits.substring(3);
		}
		if (countryCode == null || countryCode.length() == 0) {
			return digits;
		}
		if (digits.startsWith("0")) {
			return countryCode + digits.substring(1);
		}
		if (digits.startsWith(countryCode)) {
			return digits;
		}
		return countryCode + digits;
	}

	/**
	 * The national part of a number of the country countryCode: "+48 600 100 200" with "48"
	 * gives "600100200". A number of another country keeps its own code ("+44 20..." with "48"
	 * gives "4420...").
	 */
	public static String getRawNumber(String number, String countryCode) {
		String international = vippieParseStandard(number, countryCode);
		if (countryCode != null && countryCode.length() > 0 && international.startsWith(countryCode)) {
			return international.substring(countryCode.length());
		}
		return international;
	}

	/**
	 * A phone book or dialled number in the service form, for a user of the country
	 * countryCode; the same rules as vippieParseStandard.
	 */
	public static String prepareNumber(String number, String countryCode) {
		return vippieParseStandard(number, countryCode);
	}
}
