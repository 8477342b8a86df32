/*
 * Picks per-handset audio settings for the PJSIP layer from a table keyed by lower-cased device
 * model and platform version. When the class loads, init() fills sConfigurations through the
 * device(), configuration() and add() helpers, and each entry is built by chaining Configuration
 * setters. getConfigurationForThisDevice() tries the exact model and platform first, then the
 * model with the "any" platform, then a shared default, and caches the result in sConfiguration
 * for later calls. The Configuration getters turn the stored codes into android.media constants,
 * probing AudioManager and MediaRecorder fields by reflection when a code is set to auto.
 */
package com.jalvatra.pjsipwrapper;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;

import com.dalromex.vcall.util.VersionManager;
import com.jalvatra.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;

public class PJSIPAudioDevices {

	/**
	 * Backend numbers returned by getPJAudioDevice(): 2 when the selected Configuration uses
	 * OpenSL, 1 otherwise.
	 */
	public class PJAudioDevice {
		public static final int PJ_ANDROID_AUDIO_JNI = 1;
		public static final int PJ_ANDROID_OPENSL_AUDIO = 2;
	}
	
	/**
	 * Null until the first getConfigurationForThisDevice() call and never cleared; that call
	 * always stores a non-null value, so later calls return the same instance without another
	 * lookup.
	 */
	private static Configuration sConfiguration;
	/**
	 * Fallback for models with no table entry: 8 kHz, audio mode auto-detected, OpenSL if the API
	 * level allows, mic level 1.0, no hacks, mono 16-bit mic input. One instance is shared by
	 * every such model.
	 */
	private static final Configuration DEFUALT_CONFIGURATION = new Configuration();
	/**
	 * Device hashes by model only while equality also compares platform, so entries for one model
	 * under several versions share a bucket and are told apart by equals.
	 */
	private static HashMap<Device,Configuration> sConfigurations = new HashMap<Device,Configuration>();
	/**
	 * One instance, shared by every entry that passes it to sound().
	 */
	private static SoundPreprocessingConfig SND_PREPROCESS_REDUCE_NOISE = new SoundPreprocessingConfig(40,0.8f, 0.6f);
	
	
	static {
		// sConfigurations and SND_PREPROCESS_REDUCE_NOISE are declared above this block, so they
		// are initialized before init() runs; placed after it, they would still be null here.
		init();
	}
	
	
	/**
	 * Example: OPENSL_FORCE_USE gives 2 even below API 9, OPENSL_DONT_USE gives 1, and
	 * OPENSL_USE_IF_AVAIL gives 2 only from API 9 on.
	 */
	public static int getPJAudioDevice() {
		return getConfigurationForThisDevice().useOpenSL() ? PJAudioDevice.PJ_ANDROID_OPENSL_AUDIO : PJAudioDevice.PJ_ANDROID_AUDIO_JNI;
	}
	
