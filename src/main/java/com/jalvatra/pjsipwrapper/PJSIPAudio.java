/*
 * A static audio helper for the SIP stack. At class load it fixes the sample rate, the frame size
 * and one shared play/record buffer size from the per-device configuration. init must run first:
 * it fetches the AudioManager that start, setMute and isSpeakerEnable dereference without a null
 * check, and it optionally turns on native sound preprocessing. start and stop broadcast the
 * in-call and normal audio states. stop also resets speaker and mute, and close drops the manager.
 * The latency getters derive their numbers from the shared buffer size.
 */
package com.jalvatra.pjsipwrapper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.util.VersionManager;
import com.jalvatra.audio.AudioController;
import com.jalvatra.util.Log;

public class PJSIPAudio
{
	/**
	 * Set only in the static block, where both end up equal.
	 */
	static private int sPlayBufferSize;

	static private int sRecordBufferSize;

	/**
	 * Read once at class load, so a later configuration change does not alter it for the loaded
	 * class.
	 */
	static private final int SAMPLE_RATE = selectBestSampleRate();

	/**
	 * Integer division: 16000 gives 2 and 11025 gives 1. A rate below 8000 gives 0, which makes
	 * FRAME_SIZE 0 and makes the static block's modulo throw ArithmeticException.
	 */
	static private final int MUL = SAMPLE_RATE / 8000;

	/**
	 * 160 samples at 8000 Hz is 20 ms, so the frame keeps that span as the rate scales, e.g. 320
	 * at 16000.
	 */
	static private final int FRAME_SIZE = MUL * 160;

	static private boolean sMute;

	private static AudioManager sAudioManager;

	private static int selectBestSampleRate() {
		PJSIPAudioDevices.Configuration configuration = PJSIPAudioDevices.getConfigurationForThisDevice();
		int sampleRate = configuration.getSampleRateFrequency();
		return sampleRate;
	}

	static private int getSampleRate() {
		Log.v("PJSIPAudio.getSampleRate sr = " + SAMPLE_RATE);
		return SAMPLE_RATE;
	}

	/**
	 * Runs after the field initializers above in textual order, so SAMPLE_RATE and FRAME_SIZE are
	 * already set.
	 */
	static
	{
		int minPlayerBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
			      AudioFormat.CHANNEL_OUT_MONO,
			      AudioFormat.ENCODING_PCM_16BIT);

		// The size is the larger of twice the platform minimum and five frames.
		sPlayBufferSize = Math.max(minPlayerBufferSize * 2, FRAME_SIZE * 5);
		// Rounds up to a whole number of frames. With FRAME_SIZE 320 and a size of 2000: 2000 %
		// 320 = 80, (320 - 80) % 320 = 240, giving 2240. An exact multiple adds 0.
		sPlayBufferSize += (FRAME_SIZE - sPlayBufferSize % FRAME_SIZE) % FRAME_SIZE;

		int minRecorderBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		sRecordBufferSize = Math.max(minRecorderBufferSize * 2, FRAME_SIZE * 5);
		sRecordBufferSize += (FRAME_SIZE - sRecordBufferSize % FRAME_SIZE) % FRAME_SIZE;

