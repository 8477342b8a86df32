/*
 * Callbacks for registration by phone number, covering SMS sending, code authorization, callback
 * calls, feedback and the two registration steps. It repeats the four shared failure callbacks
 * instead of extending the base interface.
 */
package com.dalromex.vcall.registration.number;

public interface IRegistrationStateProvider
{

	void onAccountActivated(String user, String password,//
							String provider,//
							String vippieID//
	);

	void onAccountAlreadyExists(String user, String password,//
								String provider,//
								String vippieID//
	);

	void onAlreadyExistNumberError();

	void onAccountActivationError();

	void onWrongNumberSmsSentError();

	void onApiErrorSmsSentError();

	void onAlreadyAssignedNumberError();

	void onTooManySmsRequests();

	void onTooManyAuthorizationAttempts();

	void onWrongAuthorizationCode();

	void onConnectionError();

	void onUnknownError();

	void onBlacklistedNumberSmsSentError();

	void seServerInternalError();

	void onBadlyDeactivatedAccount();

	void onFeedbackSent(boolean success);

	void onSmsPending();

	/**
	 * The argument is a boxed Boolean, so null is a possible value.
	 */
	void onSmsState(Boolean isSmsPending);

	void onCallbackUsed();

	void onCallbackStarted();

	void onRegistrationStepOneResponse();

	void onRedistrationStepTwoResponse();
}
