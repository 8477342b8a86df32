/*
 * Contract for call audio: microphone mute, the ringing, dialing, knocking and on-hold music
 * tones, each started and stopped per call, plus the notification sound, speaker, Bluetooth and
 * volume steps.
 */
package com.jalvatra.sip;

public interface ISipAudioManager {
	boolean isMicrophoneMuted();
	void setMicrophoneMute(boolean mute);
	void startRinging(ISipCall call);
	void stopRinging(ISipCall call);
	void startDialing(ISipCall call);
	void stopDialing(ISipCall call);
	void startKnocking(ISipCall call);
	void stopKnocking(ISipCall call);
	void startPlayOnHoldMusic(ISipCall call);
	void stopPlayOnHoldMusic(ISipCall call);
	void playNotification();
	boolean isSpeakerEnable();
	void setSpeakerEnable(boolean enable);
	void setBluetoothEnable(boolean enable);
	void incVolume();
	void decVolume();
}
