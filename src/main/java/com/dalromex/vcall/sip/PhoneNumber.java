/*
 * Normalizes dialled numbers. Non-digits are stripped except a leading + or * and a trailing #,
 * the start is then rewritten against a default prefix, and a trailing * is dropped.
 * normalizeAndAddPlus runs normalize and then prepends "+" unless the result starts with "+", "*"
 * or "00". The prefix is process-wide static state: a value given to setDefaultPrefix wins, and
 * otherwise the MSISDN prefix from settings is read on each use.
 */
package com.dalromex.vcall.sip;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.util.StringUtils;

public class PhoneNumber {
	/**
	 * Null until setDefaultPrefix is called; after that it overrides the settings value.
	 */
	private static String sDefaultPrefix = null;

	public static String normalizeAndAddPlus(String number)
    {
        String[] skip = new String[]{
                "+",
                "*",
                "00"
        };

        number = PhoneNumber.normalize(number);

        if (number != null) {
            for (String n : skip)
            {
                if (number.startsWith(n))
                {
                    return number;
                }
            }

			// Example: "+4812" normalizes to "4812", which becomes "+4812".
			return "+" + number;
		} else {
			return null;
		}
	}

	public static String normalize(String number) {
		// Null or blank input is returned unchanged, so null leads normalizeAndAddPlus to return
		// null.
		if (!StringUtils.isNullOrEmptyWhenTrimmed(number)) {
			number = removeIllegalCharacters(number);

			StringBuffer buffer = new StringBuffer(number);

			// The buffer can be empty here, e.g. "abc" reduces to "", so charAt(0) must be
			// guarded.
			if (buffer.length() > 0)
				if (checkFirstCharacterFirstPass(buffer) == '0')
					if (buffer.length() > 0)
						checkFirstCharacterSecondPass(buffer);

			// The first pass can empty the buffer, e.g. "+" becomes "".
			if (buffer.length() > 0)
				checkLastCharacter(buffer);

			number = buffer.toString();
		}

		return number;
	}
	
	private static String removeIllegalCharacters(String oldNumber) {
		String newNumber;
		
		char[] firstCharAllowedCharacters = {'+', '*'};
		char[] lastCharAllowedCharacters = {'#'};
		
		Character firstChar = null;
		Character lastChar = null;
		
		// we need to store first and last character
		if (oldNumber.length() > 0) {
			firstChar = oldNumber.charAt(0);
			
			// A one-character input has no separate last character, so "#" alone reduces to "".
			if (oldNumber.length() > 1) {
				// we can safely call last char, because we are sure that length is greater than 1
				lastChar = oldNumber.charAt(oldNumber.length() - 1);
			}
		}
		
		// replace all nondigit chars
		newNumber = oldNumber.replaceAll("\\D", "");
		
		StringBuffer newNumberBuffer = new StringBuffer(newNumber.length() + 2);
		
		if (firstChar != null) {
			if (contains(firstChar, firstCharAllowedCharacters)) {
				newNumberBuffer.append(firstChar.charValue());
			}
		}
		
		newNumberBuffer.append(newNumber);
		
		if (lastChar != null) {
			if (contains(lastChar, lastCharAllowedCharacters)) {
				newNumberBuffer.append(lastChar.charValue());
			}
		}
		
		return newNumberBuffer.toString();
	}
	
	private static boolean contains(char c, char[] array) {
		for (char item : array) {
			if (c == item) {
				return true;
			}
		}
		
		return false;
	}

	private static char checkFirstCharacterFirstPass(StringBuffer buffer) {
		char firstChar = buffer.charAt(0);
		
		switch (firstChar) {
			// Numbers starting with '9' or '*' are left as they are.
			case '9':
				break;
				
			case '0':
				buffer.delete(0, 1);
				break;
			
			case '+':
				// The plus is removed here; normalizeAndAddPlus adds it back.
				buffer.delete(0, 1);
				break;

			case '*':
				break;

			default:
				// Any other leading digit gets the default prefix inserted in front.
				buffer.insert(0, getDefaultPrefix());
				break;
		}
		
		return firstChar;
	}
	
	private static char checkFirstCharacterSecondPass(StringBuffer buffer) {
		char firstChar = buffer.charAt(0);
		
		switch (firstChar) {			
			case '0':
				buffer.delete(0, 1);
				break;

			case '*':
				break;

			default:
				buffer.insert(0, getDefaultPrefix());
				break;
		}
		
		return firstChar;
	}
	
	private static char checkLastCharacter(StringBuffer buffer) {
		int lastCharIndex = buffer.length() - 1;
		char lastChar = buffer.charAt(lastCharIndex);
		
		switch (lastChar) {			
			case '*':
				// Removes one trailing '*'; a lone "*" ends up empty.
				buffer.delete(lastCharIndex, lastCharIndex + 1);
				break;

			default:
				
				break;
		}
		
		return lastChar;
	}

	public static void setDefaultPrefix(String prefix) {
		sDefaultPrefix = prefix;
	}
	
	private static String getDefaultPrefix() {
		if (sDefaultPrefix != null) {
			return sDefaultPrefix;
		} else {
			return VippieApplication.getSettings().getMSISDNPrefix();
		}
	}
	
}
