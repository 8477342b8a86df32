/*
 * Wraps the native PJSIP binding in static methods that start the SIP stack, register a single
 * account, place and control calls, send INFO and text messages, handle presence, and report
 * native events back to the app. init must run first. It reads settings, applies NAT traversal,
 * user agent, media security and echo cancellation, starts the native stack and its main loop, and
 * only then sets isInited. While isInited is false, nearly every public method logs and returns,
 * or returns -1. register keeps one account id in sAccountId and stores the server, user and port,
 * which later rebuild the caller's own URI for messages. A nested listener turns each native event
 * into an Intent broadcast to this app's package, and it also records the registration state that
 * getRegistrationStatus returns.
 */
package com.dalromex.vcall.service.pjsip;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.registration.DeviceId;
import com.dalromex.vcall.settings.AndroidSettings;
import com.dalromex.vcall.util.VersionManager;
import com.jalvatra.pjsipwrapper.PJSIPAudio;
import com.jalvatra.pjsipwrapper.PJSIPAudioDevices;
import com.jalvatra.pjsipwrapper.PJSIPVideo;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class PJSIPManager {

	/**
	 * Id of the single registered account, or -1 when there is none; makeCall, makeCallToParking
	 * and getRegistrationStatus test for a negative value, and removeAccount resets it to -1.
	 */
	private static int sAccountId = -1;
	/**
	 * Last registration state reported by the native listener; registerAccount sets it to -1
	 * before each new registration.
	 */
	private static int sRegistrationStatus;

	private static int sAEC;

	/**
	 * Transport code captured in init; addTransportTag reads it, so every proxy, target and own
	 * URI built here gets its transport suffix from this value.
	 */
	private static int sTransport;

	/**
	 * Becomes true only after both native init and the main loop return 0, and is cleared at the
	 * start of release.
	 */
	private static boolean isInited;

	/**
	 * The account fields here and below are stored by registerAccount so that buildUserURI can
	 * rebuild the local URI later for sendInfo and sendMessage.
	 */
	private static String sServer;
	private static String sUserName;
	private static String sDisplayName;
	private static String sAuthUserName;
	private static int sPort;

	/**
	 * Used for the app name, the ZRTP config path and broadcasts; broadcastIntent skips sending
	 * while it is null, but setUserAgent dereferences it, so setContext has to be called before
	 * init.
	 */
	protected static Context sContext;

	private PJSIPManager() {
	}

	public static void setContext(Context context) {
		sContext = context;
	}

	/**
	 * Returns the native status code; init calls this and does not check the result.
	 */
	public static int create() {
		return PJSIPWrapper.create();
	}

	public synchronized static void init() throws PJSIPException {
		create();

		VippieApplication.releaseSettings();
		AndroidSettings settings = VippieApplication.getSettings();
		int transport = settings.getTransport();
		Log.v("SipService: Transport mode: " + Settings.Transport.getText(transport));
		// Stored before initPjSipConfig and before any registration, because the URI helpers read
		// sTransport when they append the transport tag.
		sTransport = transport;
		boolean isSIPPresencePublishEnabled = settings.isSipPresencePublishEnabled();
		boolean isPushN = settings.isPushNotificationEnabled();

		// Push service registration is brought in line with the stored setting on every init.
		if (isPushN) {
			VippieApplication.registerPushNotificationService();
		} else {
			VippieApplication.unregisterPushNotificationService();
		}

		String srvRecordsDomain = null;

		Log.d("PJSIPManager.init: transport=" + Settings.Transport.getText(transport) + " ,srvRecordsDomain="
				+ srvRecordsDomain);

		// The listener is installed before PJSIPWrapper.init and is removed in release after the
		// native release call.
		PJSIPWrapper.setListener(new PJSIPListenerImpl());

		// All configuration calls are made before PJSIPWrapper.init receives the transport and
		// audio device.
		initPjSipConfig(settings);

		int initStatus = PJSIPWrapper.init(transport, srvRecordsDomain, isSIPPresencePublishEnabled,
				isPushN, PJSIPAudioDevices.getPJAudioDevice(), true);

		// init video
		PJSIPVideo.getInstance();
		// Video setup runs before initStatus is checked, so it is executed even when init reports
		// a failure and an exception follows.
		PJSIPVideo.initVideo();
		PJSIPVideo.setLocalVideoSettings();
		
		// A nonzero status throws, and isInited stays false so later calls are ignored; for
		// example, an init result of 5 gives the message "PJSIPWrapper.init: 5" and the main loop
		// is never started.
		if (initStatus != 0) {
			throw new PJSIPException("PJSIPWrapper.init: " + initStatus);
		} else {
			int mainLoopStatus = PJSIPWrapper.main();
			if (mainLoopStatus != 0) {
				throw new PJSIPException("PJSIPWrapper.main(): " + mainLoopStatus);
			} else {
				isInited = true;
			}
		}
	}

	/**
	 * Order is NAT traversal, then user agent, then media security, and last echo cancellation
	 * using the tail length from settings with 0 as the second argument.
	 */
	private static void initPjSipConfig(AndroidSettings settings) {
		setNatTraversal(settings);
		setUserAgent();
		setTransportStreamEncription(settings);
		PJSIPWrapper.setAEC(settings.getEchoCancellationTail(), 0);
	}

	private static void setUserAgent() {
		String userAgent = "";
		if (!("").equals(userAgent)) {
			userAgent = "";
		} else {
			// Result has the form appname/version (Android release)model, with no space between
			// the closing parenthesis and the device model.
			userAgent = sContext.getString(R.string.app_name) + "/" + VersionManager.getAppVersion() + " (Android "
					+ Build.VERSION.RELEASE + ")" + Build.MODEL;
		}

		Log.d("PJSIPManager.init: userAgent=" + userAgent);

		PJSIPWrapper.setUserAgent(userAgent);
	}

	private static void setTransportStreamEncription(AndroidSettings settings) {
		int secTransport = settings.getSecurityTransport();
		// Signalling security mode is fixed at 1 whatever the stream setting is.
		int secureSignalMode = 1;
		Log.d(String.format("PJSIPManager.security transport stream encription: %s, secureSignalMode: %d",
				Settings.TransportStream.getText(secTransport), secureSignalMode));

		String zrtpPath = "";
		// Only stream security value 3 supplies the ZRTP config file path from settings; every
		// other value passes an empty path.
		if (secTransport == 3) {
			zrtpPath = settings.getZrtpConfigFile(sContext).getAbsolutePath();
		}
		PJSIPWrapper.setTransportSecurity(secTransport, secureSignalMode, zrtpPath);
	}

	private static void setNatTraversal(AndroidSettings settings) {
		// Outbound proxy, then STUN, then ICE, then TURN, each pushed to the native layer
		// separately.
		setOutboundProxy(settings);
		setStunServer(settings);
		setIceEnabled(settings);
		setTurnServer(settings);
	}

	private static void setOutboundProxy(AndroidSettings settings) {
		// the configured outbound proxy is read but not applied
		settings.getOutboundProxy();
		String outboundproxy = null;
		String s = null;
		if (!isNullOrEmpty(s)) {
			if (s.startsWith("sip:")) {
				outboundproxy = s;
			} else {
				outboundproxy = addTransportTag("sip:" + s);
			}
		}

		Log.d("PJSipManager.setOutboundProxy=" + outboundproxy);

		PJSIPWrapper.setOutboundProxy(outboundproxy);
	}

	private static void setStunServer(AndroidSettings settings) {
		String s = null;
		String stunserver = settings.getStunServer();
		int stunmode = settings.getStunMode();

		// Mode 2 uses the configured STUN server, mode 1 uses the SIP server host as the STUN
		// host, and any other mode leaves s null.
		switch (stunmode) {
			case 2:
				s = stunserver;
				break;
				
			case 1:
				s = settings.getSipServer();
				break;

			default:
				break;
		}

		// A blank server is turned into null, so the native side receives null both for "no
		// server" and for an empty string.
		if (isNullOrEmpty(s)) {
			s = null;
		}

		Log.d("PJSipManager.setStunServer=" + s);

		PJSIPWrapper.setStunServer(s);
	}

	private static void setIceEnabled(AndroidSettings settings) {
		boolean iceEnabled = settings.isIceEnabled();

		Log.d("PJSipManager.setIceEnabled=" + iceEnabled);

		PJSIPWrapper.setIceEnabled(iceEnabled);
	}

	private static void setTurnServer(AndroidSettings settings) {
		boolean enabled = settings.isTurnEnabled();
		String turnServer = settings.getTurnServer();
		String turnUserName = settings.getTurnUsername();
		String turnPassword = settings.getTurnPassword();
		String turnRealm = settings.getTurnRealm();

		// The password is masked in the log line but passed unmasked to the native layer.
		Log.d(String.format("PJSipManager.setTurnServer enabled=%b,turnServer=%s,realm=%s,username=%s,password=%s",
				enabled, turnServer, turnRealm, turnUserName, "***"));

		PJSIPWrapper.setTurnServer(enabled, turnServer, turnRealm, turnUserName, turnPassword);
	}

	/**
	 * Calling this a second time only logs. isInited is cleared before the native release, so a
	 * failing release still leaves the manager marked as released, and the listener is removed
	 * before the status check throws.
	 */
	public synchronized static void release() throws PJSIPException {
		if (!isInited) {
			Log.v("PJSIPManager release ignored - already released");
		} else {
			isInited = false;
			// Removes every account the native layer reports, not only sAccountId.
			removeAccounts();

			int releaseStatus = PJSIPWrapper.release();

			PJSIPWrapper.setListener(null);
			if (releaseStatus != 0) {
				throw new PJSIPException("PJSIPWrapper.release(): " + releaseStatus);
			}
		}
	}

	public synchronized static void register(
		String username, 
		String password, 
		String server,
		int port, 
		String authUserName, 
		String displayName, 
		boolean allowContactRewrite,
		boolean	 isTriggeredFromPushNotification
	) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring register");
		} else {
			// Any earlier account is removed first, so at most one account id is tracked at a
			// time.
			removeAccount(sAccountId);

			Settings s = VippieApplication.getSettings();
			int stunMode = s.getStunMode();
			VippieApplication.releaseSettings();
			// When STUN mode is 1 the port passed on is 0 instead of the requested one, and
			// registerAccount also stores that value in sPort.
			sAccountId = registerAccount(username, password, server, (stunMode == 1) ? 0 : port,
					authUserName, displayName, allowContactRewrite, isTriggeredFromPushNotification);
			
			Log.d("PJSIPManager: register: id=" + sAccountId);
			// A negative id stays in sAccountId, so makeCall keeps refusing until a later register
			// succeeds.
			if (sAccountId < 0) {
				throw new PJSIPException("PJSIPWrapper.register(): accountId=" + sAccountId);
			}
		}
	}

	public synchronized static void unregister() {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring unregister");
		} else {
			removeAccount(sAccountId);
		}
	}

	@SuppressWarnings("unused")
	private static void releaseSafely() {
		try {
			release();
		} catch (Exception e) {
			Log.w("PJSIPManager error in release: " + e);
		}
	}

	/**
	 * Returns -1 without throwing when not initialised. It throws when no account is registered or
	 * when the native call id is negative, and the target gets the transport tag before dialing.
	 */
	public synchronized static int makeCall(String phoneNumber, boolean isVideoCall) throws PJSIPException {
		int id = -1;
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring call");
		} else {
			if (sAccountId < 0) {
				throw new PJSIPException("PJSIPWrapper.makeCall: Account not registered");
			} else {

				Log.d(String.format("PJSIPManager make call - number: %s", phoneNumber));

				String uri = prepareURI(phoneNumber);

				Log.d(String.format("PJSIPManager make call - uri: %s", uri));

				boolean isOffnet = isOffnetOrVoicemailNumber(uri);
				id = PJSIPWrapper.makeCall(sAccountId, uri, isVideoCall, isOffnet);

				if (id < 0) {
					throw new PJSIPException("PJSIPWrapper.makeCall: callId=" + id);
				}
			}
		}

		return id;
	}

	/**
	 * Takes the text between "sip:" and the first "@". For "sip:750@host;lr;transport=tcp" the
	 * number is "750" and the result is true, and "sip:int44@host" is also true. The uri must
	 * contain "@", since otherwise indexOf returns -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private static boolean isOffnetOrVoicemailNumber(final String uri) {
		String prefix = "sip:";
		String number = uri.substring(uri.indexOf(prefix) + prefix.length(), uri.indexOf("@"));
		boolean isOffnet = false;

		if (number.contains("950msg"))
			isOffnet = true;
		if (number.equals("750"))
			isOffnet = true;
		if (number.startsWith("int"))
			isOffnet = true;

		Log.i("PJSIPManager.isOffnetOrVoicemailNumber(): number:" + number + " ? :  (" + isOffnet + ")");

		return isOffnet;
	}

	/**
	 * Same checks as makeCall, but the replaces header is passed through and no off-net
	 * classification is made.
	 */
	public static int makeCallToParking(String phoneNumber, boolean isVideoCall, String replacesHeader)
			throws PJSIPException {
		int id = -1;
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring call");
		} else {
			if (sAccountId < 0) {
				throw new PJSIPException("PJSIPWrapper.makeCall: Account not registered");
			} else {

				Log.d(String.format("PJSIPManager make call - number: %s", phoneNumber));

				String uri = prepareURI(phoneNumber);

				Log.d(String.format("PJSIPManager make call - uri: %s", uri));

				id = PJSIPWrapper.makeCallToParking(sAccountId, uri, isVideoCall, replacesHeader);

				if (id < 0) {
					throw new PJSIPException("PJSIPWrapper.makeCall: callId=" + id);
				}
			}
		}

		return id;
	}

	/**
	 * Negative ids are logged and skipped; a nonzero hangup status throws.
	 */
	public synchronized static void releaseCall(int callId) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring release call");
		} else {
			if (callId >= 0) {
				int status = PJSIPWrapper.hangupCall(callId);
				if (status != 0) {
					throw new PJSIPException("PJSIPWrapper.makeCall: status=" + status);
				}
				Log.w("PJSIPManager releasing call with id < 0 ignored");
			} else {
				Log.w("PJSIPManager releasing call with id < 0 ignored");
			}
		}
	}

	/**
	 * Answers with SIP 200 (OK); negative ids are skipped.
	 */
	public synchronized static void acceptCall(int callId, boolean isVideoCall) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring accept call");
		} else {
			if (callId >= 0) {
				answerCall(callId, 200, isVideoCall);
			} else {
				Log.w("PJSIPManager answering call with id < 0 ignored");
			}
		}
	}

	/**
	 * Answers with SIP 486 (Busy Here) and always without video.
	 */
	public synchronized static void rejectCall(int callId) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring reject call");
		} else {
			if (callId >= 0) {
				answerCall(callId, 486, false);
			} else {
				Log.w("PJSIPManager rejecting call with id < 0 ignored");
			}
		}
	}

	/**
	 * Checks isInited again; because Java monitors are reentrant, the synchronized callers can
	 * enter it while already holding the class lock.
	 */
	private synchronized static void answerCall(int callId, int responseCode, boolean isVideoCall) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring answer call");
		} else {
			int status = PJSIPWrapper.answerCall(callId, responseCode, isVideoCall);
			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.answerCall: status=" + status);
			}
		}
	}

	/**
	 * Returns an empty string when not initialised, otherwise the native call info text.
	 */
	public synchronized static String getCallInfo(int callId) {
		String info;

		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring answer call");
			info = "";
		} else {
			Log.w("INFO: " + PJSIPWrapper.getCallInfo(callId));
			info = PJSIPWrapper.getCallInfo(callId);
		}

		return info;
	}

	/**
	 * Tones and duration are passed as given; a nonzero status throws.
	 */
	public synchronized static void dialDTMF(int callId, String tones, int duration) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring dial DTMF");
		} else {
			int status = PJSIPWrapper.dialDTMF(callId, tones, duration);
			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.dialDTMF: status=" + status);
			}
		}
	}

    /**
     * Nonzero native status throws; nothing is done before init.
     */
    public static void setCallHold(int callId, boolean hold) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring call hold");
        } else {
            int status = PJSIPWrapper.setCallHold(callId, hold);
            if (status != 0) {
                throw new PJSIPException("PJSIPWrapper.setCallHold: status=" + status);
            }
        }
    }

    /**
     * Switches video on or off for an existing call; nonzero status throws.
     */
    public static void setCallVideo(int callId, boolean isVideo) throws PJSIPException {
        if (!isInited) {
            Log.w("PJSIPManager not inited - ignoring call set video");
        } else {
            int status = PJSIPWrapper.setCallVideo(callId, isVideo);
            if (status != 0) {
                throw new PJSIPException("PJSIPWrapper.setCallVideo: status=" + status);
            }
        }
    }

	/**
	 * The native result is not checked here, so a failed conference change is not reported to the
	 * caller.
	 */
	public static synchronized void addToConference(int callId) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring add to conference");
		} else {
			PJSIPWrapper.addToConference(callId);
		}
	}

	public static synchronized void removeFromConference(int callId) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring remove from conference");
		} else {
			PJSIPWrapper.removeFromConference(callId);
		}
	}

	/**
	 * The transfer target gets the transport tag before it is handed to the native layer.
	 */
	public static void transferCall(int callId, String uri) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring transfer call");
		} else {
			int status = PJSIPWrapper.transferCall(callId, prepareURI(uri));
			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.transferCall: status=" + status);
			}
		}
	}

	/**
	 * Joins two existing calls by id, with no URI handling.
	 */
	public synchronized static void transferCalls(int fromCallId, int toCallId) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring transfers calls");
		} else {
			int status = PJSIPWrapper.transferCalls(fromCallId, toCallId);
			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.transferCalls: status=" + status);
			}
		}
	}

	/**
	 * The from URI comes from fields set by registerAccount, so a registration must have happened
	 * first. message must be non-null because its length is read before any null check, and a
	 * one-character body gets a trailing space, so "5" is sent as "5 ".
	 */
	public static void sendInfo(String message, String uri, String contentType, String callId) throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - send info");
		} else {

			String from = buildUserURI();

			String text = message;
			if (message.length() == 1)
				text += " ";
			String number = uri;
			uri = prepareURI(uri);

			Log.d(String.format(
					"PJSIPManager - send info - uri: %s from: %s number: %s callId: %s" + "message: %d char(s)", uri,
					from, number, callId, message != null ? message.length() : -1));

			int status = PJSIPWrapper.sendInfo(sAccountId, text, uri, from, contentType, callId);

			Log.d(String.format("PJSIPWrapper send info - status: %d uri: %s", status, uri));

			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.sendInfo: status=" + status);
			}
		}
	}

	/**
	 * Same from URI and one-character padding as sendInfo; the confirmation id and call id are
	 * forwarded to the native sendSMS unchanged.
	 */
	public static void sendMessage(String message, String uri, String contentType, String callId, String confirmationId)
			throws PJSIPException {
		if (!isInited) {
			Log.w("PJSIPManager not inited - send message");
		} else {

			String from = buildUserURI();

			String text = message;
			if (message.length() == 1)
				text += " ";
			String number = uri;
			uri = prepareURI(uri);

			Log.d(String.format(
					"PJSIPManager - send message - uri: %s from: %s number: %s message: %d char(s) confirmationId: %s",
					uri, from, number, message != null ? message.length() : -1, confirmationId));

			int status = PJSIPWrapper.sendSMS(sAccountId, text, uri, from, contentType, callId, confirmationId);

			Log.d(String.format("PJSIPWrapper sendSMS - status: %d uri: %s", status, uri));

			if (status != 0) {
				throw new PJSIPException("PJSIPWrapper.sendMessage: status=" + status);
			}
		}
	}

	/**
	 * Forwarded only after init; the native result is discarded.
	 */
	public static synchronized void setCodecPriority(String codec_id, int priority, int media_type) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring set codec priority");
		} else {
			PJSIPWrapper.setCodecPriority(codec_id, priority, media_type);
		}
	}

	/**
	 * The tunnel setters here and below do not check isInited.
	 */
	public static synchronized void setTunnelPort(int port) {
		PJSIPWrapper.setTunnelPort(port);
	}

	public static synchronized void setTunnelIP(String ip) {
		PJSIPWrapper.setTunnelIP(ip);
	}

	public static synchronized void setTunnelAddresses(String localIP, int localPort, String remoteIP, int remotePort,
			String dstSIPServerIP, int dstSIPServerPort) {
		PJSIPWrapper.setTunnelAddresses(localIP, localPort, remoteIP, remotePort, dstSIPServerIP, dstSIPServerPort);
	}

	/**
	 * Resolves the local, remote and SIP server hosts to IP strings first; any failed lookup
	 * throws before setTunnelAddresses is reached, so no partial address set is applied.
	 */
	public static void initNewTunnel() throws PJSIPException {
		AndroidSettings settings = VippieApplication.getSettings();
		String srcIP = resolveDomain(settings.getTunnelLocalIp());
		int srcPort = settings.getTunnelLocalPort();
		String dstIP = resolveDomain(settings.getTunnelRemoteIp());
		int dstPort = settings.getTunnelRemotePort();

		String dstSIPServerIP = resolveDomain(settings.getSipServer());
		int dstSIPServerPort = settings.getSipPort();

		setTunnelAddresses(srcIP, srcPort, dstIP, dstPort, dstSIPServerIP, dstSIPServerPort);
	}

	/**
	 * Returns -1 before init, otherwise the native result for the current sAccountId.
	 */
	public static synchronized int publishMyPresence(int presenceStatus, String presenceText) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring publishMyPresence");
			return -1;
		} else {
			return PJSIPWrapper.publishMyPresence(sAccountId, presenceStatus, presenceText);
		}
	}

	/**
	 * The subscription URI gets the transport tag; the return value is the native result, or -1
	 * before init.
	 */
	public static synchronized int subscribeForPresence(String uri, final boolean subscribe) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring subscribeForPresence");
			return -1;
		} else {
			uri = addTransportTag(uri);
			
			Log.w(String.format("PJSIPManager subscribe to presence:%s subscribe:%b", uri, subscribe));
			
			return PJSIPWrapper.subscribeForPresence(uri, subscribe);
		}
	}

	/**
	 * Answers a pending presence subscription from "to" with allow or deny for the current
	 * account.
	 */
	public static synchronized int sendPresenceSubscribeRequestResponse(final String to,
			final boolean allow) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring sendPresenceSubscribeRequestResponse");
			return -1;
		} else {
			return PJSIPWrapper.sendPresenceSubscribeRequestResponse(sAccountId, to, allow);
		}
	}

	/**
	 * Stores the account fields, then turns empty display and auth names into null so that
	 * buildUserURI drops the quoted name and the auth user falls back to username. With server
	 * "example.org" and transport 1, reguri is "sip:example.org;lr;transport=tcp" and contact adds
	 * ";hide"; realm "*" is passed.
	 */
	private static int registerAccount(String username, String password, String server, int port, String authUserName,
			String displayName, boolean allowContactRewrite, boolean	 isTriggeredFromPushNotification) throws PJSIPException {
		sServer = server;
		sUserName = username;
		sDisplayName = displayName;
		sAuthUserName = authUserName;
		sPort = port;
		
		if (isNullOrEmpty(sDisplayName))
			sDisplayName = null;
		if (isNullOrEmpty(sAuthUserName))
			sAuthUserName = null;

		String uri = buildUserURI();
		String reguri = addTransportTag(String.format("sip:%s", sServer));
		String contact = reguri + ";hide";
		sRegistrationStatus = -1;
		
		String sipInstance = prepareSipInstanceFromDeviceId();
		
		Log.d(String.format("SIP register: uri=%s reguri=%s instance=%s", uri, reguri, sipInstance));
		
		return PJSIPWrapper.registerAccount(uri, reguri, "*", (sAuthUserName != null) ? sAuthUserName : sUserName,
				password, contact, true, allowContactRewrite, isTriggeredFromPushNotification, sipInstance);
	}

	/**
	 * Wraps the device id as "<urn:uuid:id>" for the sip instance.
	 */
	private static String prepareSipInstanceFromDeviceId() {
		String deviceiD = DeviceId.getDeviceIdSipInstanceLikeFormat();
		String sipInstance = String.format("<urn:uuid:%s>", deviceiD);
		return sipInstance;
	}

	/**
	 * Negative ids are ignored. sAccountId is cleared only when it matches the removed id, and the
	 * native status is logged, not thrown.
	 */
	private static void removeAccount(int accountId) {
		if (accountId >= 0) {
			int status;
			if (sAccountId == accountId) {
				sAccountId = -1;
			}
			status = PJSIPWrapper.removeAccount(accountId);
			Log.d("PJSIPManager: removeAccount: id=" + accountId + " status=" + status);
		}
	}

	private static void removeAccounts() {
		int[] ids = PJSIPWrapper.getAccounts();
		for (int id : ids) {
			removeAccount(id);
		}
	}

	/**
	 * Only appends the transport tag; no "sip:" prefix or host is added.
	 */
	private static String prepareURI(String uri) {
		return addTransportTag(uri);
	}

	private static String buildUserURI() {
		String host;
		if (sPort != 5060) {
			host = sServer + ":" + sPort;
		} else {
			host = sServer;
		}

		String uri;
		if (sDisplayName != null) {
			uri = String.format("\"%s\" <sip:%s@%s%s>", sDisplayName, sUserName, host, addTransportTag(""));
		} else {
			uri = String.format("sip:%s@%s%s", sUserName, host, addTransportTag(""));
		}

		return uri;
	}

	private static boolean isNullOrEmpty(String s) {
		return s == null || s.equals("");
	}

	/**
	 * Reports 0 whenever no account id is held, otherwise the last state from the listener.
	 */
	public static int getRegistrationStatus() {
		return (sAccountId < 0) ? 0 : sRegistrationStatus;
	}

	/**
	 * InetAddress.getByName returns IP literals without a lookup and may block on DNS for host
	 * names; an unknown host becomes PJSIPException.
	 */
	public static String resolveDomain(String domain) throws PJSIPException {
		try {
			String ip = InetAddress.getByName(domain).getHostAddress();
			return ip;
		} catch (UnknownHostException ex) {
			throw new PJSIPException("Cannot resolve domain address.");
		}
	}

	/**
	 * setPackage limits delivery to receivers in this app's package.
	 */
	private final static void broadcastIntent(Intent intent) {
		if (sContext != null) {
			intent.setPackage(sContext.getPackageName());
			sContext.sendBroadcast(intent);
		}
	}

	/**
	 * Transport 1 appends ";lr;transport=tcp", 2 appends ";lr;transport=tls", and anything else
	 * returns the input unchanged; with "" as input only the suffix is returned, which
	 * buildUserURI relies on.
	 */
	private static String addTransportTag(String uri) {
		switch (sTransport) {
			case 1:
				uri += ";lr;transport=tcp";
				break;
			case 2:
				uri += ";lr;transport=tls";
				break;
			default:
				break;
		}

		return uri;
	}

	/**
	 * The list URI gets the transport tag and is subscribed for the current account; -1 before
	 * init.
	 */
	public static synchronized int rlmiSubscribeToList(final String listUri) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring rlmiSubscribeToList");
			return -1;
		} else {
			final String uri = addTransportTag(listUri);
			
			Log.w(String.format("PJSIPManager rlmi subscribe to presence list:%s", uri));
			
			return PJSIPWrapper.rlmiSubscribeToList(sAccountId, uri);
		}
	}

	public static synchronized boolean isInited() {
		return isInited;
	}

	/**
	 * Unlike the subscribe call, the list URI is passed without adding a transport tag.
	 */
	public static synchronized int rlmiUnsubscribeFromList(final String listUri) {
		if (!isInited) {
			Log.w("PJSIPManager not inited - ignoring rlmiUnsubscribeFromList");
			return -1;
		} else {
			return PJSIPWrapper.rlmiUnsubscribeFromList(sAccountId, listUri);
		}
	}

	/**
	 * Maps each native callback to one broadcast action with its own extras. Only the registration
	 * callback also changes manager state, and the audio callbacks drive PJSIPAudio directly.
	 */
	private final static class PJSIPListenerImpl implements PJSIPWrapper.PJSIPListener {
		public void onRregState(int account, int regstate, String[] infoarray) {
			// Stored before broadcasting so a receiver that reacts by calling
			// getRegistrationStatus sees the new value.
			sRegistrationStatus = regstate;

			Intent intent = new Intent("com.dalromex.vcall.REGSTATE_CHANGED");
			intent.putExtra("EXTRA_REGSTATE", regstate);
			intent.putExtra("EXTRA_REGSTATE_INFO", infoarray);
			broadcastIntent(intent);
		}

		public void onIncomingCall(final int callId, final String from, final boolean isVideoCallRequested) {
			Intent intent = new Intent("com.dalromex.vcall.INCOMING_CALL");
			intent.putExtra("EXTRA_CALL_ID", callId);
			intent.putExtra("EXTRA_URI", from);
			intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", isVideoCallRequested);
			broadcastIntent(intent);
		}

		public void onCallState(int callId, int callstate, int status, String statusText) {
			Intent intent = new Intent("com.dalromex.vcall.CALLSTATE_CHANGED");
			intent.putExtra("EXTRA_CALL_ID", callId);
			intent.putExtra("EXTRA_CALLSTATE", callstate);
			intent.putExtra("EXTRA_STATUS", status);
			intent.putExtra("EXTRA_STATUS_INFO", statusText);
			broadcastIntent(intent);
		}

		public void onPager(String from, String contentType, String body, String id) {
			Intent intent = new Intent("com.dalromex.vcall.MESSAGE_RECEIVED");
			intent.putExtra("EXTRA_MESSAGE_FROM", from);
			intent.putExtra("EXTRA_CONTENT_TYPE", contentType);
			intent.putExtra("EXTRA_MESSAGE_BODY", body);
			intent.putExtra("EXTRA_MESSAGE_ID", id);
			broadcastIntent(intent);
		}

		public void onPagerStatus(String to, String id, int status) {
			final Intent intent = new Intent("com.dalromex.vcall.MESSAGE_SEND_STATUS");
			intent.putExtra("EXTRA_MESSAGE_TO", to);
			intent.putExtra("EXTRA_MESSAGE_CONFIRMATION_ID", id);
			intent.putExtra("EXTRA_STATUS", status);
			broadcastIntent(intent);
		}

		public void onCallAudioMediaState(int callId, int mediaState) {
			Intent intent = new Intent("com.dalromex.vcall.MEDIASTATE_CHANGED");
			intent.putExtra("EXTRA_CALL_ID", callId);
			intent.putExtra("EXTRA_AUDIO_MEDIA_STATE", mediaState);
			broadcastIntent(intent);
		}

		public void onCallVideoMediaState(int callId, int mediaState) {
			Intent intent = new Intent("com.dalromex.vcall.VIDEOMODE_CHANGED");
			intent.putExtra("EXTRA_CALL_ID", callId);
			// An int media state goes under the same extra key that onIncomingCall fills with a
			// boolean, so receivers must read the type that matches the action.
			intent.putExtra("EXTRA_IS_VIDEO_CALL_REQUESTED", mediaState);
			broadcastIntent(intent);
		}

		public void onCallRemoteVideoOfferCallback(int callId) {
			Intent intent = new Intent("com.dalromex.vcall.INTENT_REMOTE_VIDEO_OFFER");
			intent.putExtra("EXTRA_CALL_ID", callId);
			broadcastIntent(intent);
		}

		public void onMWI(int accId, String body) {
			// Only the body is broadcast; the account id is not included.
			Intent intent = new Intent("com.dalromex.vcall.MWI");
			intent.putExtra("EXTRA_MESSAGE_BODY", body);
			broadcastIntent(intent);
		}

		public void onPresence(String uri, int status, String text) {
			Intent intent = new Intent("com.dalromex.vcall.SIP_PRESENCE");
			intent.putExtra("EXTRA_URI", uri);
			intent.putExtra("EXTRA_STATUS", status);
			intent.putExtra("EXTRA_STATUS_INFO", text);
			broadcastIntent(intent);
		}

		@Override
		public void onPresenceSubscriptionRequest(String uri) {
			Intent intent = new Intent("com.dalromex.vcall.SIP_PRESENCE_SUBSCRIPTION_REQUEST");
			intent.putExtra("EXTRA_URI", uri);
			broadcastIntent(intent);
		}

		@Override
		public void onRlmiNotifyCallback(String contentType, String content) {
			Intent intent = new Intent("com.dalromex.vcall.SIP_PRESENCE_NOTIFY");
			intent.putExtra("EXTRA_CONTENT_TYPE", contentType);
			intent.putExtra("EXTRA_CONTENT", content);
			broadcastIntent(intent);
		}

		public int validateAudioClockRate(int clockRate) {
			// Delegates clock-rate validation to PJSIPAudio and returns its result unchanged.
			return PJSIPAudio.validateAudioClockRate(clockRate);
		}

		public void setAudioInCall() {
			// Audio is initialised before it is started, and the unset path stops before closing,
			// in the reverse order.
			PJSIPAudio.init();
			PJSIPAudio.start();
		}

		public void unsetAudioInCall() {
			PJSIPAudio.stop();
			PJSIPAudio.close();
		}

		@Override
		public void onInfoCallback(String body) {
			Log.d("PJSIPManager info body: hit!");

			Intent intent = new Intent("com.dalromex.vcall.SIP_INFO_MSG");
			intent.putExtra("EXTRA_SIP_INFO_BODY", body);
			broadcastIntent(intent);
		}
	}
}
