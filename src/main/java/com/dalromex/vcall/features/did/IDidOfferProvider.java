/*
 * Receives DidOfferProvider results: each request sits between onRequestStart and onRequestEnd,
 * with at most one result or error callback, all on worker threads.
 */
package com.dalromex.vcall.features.did;

import java.util.ArrayList;
import java.util.TreeMap;

public interface IDidOfferProvider
{
	void onRequestStart();
	void onRequestEnd();

	void onCommunicationError();

	void onNumbersList(ArrayList<DidNumber> list);

	void onCountryList(TreeMap<String, CountryOffer[]> map);

	void onAreaList(ArrayList<AreaOffer> list);

	void onBuyResponse(DidNumber number);
	void onBuyErrorNoFounds();
	void onBuyErrorUnknown();

	void onRemoveResponse(String response);
}
