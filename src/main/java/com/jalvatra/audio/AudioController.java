/*
 * Sets the AudioManager mode, then broadcasts an action naming that mode to this application only.
 * The two public methods differ only in the mode and action they pass to setMode.
 */
package com.jalvatra.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.jalvatra.util.Log;

/**
 * Switches the device audio between call mode and normal mode, and tells the application's
 * components about the switch with a broadcast.
 */
public class AudioController {

	public static final String ACTION_AUDIO_IN_CALL = "com.jalvatra.audio.AUDIO_IN_CALL";
	public static final String ACTION_AUDIO_NORMAL = "com.jalvatra.audio.AUDIO_NORMAL";

	/**
	 * Only static methods are used, so there are no instances.
	 */
	private AudioController() {
	}

	public static void broadcastAudioInCall(Context context) {
		setMode(context, AudioManager.MODE_IN_COMMUNICATION, ACTION_AUDIO_IN_CALL);
	}

	public static void broadcastAudioNormal(Context context) {
		setMode(context, AudioManager.MODE_NORMAL, ACTION_AUDIO_NORMAL);
	}

	private static void setMode(Context context, int mode, String action) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Without an audio service the mode is left as it is, but the broadcast below is still
		// sent.
		if (audioManager != null) {
			Log.d("AudioController audio mode: " + audioManager.getMode() + " -> " + mode);
			audioManager.setMode(mode);
		}
		Intent intent = new Intent(action);
		// setPackage keeps the broadcast within this application's own package.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