		// Play and record then share the larger size, so both latency getters report the same
		// value.
		int bufferSize = Math.max(sPlayBufferSize, sRecordBufferSize);
		sPlayBufferSize = bufferSize;
		sRecordBufferSize = bufferSize;
	}

	/**
	 * Must precede start, setMute and isSpeakerEnable, which use sAudioManager unguarded.
	 */
	public static void init()
	{
		Log.v("PJSIPAudio.init()");
		logInfo();
		sAudioManager = (AudioManager) VippieApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
		enableSoundPreprocessingIfNeeded();
	}

	private static void enableSoundPreprocessingIfNeeded() {
		PJSIPAudioDevices.Configuration configuration = PJSIPAudioDevices.getConfigurationForThisDevice();
		PJSIPAudioDevices.SoundPreprocessingConfig sndPreprocessConfig = configuration.getSoundPreprocessingConfig();
		// A null config skips preprocessing. Otherwise the native side gets the same frame size
		// and rate that the buffers were built on.
		if (sndPreprocessConfig != null) {
			Log.i("Sound preprocessing: " + sndPreprocessConfig);
			PJSIPWrapper.enableSoundPreprocessing(FRAME_SIZE,
					getSampleRate(),
					sndPreprocessConfig.getNoiseSuppresion(),
					sndPreprocessConfig.getDereverbLevel(),
					sndPreprocessConfig.getDereverbDecay());
		}
	}

	private static void logInfo() {
		PJSIPAudioDevices.Configuration configuration = PJSIPAudioDevices.getConfigurationForThisDevice();
		Log.i("Configuration: " + configuration);

		Log.i(String.format("jniSoundSampleRate: %d", SAMPLE_RATE));
		Log.i(String.format("supportsOpenSL: %b useOpenSL: %b",
				configuration.supportsOpenSL(), configuration.useOpenSL()));

		VersionManager.CpuInfo cpuInfo = VersionManager.getCpuInfo();
		Log.i(String.format("mips: %f", cpuInfo.mips));
	}

	public static void close(){
		Log.v("PJSIPAudio.close()");
		sAudioManager = null;
	}

	public static int validateAudioClockRate(int clock_rate) {
		return 0;
	}

	public static void start(){
		Log.v("PJSIPAudio.start()");
		AudioController.broadcastAudioInCall(VippieApplication.getContext());

		Log.d("PJSIPAudio Audio Manager settings before starting playing/recording...");
		logAudioManagerSettings();
	}

	private static void logAudioManagerSettings() {
		Log.d("PJSIPAudio audio mode: " + sAudioManager.getMode());
		Log.d("PJSIPAudio stream volume: " + sAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		Log.d("PJSIPAudio stream max volume: " + sAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
		Log.d("PJSIPAudio mic mute: " + sAudioManager.isMicrophoneMute());
		Log.d("PJSIPAudio speakerphone on: " + sAudioManager.isSpeakerphoneOn());
		Log.d("PJSIPAudio wiredheadset on: " + sAudioManager.isWiredHeadsetOn());
	}

	public static void stop() {
		Log.v("PJSIPAudio.stop()");

		// setSpeaker tolerates a null manager, but setMute dereferences it whenever sMute was
		// true, so stop after close can throw.
		setSpeaker(false);
		setMute(false);

		AudioController.broadcastAudioNormal(VippieApplication.getContext());
	}

	public static void release(){
		Log.d("PJSIPAudio release()");
		int pid = android.os.Process.myPid();
		Log.e("Process: " + pid);
	}

	/**
	 * sMute holds the requested state, and the system microphone is touched only when it
	 * disagrees, so repeated calls with the same value do nothing.
	 */
	public static void setMute(boolean mute) {
		if (mute != sMute) {
			sMute = mute;
			if (sAudioManager.isMicrophoneMute() != mute) {
				sAudioManager.setMicrophoneMute(mute);
			}
		}
	}

	public static boolean isMuted() {
		return sMute;
	}

	public static void setSpeaker(boolean enable) {
		if (sAudioManager != null) {
			boolean currentlyEnabled = sAudioManager.isSpeakerphoneOn();
			Log.d(String.format("PJSIPAudio enabling speaker: %b currentlyEnabled: %b", enable, currentlyEnabled));
			if (enable != currentlyEnabled) {
				sAudioManager.setSpeakerphoneOn(enable);
				// Each real toggle also raises the voice-call stream to its maximum volume, with
				// flags 0 so no volume UI is shown.
				sAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, sAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
			} else {
				Log.w("PJSIPAudio speaker already in this state");
			}
		}
	}

	public static boolean isSpeakerEnable() {
		return sAudioManager.isSpeakerphoneOn();
	}

	public static void setBluetoothEnable(boolean enable) {
	}

	public static boolean isOpenSLAllowed() {
		PJSIPAudioDevices.Configuration configuration = PJSIPAudioDevices.getConfigurationForThisDevice();
		boolean useOpenSL = configuration.useOpenSL();
		return useOpenSL;
	}

	public static int getPlayLatency() {
		// With a buffer of 2240 at 16000 Hz this is 2240 * 1000 / 16000 = 140.
		int playlatency = sPlayBufferSize * 1000 / SAMPLE_RATE;
		Log.i("PJSIPAudio: play latency=" + playlatency);
		return playlatency;
	}

	public static int getRecLatency() {
		int reclatency = sRecordBufferSize * 1000 / SAMPLE_RATE;
		Log.i("PJSIPAudio: rec latency=" + reclatency);
		return reclatency;
	}
}