	/**
	 * Keys must be lower case because the lookup lower-cases the reported model, while the
	 * platform string is compared exactly as given. An entry with only a model covers every
	 * platform of that model that has no exact entry of its own.
	 */
	private static void init() {
		
		// Example: a gt-i9000 reporting 2.3.5 has no exact entry, so it falls back to this one and
		// gets HACK_SGS and HACK_TONE without OpenSL.
		add(device("gt-i9000"), 
				configuration().addHacks(Configuration.HACK_SGS | Configuration.HACK_TONE).openSL(Configuration.OPENSL_DONT_USE));
		
		add(device("gt-i9000","2.2"), 
				configuration().addHacks(Configuration.HACK_TONE).openSL(Configuration.OPENSL_DONT_USE).audioMode(Configuration.AUDIO_MODE_NORMAL));
		
		add(device("gt-i9000","2.2.1"), 
				configuration().addHacks(Configuration.HACK_SGS | Configuration.HACK_TONE).openSL(Configuration.OPENSL_DONT_USE).audioMode(Configuration.AUDIO_MODE_IN_CALL).micLevel(0.8f));
		
		add(device("gt-i9000","2.3.3"), 
						configuration()
								.addHacks(Configuration.HACK_TONE | Configuration.HACK_SGS)
								.openSL(Configuration.OPENSL_DONT_USE)		
								.audioMode(Configuration.AUDIO_MODE_IN_CALL)
								.micLevel(0.2f)
								.sound(SND_PREPROCESS_REDUCE_NOISE));
		
		add(device("gt-i9000","2.3.4"), 
				configuration().addHacks(Configuration.HACK_SGS | Configuration.HACK_TONE).openSL(Configuration.OPENSL_DONT_USE).audioMode(Configuration.AUDIO_MODE_IN_CALL).micLevel(0.8f));
		
		add(device("gt-i9000","2.3.6"), 
				configuration().removeHacks(Configuration.HACK_SGS).addHacks(Configuration.HACK_TONE).openSL(Configuration.OPENSL_DONT_USE).audioMode(Configuration.AUDIO_MODE_NORMAL).micLevel(0.8f).setSampleRateFrequency(Configuration.SAMPLE_RATE_16K));
		
		add(device("shv-e110"), 
				configuration().openSL(Configuration.OPENSL_DONT_USE));
		
		add(device("shv-e160"), 
				configuration().openSL(Configuration.OPENSL_DONT_USE));
		
		add(device("gt-i9001"), 
				configuration().addHacks(Configuration.HACK_SGS).openSL(Configuration.OPENSL_DONT_USE));
		
		add(device("gt-i9003"), 
						configuration()
							.addHacks(Configuration.HACK_SGS));
		
		add(device("gt-i9070"), 
				configuration().setSampleRateFrequency(Configuration.SAMPLE_RATE_16K));
		
		add(device("gt-i9100"), 
				configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("shv-e110s"), 
				configuration().openSL(Configuration.OPENSL_DONT_USE));
		
		// Exact-version entries take precedence: on 2.3.3 this one forces OpenSL, on 4.0.3 the
		// next one turns it off, and other versions fall back to the model-only entry above, which
		// also turns it off.
		add(device("gt-i9100","2.3.3"), 
						configuration().openSL(Configuration.OPENSL_FORCE_USE));
		add(device("gt-i9100","4.0.3"), 
				configuration().openSL(Configuration.OPENSL_DONT_USE).micLevel(2.0f));
		
		// For Galaxy Y
		add(device("gt-s5360"), 
				configuration().audioMode(Configuration.AUDIO_MODE_NORMAL));
		add(device("gt-s5361"), 
				configuration().audioMode(Configuration.AUDIO_MODE_NORMAL));
		add(device("gt-s5362"), 
				configuration().audioMode(Configuration.AUDIO_MODE_NORMAL));
		add(device("gt-s5363"), 
				configuration().audioMode(Configuration.AUDIO_MODE_NORMAL));
		add(device("gt-s6102"), 
						configuration()
						.audioMode(Configuration.AUDIO_MODE_NORMAL));
		// For Galaxy Tab
		add(device("gt-p1000"), 
				configuration().openSL(Configuration.OPENSL_DONT_USE));
		// For Galaxy Tab
		add(device("gt-p1010"), 
				configuration().openSL(Configuration.OPENSL_DONT_USE));
		
		// For Nexus S
		add(device("nexus s"),
						configuration().openSL(Configuration.OPENSL_DONT_USE));
		
		// For Nexus S 4g
		add(device("nexus s 4g"),
				configuration().openSL(Configuration.OPENSL_DONT_USE));
		
		// For HTC Desire
		add(device("desire"), 
				configuration().openSL(Configuration.OPENSL_DONT_USE));
		            
		// For HTC Desire HD
		add(device("desire hd", "2.3.3"), 
				configuration().openSL(Configuration.OPENSL_DONT_USE).micLevel(0.4f).sound(SND_PREPROCESS_REDUCE_NOISE));
		
		add(device("mb525"),
				configuration().removeHacks(Configuration.HACK_TONE).audioMode(Configuration.AUDIO_MODE_NORMAL));
		
		// for Samsung GT-I5800
		add(device("gt-i5800"),
				configuration().audioMode(Configuration.AUDIO_MODE_IN_CALL));
		
		add(device("m18a"),
				configuration().openSL(Configuration.OPENSL_DONT_USE));
		
		// For SAMSUNG SCH-I510
		add(device("sch-i510"), 
				configuration().openSL(Configuration.OPENSL_DONT_USE));
		
		// For SAMSUNG SCH-I520
		add(device("sch-i520"), 
				configuration().openSL(Configuration.OPENSL_DONT_USE));
		
		// For HTC THUNDERBOLT 4G and ADR6400
		add(device("adr6400l"), 
						configuration().openSL(Configuration.OPENSL_DONT_USE));
		add(device("thunderbolt"), 
						configuration().openSL(Configuration.OPENSL_DONT_USE));
		
		// For SAMSUNG GALAXY TAB 10.1
		add(device("gt-p7510"), 
				configuration().openSL(Configuration.OPENSL_DONT_USE));
		
		//HTC One X
		add(device("htc one x", "4.0.4"),
				configuration().audioMode(Configuration.AUDIO_MODE_NORMAL));
	}
	
