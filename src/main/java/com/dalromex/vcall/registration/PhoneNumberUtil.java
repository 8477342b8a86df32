/*
 * Maps an international phone number to the countries in the countries_list string resource whose
 * code matches its leading digits. getCountryForNumber strips a "+", "00" or "011" prefix, and
 * getCountryInfoForNumber then narrows the candidates one digit at a time.
 * getCountryForNumberWithDefault picks one candidate, and the three getters read a single field
 * from it. The resource array is loaded once and cached in mEntries.
 */
package com.dalromex.vcall.registration;

import android.content.Context;

import com.dalromex.vcall.R;
import com.dalromex.vcall.util.StringUtils;

import java.util.ArrayList;

public class PhoneNumberUtil
{

	/**
	 * Stays null until the first lookup, which loads it from the resources.
	 */
	private String[] mEntries;
	private Context mContext;
	public static final int MAX_COUNTRY_CODE__LENGTH = 4;
	public static final String PHONE_NB_WITHOUT_CC = "phone_nb_without_country_code";


	public PhoneNumberUtil(Context context)
	{
		super();

		mContext = context;
	}

	/**
	 * These three take the first match, as getCountryForNumberWithDefault does, and give 0 or null
	 * when no country matches.
	 */
	public int getCountryCodeForNumber(String nb)
	{
		Country country = getCountryForNumberWithDefault(nb, null);
		return country == null ? 0 : country.getCountryCode();
	}

	public String getCountryIsoForNumber(String nb)
	{
		Country country = getCountryForNumberWithDefault(nb, null);
		return country == null ? null : country.getIso();

	}

	public String getCountryNameForNumber(String nb)
	{
		Country country = getCountryForNumberWithDefault(nb, null);
		return country == null ? null : country.getName();
	}

	public Country getCountryForNumberWithDefault(String nb, String possibleCountryRawName)
	{
		Country[] matchingC = getCountryForNumber(nb);

		Country result = null;

		if (!StringUtils.isNullOrEmpty(possibleCountryRawName))
		{
			// A candidate whose whole raw resource string equals the hint, ignoring case, wins
			// over the first candidate.
			for (int i = 0; result == null && matchingC != null  && i < matchingC.length; i++)
			{
				if (matchingC[i].getRawCountryString().equalsIgnoreCase(possibleCountryRawName))
				{
					result = matchingC[i];
				}
			}
		}

		if (result == null && matchingC != null && matchingC.length > 0)
		{
			result = matchingC[0];
		}
		return result;
	}

	public Country[] getCountryForNumber(String nb)
	{
		Country[] countrys = null;

		// Numbers shorter than 5 characters, or without one of the three international prefixes,
		// return null rather than an empty array; a null nb throws.
		if (nb.length() >= 5)
		{
			if (nb.startsWith("+"))
			{
				countrys = getCountryInfoForNumber(nb.substring(1));
			}
			else if (nb.startsWith("00"))
			{
				countrys = getCountryInfoForNumber(nb.substring(2));
			}
			else if (nb.startsWith("011"))
			{
				countrys = getCountryInfoForNumber(nb.substring(3));
			}
		}
		return countrys;
	}

	private Country[] getCountryInfoForNumber(String nb)
	{
		assert nb.length() > 5; // because at least 3 digit of cc piu 2 digit
								// must fill all masks

		String leadingDigits = nb.substring(0, Math.min(3, nb.length()));
		StringBuilder countryCodeSoFar = new StringBuilder();
		int cc = Character.getNumericValue(leadingDigits.charAt(0));
		countryCodeSoFar.append(cc);

		ArrayList<String> matchingCountries = getMatchingCountriesForCC(cc);

		// Narrows using up to three digits and stops early once one candidate is left. Because
		// matching uses contains, "+4" also matches entries for "+44"; for digits "441" the list
		// goes from "+4" to "+44" to "+441", and it keeps the previous list if a step finds no
		// entry.
		for (int i = 1; i < leadingDigits.length() && matchingCountries.size() > 1; i++)
		{
			ArrayList<String> temp = new ArrayList<String>();
			cc = Character.getNumericValue(leadingDigits.charAt(i));
			countryCodeSoFar.append(cc);

			temp = getMatchingCountriesForCC(Integer.parseInt(countryCodeSoFar.toString()));
			if (temp.size() <1)
			{
				break;
			}
			matchingCountries = temp;
		}

		Country[] result = new Country[matchingCountries.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = new Country(matchingCountries.get(i));
		}
		return result;
	}

	private ArrayList<String> getMatchingCountriesForCC(int cc)
	{
		ArrayList<String> result = new ArrayList<String>();

		if (mEntries == null)
		{
			mEntries = mContext.getResources().getStringArray(R.array.countries_list);
		}
		for (int i = 0; i < mEntries.length; i++)
		{
			// Substring match, so any entry holding "+cc" anywhere matches, including entries with
			// longer codes that start with cc.
			if (mEntries[i].contains("+" + String.valueOf(cc)))
			{
				result.add(mEntries[i]);
			}
		}

		return result;
	}


	public class Country
	{
		private static final String CC_START_PATTERN = "(+";
		private String rawCountryString;
		private String name;
		private int countryCode;
		private String prefix;


		/**
		 * Expects the name, then "(+", the code digits, ")", and then a suffix. For "Examplia
		 * (+99) (EX)" the name is "Examplia", the code is 99 and the prefix is "(EX)".
		 */
		public Country(String resString)
		{
			super();

			this.rawCountryString = resString;
			int endNameIndex = resString.indexOf(CC_START_PATTERN);
			int endCCIndex = resString.indexOf(")",endNameIndex);
			this.name = resString.substring(0, endNameIndex).trim();
			this.countryCode = Integer.parseInt(resString.substring(endNameIndex+CC_START_PATTERN.length(), endCCIndex));
			this.prefix = resString.substring(endCCIndex+1).trim();
		}


		/**
		 * Leaves rawCountryString null, so the name-matching step in
		 * getCountryForNumberWithDefault only works with Country objects built from a resource
		 * string.
		 */
		public Country(String name, int countryCode, String prefix)
		{
			super();
			this.name = name;
			this.countryCode = countryCode;
			this.prefix = prefix;
		}


		public String getName()
		{
			return name;
		}

		public int getCountryCode()
		{
			return countryCode;
		}


		public String getRawCountryString()
		{
			return rawCountryString;
		}


		/**
		 * Drops the first and last characters of the prefix, so "(EX)" gives "EX"; a prefix
		 * shorter than 2 characters throws.
		 */
		public String getIso()
		{

			String iso = prefix.substring(1);
			return  iso.substring(0, iso.length()-1);
		}


		@Override
		public String toString()
		{
			return "Country [name=" + name + ", countryCode=" + countryCode + ", prefix=" + prefix + "]";
		}

	}

}
