/*
 * Callbacks for password checks and changes: one result for each successful outcome, a separate
 * method for each kind of failure, and notifications when a request starts and ends.
 */
package com.dalromex.vcall.features.profile;

public interface IUserPasswordManager {
	void onPasswordExistResult(boolean result);
	void onPasswordErrorWrongOldPassword();
	void onPasswordErrorNewPassEqualsOld();
	void onPasswordErrorUnknown();
	void onPasswordChangedResult();
	void onPasswordSetResult();
	void onCommunicationError();
	void onRequestStart();
	void onRequestEnd();
}
