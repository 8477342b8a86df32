/*
 * Declares one callback that receives the id of a voice message to delete.
 */
package com.dalromex.vcall.features.voicemail;

public interface IVoicemailAdapter {
	
	void onMessageToDelete(String id);
}