	private static Device device(String model) {
		return new Device(model);
	}
	
	private static Device device(String model, String platform) {
		return new Device(model, platform);
	}
	
	private static Configuration configuration() {
		return new Configuration();
	}
	
	/**
	 * A repeated key is only logged; put() replaces the earlier configuration, so the later add()
	 * wins.
	 */
	private static void add(Device device, Configuration configuration) {
		 if (sConfigurations.containsKey(device)) {
			 Log.e("PJSIPAudioDevices duplicate configuration detected for " + device);
		 }
		 sConfigurations.put(device, configuration);
	}
	
	public static Configuration getConfigurationForThisDevice() {
		if (sConfiguration == null) {
			final String model;
			final String platform = VersionManager.getPlatformVersion();
			
			String  deviceModel = VersionManager.getModel();
			Log.d("PJSIPAudioDevices: found model: " + deviceModel);
			// A missing model becomes the empty string, which matches no table entry and so ends
			// at the default.
			if(deviceModel != null){
				model = deviceModel.toLowerCase();
			}else{
				model = "";
			}
			Configuration conf;
			Device device = new Device(model, platform);
			
			conf = sConfigurations.get(device);
			if (conf == null) {
				// Second try: the model-only entry, which device(model) stored under the "any"
				// platform.
				device = new Device(model, Device.PLATFORM_ANY);
				conf = sConfigurations.get(device);
			}
			if (conf == null) {
				conf = DEFUALT_CONFIGURATION;
			}
			sConfiguration = conf;
		}
		return sConfiguration;
	}
	
	/**
	 * Settings for one handset class. The setters store raw codes and return this so entries can
	 * be chained; the getters translate those codes into AudioManager, MediaRecorder and
	 * AudioFormat values when read.
	 */
	public static class Configuration {

		public static final int OPENSL_DONT_USE = 0;
		public static final int OPENSL_USE_IF_AVAIL = 1;
		public static final int OPENSL_FORCE_USE = 2;
		public static final int SAMPLE_RATE_DEFAULT = -1;
		public static final int SAMPLE_RATE_48K = 48000;
		public static final int SAMPLE_RATE_44K = 44100;
		public static final int SAMPLE_RATE_32K = 32000;
		public static final int SAMPLE_RATE_16K = 16000;
		public static final int SAMPLE_RATE_8K = 8000;
		/**
		 * Hack codes are single bits (1, 2, 4), so addHacks and removeHacks can combine them in
		 * mHacks.
		 */
		public static final int HACK_SGS = 1;
		public static final int HACK_TONE = 1 << 1;
		public static final int HACK_SONY = 1 << 2;
		/**
		 * The auto values (-1) leave the choice to runtime detection in getAudioMode() and
		 * getAudioSource().
		 */
		public static final int AUDIO_MODE_AUTO = -1;
		public static final int AUDIO_MODE_NORMAL = 0;
		public static final int AUDIO_MODE_IN_CALL = 2;
		public static final int AUDIO_SOURCE_AUTO = -1;
		public static final int AUDIO_SOURCE_MIC = 0;
		public final static int REC_CHANNEL_DEFAULT = 0;
		public final static int REC_CHANNEL_MONO = 1;
		public final static int ENCODING_DEFAULT = 0;
		public final static int ENCODING_16BIT = 1;
		
