/*
 * Stand-in for the native SIP stack (the PJSIP JNI wrapper, a native library no Maven registry
 * serves). It keeps accounts and calls in memory and answers through PJSIPListener from its own
 * thread, as the native stack does: a registration reports 200 when the SIP server knows its login
 * and password (an account of the web-service stand-in, StandInWebService), else 403; an outgoing call goes
 * CALLING, EARLY (180) and CONFIRMED (200) as if the far end answered; answer, reject and hang up
 * move the call on; a sent MESSAGE is confirmed with 200. The deliver* methods play the far end
 * and the server for the start and for tests (a call, its hang-up, a video offer, a MESSAGE, an
 * INFO, a message-waiting or presence NOTIFY). No network is used.
 */
package com.jalvatra.pjsipwrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import webservice.StandInWebService;

public class PJSIPWrapper {

	public interface PJSIPListener {
		void onRregState(int account, int regstate, String[] infoarray);

		void onIncomingCall(int callId, String from, boolean isVideoCallRequested);

		void onCallState(int callId, int callstate, int status, String statusText);

		void onPager(String from, String contentType, String body, String id);

		void onPagerStatus(String to, String id, int status);

		void onCallAudioMediaState(int callId, int mediaState);

		void onCallVideoMediaState(int callId, int mediaState);

		void onCallRemoteVideoOfferCallback(int callId);

		void onMWI(int accId, String body);

		void onPresence(String uri, int status, String text);

		void onPresenceSubscriptionRequest(String uri);

		void onRlmiNotifyCallback(String contentType, String content);

		int validateAudioClockRate(int clockRate);

		void setAudioInCall();

		void unsetAudioInCall();

		void onInfoCallback(String body);
	}

	// invite session states
	private static final int STATE_NULL = 0;
	private static final int STATE_CALLING = 1;
	private static final int STATE_INCOMING = 2;
	private static final int STATE_EARLY = 3;
	private static final int STATE_CONNECTING = 4;
	private static final int STATE_CONFIRMED = 5;
	private static final int STATE_DISCONNECTED = 6;

	// audio media states
	private static final int MEDIA_NONE = 0;
	private static final int MEDIA_ACTIVE = 1;
	private static final int MEDIA_LOCAL_HOLD = 2;

	// video media modes
	private static final int VIDEO_DISABLED = 0;
	private static final int VIDEO_SENDRECV = 4;

	/** Time the far end of an outgoing call rings before it answers. */
	private static final long ANSWER_DELAY_MS = 1000;
	private static final long STEP_DELAY_MS = 100;

	private static class Account {
		final String uri;

		Account(String uri) {
			this.uri = uri;
		}
	}

	private static class Call {
		final int id;
		final String uri;
		final boolean incoming;
		boolean video;
		int state;
		boolean audioActive;
		boolean inConference;

		Call(int id, String uri, boolean incoming, boolean video) {
			this.id = id;
			this.uri = uri;
			this.incoming = incoming;
			this.video = video;
		}
	}

	private static final Object sLock = new Object();
	private static volatile PJSIPListener sListener;
	private static boolean sCreated;
	private static boolean sInited;
	private static int sNextAccountId;
	private static int sNextCallId;
	private static final Map<Integer, Account> sAccounts = new LinkedHashMap<Integer, Account>();
	private static final Map<Integer, Call> sCalls = new HashMap<Integer, Call>();
	private static final Map<String, Integer> sCodecPriorities = new HashMap<String, Integer>();
	private static final Map<String, Object> sConfig = new HashMap<String, Object>();
	private static ScheduledExecutorService sEvents;

	private PJSIPWrapper() {
	}

