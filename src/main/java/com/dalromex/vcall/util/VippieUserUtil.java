package com.dalromex.vcall.util;

import com.dalromex.vcall.R;
import com.dalromex.vcall.registration.RegistrationUtils;

/**
 * Rules for the user's own ID and password.
 */
public class VippieUserUtil {

	public static final int MIN_VIPPIE_ID_LENGTH = 6;
	public static final int MIN_PASSWORD_LENGTH = 6;

	public static boolean isPasswordLongEnough(String password) {
		return password != null && password.length() >= MIN_PASSWORD_LENGTH;
	}

	public static boolean isValidPassword(String password) {
		return isPasswordLongEnough(password);
	}

	public static boolean isVippieIdValid(String vippieId) {
		return isVippieIdValidWithExplain(vippieId) == R.string.set_username_msg_username_correct;
	}

	/**
	 * The string resource that explains the check's result; R.string.set_username_msg_username_correct
	 * when the ID is valid. Checked in order: at least six characters, not starting with a digit,
	 * only letters and digits. "john12" is valid, "john" too short, "1john2" starts with a
	 * number, "john_12" has other characters.
	 */
	public static int isVippieIdValidWithExplain(String vippieId) {
		if (vippieId == null || vippieId.length() < MIN_VIPPIE_ID_LENGTH) {
			return R.string.set_username_msg_username_is_to_short;
		}
		if (RegistrationUtils.startsWithNumber(vippieId)) {
			return R.string.set_username_msg_username_can_t_start_with_number;
		}
		if (!RegistrationUtils.containsOnlyLetersAndNumbers(vippieId)) {
			return R.string.set_username_msg_only_letters_and_numbers;
		}
		return R.string.set_username_msg_username_correct;
	}
}