		private final static float HIGH_END_DEVICE_MIPS_THRESHOLD = 800;
		
		/**
		 * Ordered from 48000 down to 8000 Hz; 44100 / 4 is 11025.
		 */
		private static final int[] SAMPLE_RATES = {
				SAMPLE_RATE_48K,
				SAMPLE_RATE_44K,
				SAMPLE_RATE_32K,
				22050,
				SAMPLE_RATE_16K,
				SAMPLE_RATE_44K / 4,
				SAMPLE_RATE_8K
		};
	
		private int mSampleRateFrequency = SAMPLE_RATE_8K;
		private int mAudioMode = AUDIO_MODE_AUTO;
		private int mOpenSL = OPENSL_USE_IF_AVAIL;
		private float mMicLevel = 1.0f;
		private int mHacks = 0;
		private int mAudioSource = AUDIO_SOURCE_MIC;
		private int mRecChannel  = Configuration.REC_CHANNEL_MONO;
		private int mEncoding    = Configuration.ENCODING_16BIT;
		private boolean mAudioFocus = false;
		private SoundPreprocessingConfig mSndPreprocessingConfig;
		
		public Configuration openSL(int openSL) {
			mOpenSL = openSL;
			return this;
		}
		
		public Configuration audioMode(int audioMode) {
			mAudioMode = audioMode;
			return this;
		}
		
		int audioMode() {
			return mAudioMode;
		}
		
		public Configuration micLevel(float level) {
			mMicLevel = level;
			return this;
		}
		
		/**
		 * ORs the bits in, so repeated calls accumulate; e.g. HACK_SGS | HACK_TONE gives 3.
		 */
		public Configuration addHacks(int hacks) {
			mHacks = mHacks | hacks;
			return this;
		}
		
		/**
		 * Clears only the given bits: with mHacks at 3, removeHacks(HACK_SGS) leaves 2.
		 */
		public Configuration removeHacks(int removeHacks) {
			mHacks = mHacks & (~(removeHacks));
			return this;
		}
		
		public Configuration sound(SoundPreprocessingConfig sndPreprocessingConfig) {
			mSndPreprocessingConfig = sndPreprocessingConfig;
			return this;
		}
		
		public Configuration audioSource(int audioSource) {
			mAudioSource = audioSource;
			return this;
		}
		
		public Configuration setSampleRateFrequency(int sampleRateFrequency) {
			mSampleRateFrequency = sampleRateFrequency;
			return this;
		}
		
		int audioSource() {
			return mAudioSource;
		}
		
		/**
		 * Any code other than NORMAL or IN_CALL, including AUTO and unknown values, goes to
		 * detectAudioMode(). That result is not stored, so detection and its reflection run again
		 * on every call.
		 */
		public int getAudioMode() {
			int mode;
			switch (mAudioMode) {
			case AUDIO_MODE_NORMAL:
				mode = AudioManager.MODE_NORMAL;
				break;
			case AUDIO_MODE_IN_CALL:
				mode = AudioManager.MODE_IN_CALL;
				break;
			default:
				mode = detectAudioMode();
				break;
			}
			return mode;
		}
		
		public float getMicLevel() {
			return mMicLevel;
		}
		
		/**
		 * True when any bit of the argument is set, so a combined mask asks whether any of those
		 * hacks is on, not all of them.
		 */
		public boolean isHackEnabled(int hack) {
			return (mHacks & hack) > 0;
		}
		
		public boolean supportsOpenSL() {
			return VersionManager.getApiLevel() >= 9;
		}
		
		/**
		 * FORCE_USE ignores the API level, USE_IF_AVAIL needs API 9 or higher, and DONT_USE or any
		 * other value gives false.
		 */
		public boolean useOpenSL() {
			return mOpenSL == OPENSL_FORCE_USE || (supportsOpenSL() && mOpenSL == OPENSL_USE_IF_AVAIL);
		}
		
		int openSL() {
			return mOpenSL;
		}
		
