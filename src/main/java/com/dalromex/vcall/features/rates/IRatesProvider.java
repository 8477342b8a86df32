/*
 * Callback that receives parsed call and SMS rate lists.
 */
package com.dalromex.vcall.features.rates;

public interface IRatesProvider {
	public void onRates(RateEntries rateEntries);
}
