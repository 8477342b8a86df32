/*
 * Receives CheckNumberForVippie lookup events, called from its worker thread.
 */
package com.dalromex.vcall.features.search;

public interface INumberSearch {

	void onNotFoundVippieByNb(String number);

	void onFoundVippieByNb(FoundUser result);

	void onSearchEnd();

	void onSearchStart();
}