		public SoundPreprocessingConfig getSoundPreprocessingConfig() {
			return mSndPreprocessingConfig;
		}
		
		
		/**
		 * Automatically detect MODE
		 * @return detected audio mode
		 */
		private int detectAudioMode() {
			// The fields are read by name so the code still runs where a field is absent. modeSet
			// starts false, so the MODE_IN_COMMUNICATION probe always runs, and
			// MODE_IN_CALL_NETWORK is tried only if it fails.
			int mode = AudioManager.MODE_NORMAL;
			boolean modeSet = false;
			
			if (!modeSet) {
				try {
					mode = getModeInCommunicationValue();
					Log.d("PJSIPAudio MODE_IN_COMMUNICATION present");
					modeSet = true;
				} catch (Exception e) {
					Log.w("Error while obtaining MODE_IN_COMMUNICATION: " + e);
				}
			}
			
			if (!modeSet) {
				try {
					mode = getModeInCallNetworkValue();
					Log.d("PJSIPAudio MODE_IN_CALL_NETWORK present");
					modeSet = true;
				} catch (Exception e) {
					Log.w("Error while obtaining MODE_IN_CALL_NETWORK: " + e);
				}
			}
			
			// Neither field was found: Samsung without OpenSL gets MODE_NORMAL, other makers get
			// MODE_IN_CALL, and Samsung with OpenSL keeps the MODE_NORMAL set at the start.
			if (!modeSet) {
				if (VersionManager.isSamsung() && !useOpenSL()) {
					mode = AudioManager.MODE_NORMAL;
				} else if (!VersionManager.isSamsung()) {
					mode = AudioManager.MODE_IN_CALL;
				}
			}
			return mode;
		}
		
		/**
		 * Reads the static field by name; getInt ignores its object argument for a static field.
		 * Any failure is logged and rethrown unchecked, so detectAudioMode() can catch it and move
		 * on to its next probe.
		 */
		private static int getModeInCommunicationValue() {
			try {
				Field field = AudioManager.class.getDeclaredField("MODE_IN_COMMUNICATION");
				return field.getInt(AudioManager.class);
			} catch (Exception e) {
				Log.w("PJSIPAudio MODE_IN_COMMUNICATION obtain error: " + e);
				throw new RuntimeException(e);
			}
		}
	
		/**
		 * Same pattern as getModeInCommunicationValue(), for the MODE_IN_CALL_NETWORK field.
		 */
		private static int getModeInCallNetworkValue() {
			try {
				Field field = AudioManager.class.getDeclaredField("MODE_IN_CALL_NETWORK");
				return field.getInt(AudioManager.class);
			} catch (Exception e) {
				Log.w("PJSIPAudio MODE_IN_CALL_NETWORK obtain error: " + e);
				throw new RuntimeException(e);
			}
		}
		
		/**
		 * Only AUDIO_SOURCE_AUTO probes for VOICE_COMMUNICATION; MIC and every other code give
		 * MediaRecorder's MIC.
		 */
		public int getAudioSource() {
			int audioSource;
			switch (mAudioSource) {
			case AUDIO_SOURCE_AUTO:
				audioSource = getVoiceCommunicationAudioSourceIfAvailable();
				break;
			default: 
				audioSource = MediaRecorder.AudioSource.MIC;
			}
			return audioSource;
		}
	
		/**
		 * Starts from MIC and replaces it only if the field can be read, so any reflection failure
		 * is logged at debug level and yields MIC.
		 */
		private static int getVoiceCommunicationAudioSourceIfAvailable() {
			int audioSource = MediaRecorder.AudioSource.MIC;
			try {
				Field field = MediaRecorder.AudioSource.class.getDeclaredField("VOICE_COMMUNICATION");
				audioSource = field.getInt(MediaRecorder.AudioSource.class);
			} catch (Exception e) {
				Log.d("PJSIPAudio VOICE_COMMUNICATION feature are not present. Use default. Reason:" + e.getMessage());
			}
			return audioSource;
		}
		
		public Configuration recChannel(int recChannel)
		{
			mRecChannel = recChannel;
			return this;
		}

		int recChannel()  {
			return mRecChannel;
		}

