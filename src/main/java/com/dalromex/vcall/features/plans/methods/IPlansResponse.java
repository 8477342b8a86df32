/*
 * Callbacks that plan tasks use to hand a server reply back to the caller, split into success and
 * error.
 */
package com.dalromex.vcall.features.plans.methods;

public interface IPlansResponse {
	void onResponseReceived(String result);
	
	void onResponseError(String result);
}
