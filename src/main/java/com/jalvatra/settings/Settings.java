/*
 * Besides the getters and setters, the interface holds three small value types: VideoSize for the
 * local video dimensions, Transport to map transport names to the stack's numbers and back, and
 * TransportStream to name the media encryption modes. Transport and TransportStream keep their
 * names in arrays indexed from their constants. This makes getText an array lookup, and any value
 * out of range falls back to "UNKNOWN(n)" instead of an index error.
 */
package com.jalvatra.settings;

/**
 * Read and write access to the user's account, SIP and media settings, free of Android types.
 * The Android side (settings editor, ringtones, files) is in AndroidSettings.
 */
public interface Settings {

	/**
	 * Width and height of the local video in pixels.
	 */
	public static class VideoSize {
		/**
		 * Both dimensions are final, so a VideoSize cannot change after it is built.
		 */
		public final int width;
		public final int height;

		public VideoSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * SIP signalling transports. The mode is the stack's transport number, kept as text.
	 */
	public static class Transport {
		public static final int UDP = 1;
		public static final int TCP = 2;
		public static final int TLS = 3;

		/**
		 * The order matters: index plus UDP gives the transport constant, so index 0 is 1 (UDP)
		 * and index 2 is 3 (TLS).
		 */
		private static final String[] NAMES = { "UDP", "TCP", "TLS" };

		/**
		 * "TLS" gives "3". A name that is no transport gives null.
		 */
		public static String getMode(String text) {
			for (int i = 0; i < NAMES.length; i++) {
				// equalsIgnoreCase also accepts "tls" or "Udp"; a null text matches no name, so
				// getMode(null) gives null.
				if (NAMES[i].equalsIgnoreCase(text)) {
					return String.valueOf(i + UDP);
				}
			}
			return null;
		}

		public static String getText(int mode) {
			// For example, mode 2 gives NAMES[1], "TCP", while mode 0 or 4 gives "UNKNOWN(0)" or
			// "UNKNOWN(4)".
			if (mode >= UDP && mode <= TLS) {
				return NAMES[mode - UDP];
			}
			return "UNKNOWN(" + mode + ")";
		}
	}

	/**
	 * Media stream encryption modes (settings_key_call_security_mode); 3 is ZRTP.
	 */
	public static class TransportStream {
		public static final int NONE = 0;
		public static final int SRTP_OPTIONAL = 1;
		public static final int SRTP_MANDATORY = 2;
		public static final int ZRTP = 3;

		/**
		 * Indexed directly by mode because NONE is 0, so SRTP_MANDATORY (2) gives NAMES[2].
		 */
		private static final String[] NAMES = { "NONE", "SRTP_OPTIONAL", "SRTP_MANDATORY", "ZRTP" };

		public static String getText(int mode) {
			// A mode out of range, such as -1, gives "UNKNOWN(-1)" instead of an array index
			// error.
			if (mode >= NONE && mode <= ZRTP) {
				return NAMES[mode];
			}
			return "UNKNOWN(" + mode + ")";
		}
	}

	String getUserName();
	String getPassword();
	String getDisplayName();
	String getSipServer();
	int getSipPort();
	int getSipPresence();
	String getSipPresenceStatus();
	void setSipPresenceStatus(String presenceText);
	boolean isSipPresencePublishEnabled();
	String getAuthUserName();
	String getUserDid();
	String getOutboundProxy();
	String getLogSenderEmail();
	void saveLogSenderEmail(String emailAddress);
	int getStunMode();
	String getStunServer();
	boolean isIceEnabled();
	boolean isTurnEnabled();
	String getTurnServer();
	String getTurnRealm();
	String getTurnUsername();
	String getTurnPassword();
	boolean getAllowContactRewrite();
	int getTunnelLocalPort();
	int getTunnelRemotePort();
	String getTunnelLocalIp();
	String getTunnelRemoteIp();
	int getCurrentTunnelNr();
	String getTunnelID();
	void useOtherTunnelNextTime();
	int getCallMode();
	int getVideoCamera();
	boolean isVideoTabletFixEnabled();
	boolean isPreviewHorizontalFixEnabled();
	int getVideoBPS();
	VideoSize getVideoSize();
	int getVideoFPS();
	boolean isDialpadButtonsToneEnabled();
	boolean isButtonsVibrationEnabled();
	boolean isBluetoothEnable();
	int getEchoCancellationTail();
	String getVoiceMailNumber();
	int getTransport();
	int getSecurityTransport();
	int getMessageType();
	int getNativeCallMode();
	boolean useNativeCallLog();
	boolean autoStartSipManager();
	boolean isVideoEnabled();
	int getDtmfMode();
	boolean isFirstRun();
	boolean getWasRegistered();
	void setWasRegistered(boolean wasRegistered);
	boolean isRegistered();
	String getCoutryCode();
	boolean isFirstAvatarCheck();
	String getMSISDN();
	String getMSISDNPrefix();
	String getSipInstance();
	void setSipInstance(String sipInstance);
	int getRegId();
	void setRegId(int id);
	String getMyProfileAlc();
	void setMyProfileAlc(String alc);
	void setVoicemailSendEmail(String email);
	String getVoicemailSendEmail();
	boolean wasVoceimilMailChecked();
	void setVoceimilmailChecked(boolean state);
	/**
	 * Boxed Boolean, so an implementation may hand back null, and code that unboxes it must check
	 * first.
	 */
	void setWasSmsSent(Boolean state);
	Boolean getWasSmsSent();
	/**
	 * These return boxed Booleans too, so null is possible here as well.
	 */
	Boolean isPushNotificationEnabled();
	Boolean isPopUpNotificationEnabled();
	boolean isMyProfileAvatartChecked();
	void setMyProfileAvatarChecked(boolean check);
	String getRegistrationNumber();
	void setRegistrationNumber(String number);
	boolean isVippieRingtoneOn();
	boolean isVippieSmsRingtoneOn();
	boolean isForcingRegServerEnabled();
	boolean isForceCallServerEnabled();
	boolean wasIntroShowed();
}