		/**
		 * Only REC_CHANNEL_MONO maps to CHANNEL_IN_MONO; anything else, including
		 * REC_CHANNEL_DEFAULT, becomes CHANNEL_CONFIGURATION_DEFAULT.
		 */
		public int getRecChannel() {
			int recChannel;
			switch (mRecChannel) {
			case REC_CHANNEL_MONO:
				recChannel = AudioFormat.CHANNEL_IN_MONO;
				break;
			default:
				recChannel = AudioFormat.CHANNEL_CONFIGURATION_DEFAULT;
			}
			return recChannel;
		}

		public Configuration encoding(int encoding) {
			mEncoding = encoding;
			return this;
		}

		/**
		 * Only ENCODING_16BIT maps to PCM 16-bit; other codes give ENCODING_DEFAULT.
		 */
		public int getEncoding() {
			int encoding;
			switch (mEncoding) {
			case ENCODING_16BIT:
				encoding = AudioFormat.ENCODING_PCM_16BIT;
				break;
			default: encoding = AudioFormat.ENCODING_DEFAULT;
			}
			
			return encoding;
		}

		public Configuration audioFocus(boolean audioFocus) {
			mAudioFocus = audioFocus;
			return this;
		}

		public boolean isAudioFocusEnabled() {
			return mAudioFocus;
		}
		
		/**
		 * Returns the stored value unmapped: 8000 unless the entry set another, and
		 * SAMPLE_RATE_DEFAULT (-1) would come back as -1.
		 */
		public int getSampleRateFrequency() {
			return mSampleRateFrequency;
		}
		
		/**
		 * Calls getAudioMode(), so printing an auto-mode configuration runs detection and writes
		 * its log lines.
		 */
		public String toString() {
			return String.format("audio_mode:%d open_sl_supported:%b open_sl:%d hacks:%d mic:%f",
					getAudioMode(), supportsOpenSL(), mOpenSL, mHacks, mMicLevel);
		}
		
	}
	
	/**
	 * Lookup key of the configuration table. The one-argument constructor sets the platform to
	 * "any", the value the second lookup step queries.
	 */
	public static class Device {
		private static final String PLATFORM_ANY = "any";
		
		private String mModel;
		private String mPlatform;
		
		public Device(String model) {
			 mModel = model;
			 mPlatform = PLATFORM_ANY;
		}
		
		public Device(String model, String platform) {
			 mModel = model;
			 mPlatform = platform;
		}
	
		@Override
		public boolean equals(Object o) {
			boolean eq;
			if (!(o instanceof Device)) {
				eq = false;
			} else if (o == this) {
				eq = true;
			} else {
				Device device = (Device)o;
				eq = mModel.equals(device.mModel) && mPlatform.equals(device.mPlatform);
			}
			return eq;  
		}
		
		/**
		 * Hashes the model only, which stays consistent with equals because equal devices always
		 * share a model.
		 */
		public int hashCode() {
			return mModel.hashCode();
		}
		
		public String toString() {
			return String.format("Model:%s Platform:%s", mModel, mPlatform);
		}
	}
	
	/**
	 * Noise-suppression level plus dereverberation level and decay, returned unchanged by
	 * getSoundPreprocessingConfig(); that getter gives null when the entry never called sound().
	 */
	public static class SoundPreprocessingConfig {
		private int mNoiseSuppression;
		private float mDereverbLevel;
		private float mDereverbDecay;
		
		public SoundPreprocessingConfig(int noiseSuppresion, float dereverbLevel, float dereverbDecay) {
			mNoiseSuppression = noiseSuppresion;
			mDereverbLevel = dereverbLevel;
			mDereverbDecay = dereverbDecay;
		}
		
		public int getNoiseSuppresion() {
			return mNoiseSuppression;
		}
		
		public float getDereverbLevel() {
			return mDereverbLevel;
		}
		
		public float getDereverbDecay() {
			return mDereverbDecay;
		}
		
		public String toString() {
			return String.format("NoiseSuppression:%d DereverbLevel:%f DereverbDecay:%f", mNoiseSuppression, mDereverbLevel, mDereverbDecay);
		}
	}
}
