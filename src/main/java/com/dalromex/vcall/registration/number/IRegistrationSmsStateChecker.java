package com.dalromex.vcall.registration.number;

/**
 * Receives the delivery state of the registration SMS sent to the device with the given udid.
 */
public interface IRegistrationSmsStateChecker {

	void onSmsState(String udid, RegistrationSmsStateChecker.RegistrationSmsState state);
}
