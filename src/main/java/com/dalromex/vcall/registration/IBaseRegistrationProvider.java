/*
 * Failure callbacks shared by the registration state providers.
 */
package com.dalromex.vcall.registration;

public interface IBaseRegistrationProvider {
	void onBadlyDeactivatedAccount();
	void onConnectionError();
	void onUnknownError();
    void seServerInternalError();
}
