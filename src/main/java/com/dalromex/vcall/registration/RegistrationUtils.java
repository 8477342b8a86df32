/*
 * Static helpers for registration: random password generation, and format checks on verification
 * codes and user names.
 */
package com.dalromex.vcall.registration;

import java.security.SecureRandom;
import java.util.Random;

public class RegistrationUtils
{
	private static final int UPPER_CODE_VALUE = 9999;
	private static final int LOWER_CODE_VALUE = 1000;

	public static String generatePass()
	{
		String small = "abcdefghijklmnopqrstuwxyz";
		String big = "ABCDEFGHIJKLMNOPQRSTUWXYZ";
		String numbers = "12345678901234567890";
		String genString = small + numbers + big;
		int length = 13;
		Random generator = new SecureRandom();
		int count = 0;
		String pass;
		// Redraws all 13 characters until isPassOk accepts them. The pool holds 25 lowercase
		// letters, 25 uppercase letters and 20 digit characters, each digit listed twice, so every
		// digit is twice as likely as any one letter.
		do
		{
			pass = "";
			for (int i = 0; i < length; i++)
			{
				int get = generator.nextInt(genString.length());
				pass += genString.charAt(get);
			}
			count++;
		}
		while (!isPassOk(pass));
		System.out.println("pass generation count " + count);
		return pass; 
	}
	public static boolean isPassOk(String pass)
	{
		boolean upper = false;
		for(char c:pass.toCharArray())
			{
			if(Character.isUpperCase(c))
			{
				upper=true;
				break;
			}
			}
		boolean lower = false;
		for(char c:pass.toCharArray())
			{
			if(Character.isLowerCase(c))
			{
				lower=true;
				break;
			}
			}
		boolean number = false;
		for(char c:pass.toCharArray())
		{
			if(Character.isDigit(c))
			{
				number=true;
				break;
			}
		}
		return upper && lower && number;
	}

	public static boolean isCodeValid(String code)
	{
		int codeValue = 0;
		try
		{
			// On a parse failure codeValue stays 0, so null or non-numeric input is invalid;
			// "0123" parses to 123 and also fails the range check.
			codeValue = Integer.parseInt(code);
		}
		catch (Exception e)
		{
		}

		return ((codeValue >= LOWER_CODE_VALUE) && (codeValue <= UPPER_CODE_VALUE)) ? true : false;
	}
	
	/**
	 * The first character must be a letter, so an empty word or one starting with a digit fails.
	 */
	static public boolean containsOnlyLetersAndNumbers(String word)
	{
		return word.matches("[a-zA-Z][a-zA-Z0-9]*");
	}
	
	static public boolean startsWithNumber(String word)
	{
		// Needs at least one leading digit, then only word characters (letters, digits or
		// underscore).
		return word.matches("^[0-9]{1,}\\w*");
	}

}
