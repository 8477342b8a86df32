/*
 * Every public method except alreadyHaveResultForNumber is synchronized, so the number, result and
 * progress flag are read and written under one lock. sipNumber holds a login, NON_VIPPIE_USER or
 * SIP_NOT_FOUND. A lookup returns it only when the asked number matches the stored one.
 */
package com.dalromex.vcall.features.search;

import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.jalvatra.util.Log;

/**
 * Holds the result of the last phone number to sip number search, so the same number does not have to be queried
 * again.
 */
public class LastSearchUser {

	/**
	 * Starts true, so a search counts as in progress until setSearchInProgress(false) is called.
	 */
	private boolean searchInProgress = true;
	private String number;
	private String sipNumber;

	public static final String SIP_NOT_FOUND = "sip_not_found";
	public static final String NON_VIPPIE_USER = "non_vippie_user";

	public LastSearchUser() {
		this.sipNumber = SIP_NOT_FOUND;
	}

	private void setSip(String sipToSet) {
		Log.d(String.format("LastSearchUser: sipNumber changed form %s to %s", sipNumber, sipToSet));
		sipNumber = sipToSet;
	}

	synchronized public void setNonVippieUser(String number) {
		this.number = cleanNumber(number);
		setSip(NON_VIPPIE_USER);
	}

	synchronized public void setUser(FoundUser foundUser) {

		// A null user or login 0 sets the result to SIP_NOT_FOUND but leaves the previous number
		// in place.
		if (foundUser != null && foundUser.getLogin() != 0) {
			setSip(String.valueOf(foundUser.getLogin()));
			// Stored as FoundUser gives it, not passed through cleanNumber as in setNonVippieUser.
			this.number = foundUser.getPhoneNumber();
		} else {
			setSip(SIP_NOT_FOUND);
		}
	}

	synchronized public String getSipOnVippieNumber(String number) {
		// The asked number goes through prepareNumber before the comparison; any mismatch gives
		// SIP_NOT_FOUND.
		return SipContactsSynchronizationManager.prepareNumber(number).equals(this.number) ? sipNumber
				: SIP_NOT_FOUND;
	}

	synchronized public boolean isSearchInProgress() {

		Log.d("LastSearchUser: search in progress?: " + searchInProgress);
		return searchInProgress;
	}

	synchronized public void setSearchInProgress(boolean searchInProgress) {
		Log.d("LastSearchUser: set search in progress to: " + searchInProgress);
		this.searchInProgress = searchInProgress;
	}

	public boolean alreadyHaveResultForNumber(String number) {
		number = cleanNumber(number);

		// True exactly when the lookup gives anything other than SIP_NOT_FOUND, that is, a stored
		// login or NON_VIPPIE_USER for this number.
		boolean alreadyHave = getSipOnVippieNumber(number).equals(SIP_NOT_FOUND)
				&& !getSipOnVippieNumber(number).equals(NON_VIPPIE_USER) ? false : true;
		Log.d("LastSearchUser: already have result for nubmer: " + number + " :" + alreadyHave);

		return alreadyHave;
	}

	/**
	 * Removes everything except digits.
	 */
	private String cleanNumber(String number) {
		// Example: "+48 (12) 345" becomes "4812345".
		return number.replaceAll("\\D", "");
	}
}
