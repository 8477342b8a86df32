package com.dalromex.vcall.util;

import java.util.regex.Pattern;

/**
 * Checks the form of an e-mail address: local part, "@", and a domain of dot-separated labels
 * ending in a label of at least two letters.
 */
public class EmailValidator {

	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
					+ "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");

	/**
	 * "john.b@mail.example.com" is valid; null, "", "john", "john@", "john@mail" and
	 * "john b@mail.com" are not. Surrounding spaces are not trimmed.
	 */
	public static boolean isValidEmail(String email) {
		return email != null && EMAIL_PATTERN.matcher(email).matches();
	}
}
