/*
 * Extends the shared failure callbacks with the outcomes of logging in by ID. LoginActivity
 * implements it and posts the callbacks that change the UI onto its handler.
 */
package com.dalromex.vcall.registration.id;

import com.dalromex.vcall.registration.IBaseRegistrationProvider;

public interface IRegistrationStateProvider extends IBaseRegistrationProvider
{
	public void start();

	public void onWaitingForActivation(String user, String password);

	public void onAccount(String user, String password, String provider, String vippieId);

	public void onUsedVippieId(String password);
	
	public void onUsedEmail(String password);
	
	public void onWrongEmail(String password);
	
	public void onNotActivated();

	public void onWrongUserPass();
	
	public void onEnd();
}