	private static ScheduledExecutorService events() {
		synchronized (sLock) {
			if (sEvents == null) {
				sEvents = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "PJSIPWrapper-events");
						t.setDaemon(true);
						return t;
					}
				});
			}
			return sEvents;
		}
	}

	private interface Event {
		void fire(PJSIPListener listener);
	}

	/** Delivers an event on the stack's thread; events while no listener is set are dropped. */
	private static void post(long delayMs, final Event event) {
		events().schedule(new Runnable() {
			@Override
			public void run() {
				PJSIPListener listener = sListener;
				if (listener != null) {
					event.fire(listener);
				}
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}

	// LIFE CYCLE

	public static int create() {
		synchronized (sLock) {
			sCreated = true;
			return 0;
		}
	}

	public static void setListener(PJSIPListener listener) {
		sListener = listener;
	}

	public static int init(int transport, String srvDomain, boolean presencePublish, boolean pushEnabled,
			int pjAudioDevice, boolean videoEnabled) {
		synchronized (sLock) {
			if (!sCreated) {
				return -1;
			}
			sConfig.put("transport", transport);
			sConfig.put("srvDomain", srvDomain);
			sConfig.put("presencePublish", presencePublish);
			sConfig.put("pushEnabled", pushEnabled);
			sConfig.put("audioDevice", pjAudioDevice);
			sConfig.put("video", videoEnabled);
			sInited = true;
			return 0;
		}
	}

	public static int main() {
		synchronized (sLock) {
			return sInited ? 0 : -1;
		}
	}

	public static int release() {
		synchronized (sLock) {
			sCalls.clear();
			sAccounts.clear();
			sInited = false;
			sCreated = false;
			return 0;
		}
	}

	// CONFIGURATION (kept for the stack's session)

	private static void config(String key, Object value) {
		synchronized (sLock) {
			sConfig.put(key, value);
		}
	}

	public static void setAEC(int tail, int options) {
		config("aecTail", tail);
		config("aecOptions", options);
	}

	public static void setUserAgent(String userAgent) {
		config("userAgent", userAgent);
	}

	public static void setTransportSecurity(int secTransport, int secureSignalMode, String zrtpPath) {
		config("secTransport", secTransport);
		config("secureSignal", secureSignalMode);
		config("zrtpPath", zrtpPath);
	}

	public static void setOutboundProxy(String proxy) {
		config("outboundProxy", proxy);
	}

	public static void setStunServer(String server) {
		config("stunServer", server);
	}

	public static void setIceEnabled(boolean enabled) {
		config("ice", enabled);
	}

	public static void setTurnServer(boolean enabled, String server, String realm, String userName, String password) {
		config("turn", enabled ? server : null);
	}

	public static void setCodecPriority(String codecId, int priority, int mediaType) {
		synchronized (sLock) {
			sCodecPriorities.put(codecId, priority);
		}
	}

	public static void setTunnelPort(int port) {
		config("tunnelPort", port);
	}

	public static void setTunnelIP(String ip) {
		config("tunnelIp", ip);
	}

	public static void setTunnelAddresses(String localIP, int localPort, String remoteIP, int remotePort,
			String sipServerIP, int sipServerPort) {
		config("tunnel", localIP + ":" + localPort + ">" + remoteIP + ":" + remotePort + ">" + sipServerIP + ":"
				+ sipServerPort);
	}

	public static void enableSoundPreprocessing(int frameSize, int sampleRate, int noiseSuppression,
			float dereverbLevel, float dereverbDecay) {
		config("preprocessing", noiseSuppression);
	}

	public static void setLocalVideoSettings(int width, int height, int fps, int bitrate, boolean wifi) {
		config("localVideo", width + "x" + height + "@" + fps);
	}

	/** No far end takes the local video here, so captured frames are dropped. */
	public static void pushVideoFrameToStream(byte[] data, int width, int height, int rotation) {
	}

	// ACCOUNTS

	public static int registerAccount(String uri, String reguri, String realm, String authUser, String password,
			String contact, boolean publish, boolean allowContactRewrite, boolean fromPush, String sipInstance) {
		final int id;
		synchronized (sLock) {
			if (!sInited) {
				return -1;
			}
			id = sNextAccountId++;
			sAccounts.put(id, new Account(uri));
		}
		final int status = StandInWebService.signsIn(authUser, password) ? 200 : 403;
		final String[] info = { uri };
		post(STEP_DELAY_MS, new Event() {
			@Override
			public void fire(PJSIPListener l) {
				if (hasAccount(id)) {
					l.onRregState(id, status, info);
				}
			}
		});
		return id;
	}

	public static int removeAccount(int accountId) {
		synchronized (sLock) {
			return sAccounts.remove(accountId) != null ? 0 : -1;
		}
	}

	public static int[] getAccounts() {
		synchronized (sLock) {
			int[] ids = new int[sAccounts.size()];
			int i = 0;
			for (Integer id : sAccounts.keySet()) {
				ids[i++] = id;
			}
			return ids;
		}
	}

	private static boolean hasAccount(int accountId) {
		synchronized (sLock) {
			return sAccounts.containsKey(accountId);
		}
	}

	// CALLS

	private static Call findCall(int callId) {
		synchronized (sLock) {
			Call call = sCalls.get(callId);
			return (call != null && call.state != STATE_DISCONNECTED) ? call : null;
		}
	}

	/** Moves the call to a state (unless it ended meanwhile) and reports it. */
	private static void postState(long delayMs, final int callId, final int state, final int status,
			final String text) {
		post(delayMs, new Event() {
			@Override
			public void fire(PJSIPListener l) {
				boolean audioStarted = false;
				boolean video = false;
				synchronized (sLock) {
					Call call = findCall(callId);
					if (call == null) {
						return;
					}
					call.state = state;
					if (state == STATE_CONFIRMED && !call.audioActive) {
						call.audioActive = true;
						audioStarted = true;
						video = call.video;
					}
				}
				l.onCallState(callId, state, status, text);
				if (audioStarted) {
					l.setAudioInCall();
					l.onCallAudioMediaState(callId, MEDIA_ACTIVE);
					if (video) {
						l.onCallVideoMediaState(callId, VIDEO_SENDRECV);
					}
				}
			}
		});
	}

	/** Ends the call at once and reports DISCONNECTED with the given status. */
	private static int disconnect(int callId, final int status, final String text) {
		final boolean audioActive;
		final int id;
		synchronized (sLock) {
			Call call = findCall(callId);
			if (call == null) {
				return -1;
			}
			id = call.id;
			audioActive = call.audioActive;
			call.state = STATE_DISCONNECTED;
			call.audioActive = false;
			sCalls.remove(callId);
		}
		post(0, new Event() {
			@Override
			public void fire(PJSIPListener l) {
				if (audioActive) {
					l.onCallAudioMediaState(id, MEDIA_NONE);
					l.unsetAudioInCall();
				}
				l.onCallState(id, STATE_DISCONNECTED, status, text);
			}
		});
		return 0;
	}

	private static int newOutgoingCall(int accountId, String uri, boolean video) {
		int id;
		synchronized (sLock) {
			if (!sInited || !sAccounts.containsKey(accountId)) {
				return -1;
			}
			id = sNextCallId++;
			Call call = new Call(id, uri, false, video);
			call.state = STATE_CALLING;
			sCalls.put(id, call);
		}
		postState(0, id, STATE_CALLING, 0, "");
		postState(STEP_DELAY_MS, id, STATE_EARLY, 180, "Ringing");
		postState(ANSWER_DELAY_MS, id, STATE_CONNECTING, 200, "OK");
		postState(ANSWER_DELAY_MS + STEP_DELAY_MS, id, STATE_CONFIRMED, 200, "OK");
		return id;
	}

	public static int makeCall(int accountId, String uri, boolean video, boolean offnet) {
		VoicemailBox.called(uri);
		return newOutgoingCall(accountId, uri, video);
	}

	public static int makeCallToParking(int accountId, String uri, boolean video, String replaces) {
		return newOutgoingCall(accountId, uri, video);
	}

	/**
	 * 2xx answers an incoming call, 18x leaves it ringing, any other code declines it.
	 */
	public static int answerCall(int callId, int sipCode, boolean video) {
		synchronized (sLock) {
			Call call = findCall(callId);
			if (call == null || !call.incoming || call.state == STATE_CONFIRMED) {
				return -1;
			}
			if (sipCode >= 200 && sipCode < 300) {
				call.video = video;
			}
		}
		if (sipCode >= 200 && sipCode < 300) {
			postState(0, callId, STATE_CONNECTING, sipCode, "OK");
			postState(STEP_DELAY_MS, callId, STATE_CONFIRMED, sipCode, "OK");
			return 0;
		} else if (sipCode >= 180 && sipCode < 200) {
			postState(0, callId, STATE_EARLY, sipCode, "Ringing");
			return 0;
		}
		return disconnect(callId, sipCode, "Declined");
	}

	/**
	 * Ends the call: a confirmed one with BYE (200), an outgoing one not yet answered with CANCEL
	 * (487), an incoming one not yet answered with a decline (603).
	 */
	public static int hangupCall(int callId) {
		int status;
		synchronized (sLock) {
			Call call = findCall(callId);
			if (call == null) {
				return -1;
			}
			if (call.state == STATE_CONFIRMED) {
				status = 200;
			} else if (call.incoming) {
				status = 603;
			} else {
				status = 487;
			}
		}
		return disconnect(callId, status, status == 200 ? "Normal call clearing" : "Request Terminated");
	}

	public static String getCallInfo(int callId) {
		synchronized (sLock) {
			Call call = findCall(callId);
			if (call == null) {
				return "";
			}
			return String.format("Call %d %s %s state:%d audio:%s video:%b conference:%b", call.id,
					call.incoming ? "from" : "to", call.uri, call.state, call.audioActive ? "active" : "none",
					call.video, call.inConference);
		}
	}

	private static Call confirmedCall(int callId) {
		Call call = findCall(callId);
		return (call != null && call.state == STATE_CONFIRMED) ? call : null;
	}

	public static int dialDTMF(int callId, String digits, int duration) {
		synchronized (sLock) {
			return confirmedCall(callId) != null && digits != null ? 0 : -1;
		}
	}

	public static int setCallHold(final int callId, final boolean hold) {
		synchronized (sLock) {
			if (confirmedCall(callId) == null) {
				return -1;
			}
		}
		post(STEP_DELAY_MS, new Event() {
			@Override
			public void fire(PJSIPListener l) {
				if (findCall(callId) != null) {
					l.onCallAudioMediaState(callId, hold ? MEDIA_LOCAL_HOLD : MEDIA_ACTIVE);
				}
			}
		});
		return 0;
	}

	public static int setCallVideo(final int callId, final boolean video) {
		synchronized (sLock) {
			Call call = confirmedCall(callId);
			if (call == null) {
				return -1;
			}
			call.video = video;
		}
		post(STEP_DELAY_MS, new Event() {
			@Override
			public void fire(PJSIPListener l) {
				if (findCall(callId) != null) {
					l.onCallVideoMediaState(callId, video ? VIDEO_SENDRECV : VIDEO_DISABLED);
				}
			}
		});
		return 0;
	}

	public static void addToConference(int callId) {
		synchronized (sLock) {
			Call call = findCall(callId);
			if (call != null) {
				call.inConference = true;
			}
		}
	}

	public static void removeFromConference(int callId) {
		synchronized (sLock) {
			Call call = findCall(callId);
			if (call != null) {
				call.inConference = false;
			}
		}
	}

	/** Blind transfer: the far end takes the REFER and our leg ends. */
	public static int transferCall(int callId, String uri) {
		synchronized (sLock) {
			if (confirmedCall(callId) == null || uri == null) {
				return -1;
			}
		}
		return disconnect(callId, 200, "Transferred");
	}

	/** Attended transfer: the two far ends are joined and both our legs end. */
	public static int transferCalls(int fromCallId, int toCallId) {
		synchronized (sLock) {
			if (confirmedCall(fromCallId) == null || confirmedCall(toCallId) == null) {
				return -1;
			}
		}
		disconnect(fromCallId, 200, "Transferred");
		return disconnect(toCallId, 200, "Transferred");
	}

	// MESSAGES

	/** What the far ends got, in order: "uri content-type body" of each MESSAGE and INFO sent. */
	public static final List<String> SENT = new java.util.concurrent.CopyOnWriteArrayList<String>();

	public static int sendInfo(int accountId, String text, String uri, String from, String contentType, String callId) {
		if (!hasAccount(accountId) || text == null || uri == null) {
			return -1;
		}
		SENT.add(uri + " " + contentType + " " + text);
		return 0;
	}

	/** The MESSAGE is taken by the far end: its confirmation id comes back with 200. */
	public static int sendSMS(int accountId, String text, String uri, String from, String contentType, String callId,
			final String confirmationId) {
		if (!hasAccount(accountId) || text == null || uri == null) {
			return -1;
		}
		SENT.add(uri + " " + contentType + " " + text);
		final String to = uri;
		post(STEP_DELAY_MS, new Event() {
			@Override
			public void fire(PJSIPListener l) {
				l.onPagerStatus(to, confirmationId, 200);
			}
		});
		// the server's voicemail box answers the siplink commands sent to it
		String reply = uri.startsWith("sip:siplink@") ? VoicemailBox.command(text) : null;
		if (reply != null) {
			deliverIncomingMessage(uri, "text/plain", reply, null);
		}
		return 0;
	}

	// PRESENCE

	private static final Map<String, Boolean> sPresenceSubscriptions = new HashMap<String, Boolean>();
	private static final List<String> sRlmiLists = new ArrayList<String>();

	public static int publishMyPresence(int accountId, int status, String text) {
		if (!hasAccount(accountId)) {
			return -1;
		}
		config("presence", status + ":" + text);
		return 0;
	}

	public static int subscribeForPresence(String uri, boolean subscribe) {
		synchronized (sLock) {
			if (!sInited || uri == null) {
				return -1;
			}
			if (subscribe) {
				sPresenceSubscriptions.put(uri, true);
			} else {
				sPresenceSubscriptions.remove(uri);
			}
			return 0;
		}
	}

	public static int sendPresenceSubscribeRequestResponse(int accountId, String uri, boolean allow) {
		return hasAccount(accountId) && uri != null ? 0 : -1;
	}

	public static int rlmiSubscribeToList(int accountId, String listUri) {
		synchronized (sLock) {
			if (!sAccounts.containsKey(accountId) || listUri == null) {
				return -1;
			}
			if (!sRlmiLists.contains(listUri)) {
				sRlmiLists.add(listUri);
			}
			return 0;
		}
	}

	public static int rlmiUnsubscribeFromList(int accountId, String listUri) {
		synchronized (sLock) {
			if (!sAccounts.containsKey(accountId)) {
				return -1;
			}
			return sRlmiLists.remove(listUri) ? 0 : -1;
		}
	}

	/** What the presence server holds for the account: "status:note" as last published, or null. */
	public static String getPublishedPresence() {
		synchronized (sLock) {
			return (String) sConfig.get("presence");
		}
	}

	/** The resource lists the account is subscribed to. */
	public static List<String> getSubscribedLists() {
		synchronized (sLock) {
			return new ArrayList<String>(sRlmiLists);
		}
	}

	// THE FAR END (for the start and tests)

	/**
	 * A call arrives from the given address ("\"Name\" <sip:user@host>"): onIncomingCall, then
	 * state INCOMING. Returns the call id, or -1 when no account is registered.
	 */
	public static int deliverIncomingCall(final String from, final boolean video) {
		final int id;
		synchronized (sLock) {
			if (!sInited || sAccounts.isEmpty()) {
				return -1;
			}
			id = sNextCallId++;
			Call call = new Call(id, from, true, video);
			call.state = STATE_INCOMING;
			sCalls.put(id, call);
		}
		post(0, new Event() {
			@Override
			public void fire(PJSIPListener l) {
				l.onIncomingCall(id, from, video);
			}
		});
		postState(0, id, STATE_INCOMING, 0, "");
		return id;
	}

	/** A MESSAGE arrives. */
	public static void deliverIncomingMessage(final String from, final String contentType, final String body,
			final String id) {
		post(0, new Event() {
			@Override
			public void fire(PJSIPListener l) {
				l.onPager(from, contentType, body, id);
			}
		});
	}

	/**
	 * The far end ends the call: a confirmed one with BYE (200), one not yet answered with the given
	 * status (486 busy, 603 declined for an outgoing call; 487 when the caller gives up ringing).
	 */
	public static int deliverHangup(int callId, int status) {
		return disconnect(callId, status, status == 200 ? "Normal call clearing" : "Call ended by the far end");
	}

	/** The far end of a confirmed call offers to add video (a re-INVITE with video). */
	public static void deliverVideoOffer(final int callId) {
		post(0, new Event() {
			@Override
			public void fire(PJSIPListener l) {
				if (findCall(callId) != null) {
					l.onCallRemoteVideoOfferCallback(callId);
				}
			}
		});
	}

	/** A message-waiting NOTIFY arrives for the account ("Messages-Waiting: yes\r\nVoice-Message: 2/8"). */
	public static void deliverMwi(final int accountId, final String body) {
		post(0, new Event() {
			@Override
			public void fire(PJSIPListener l) {
				l.onMWI(accountId, body);
			}
		});
	}

	/** A presence NOTIFY arrives for a contact, or an RLMI list NOTIFY (multipart body). */
	public static void deliverPresence(final String uri, final int status, final String text) {
		post(0, new Event() {
			@Override
			public void fire(PJSIPListener l) {
				l.onPresence(uri, status, text);
			}
		});
	}

	public static void deliverRlmiNotify(final String contentType, final String content) {
		post(0, new Event() {
			@Override
			public void fire(PJSIPListener l) {
				l.onRlmiNotifyCallback(contentType, content);
			}
		});
	}

	/** A SIP INFO arrives (the typing indicator). */
	public static void deliverInfo(final String body) {
		post(0, new Event() {
			@Override
			public void fire(PJSIPListener l) {
				l.onInfoCallback(body);
			}
		});
	}
}
