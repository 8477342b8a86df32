/*
 * Declares one no-argument callback for a change in voicemail.
 */
package com.dalromex.vcall.features.voicemail;

public interface IOnVoicemailChangedListener {

	void onVoicemailChanged();
}
