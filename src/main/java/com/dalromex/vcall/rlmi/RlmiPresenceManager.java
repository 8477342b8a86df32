/*
 * Keeps every known presence in a map keyed by SIP user name, filled from two broadcast sources:
 * single presence reports, and RLMI NOTIFY bodies that RlmiNotify splits and RlmiPresenceInfo
 * parses. open() must run first, since it registers the receiver that feeds the map. Each move
 * into registered status publishes the own presence and subscribes to the list, and each move out
 * of it empties the map. Listeners hear of every change through the same callbacks, and unknown
 * users read as the shared offline object instead of null.
 */
package com.dalromex.vcall.rlmi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.profile.MyProfileManager;
import com.dalromex.vcall.service.ISipService;
import com.dalromex.vcall.settings.AndroidSettings;
import com.dalromex.vcall.sip.SipManager;
import com.dalromex.vcall.sip.SipServersManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipProfile;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SIP presence through a resource list (RLMI): once registered, publishes the user's own presence
 * and subscribes to the user's buddy list; NOTIFYs of the list, single presence reports and
 * subscription requests arrive as broadcasts from the stack. Presences are kept by user name.
 */
public class RlmiPresenceManager implements ISipPresenceManager {

	/** The buddy list of user U is the resource list "U" + this suffix on the SIP server. */
	public static final String BUDDY_LIST_SUFFIX = "-buddies";

	/**
	 * onRegistrationResult acts only on a change into or out of this status, so a repeated 200
	 * neither publishes nor subscribes again.
	 */
	private static final int REGISTERED = 200;
	/**
	 * Both patterns are lazy and DOTALL, so each takes the first tag even across line breaks:
	 * "<text>Busy</text><alc>x1</alc>" gives text "Busy" and alc "x1".
	 */
	private static final Pattern NOTE_ALC_PATTERN = Pattern.compile("<alc>(.*?)</alc>", Pattern.DOTALL);
	private static final Pattern NOTE_TEXT_PATTERN = Pattern.compile("<text>(.*?)</text>", Pattern.DOTALL);

	private final Context mContext;
	/**
	 * Callbacks iterate over a snapshot, so a listener may add or remove itself during a
	 * notification without a ConcurrentModificationException; adding the same listener twice keeps
	 * one copy.
	 */
	private final CopyOnWriteArraySet<ISipPresenceListener> mListeners = new CopyOnWriteArraySet<ISipPresenceListener>();
	/**
	 * Keyed by the user part alone, so the same user on two hosts shares one entry; it is written
	 * from the receiver and read by the getPresenceInfo methods.
	 */
	private final Map<String, PresenceInfo> mPresences = new ConcurrentHashMap<String, PresenceInfo>();
	/**
	 * Each requester's answer state: a new request sets it to pending, and
	 * setPresenceSubscribePermission replaces it.
	 */
	private final Map<SipUri, Integer> mSubscribePermissions = new ConcurrentHashMap<SipUri, Integer>();
	private final CopyOnWriteArraySet<SipUri> mPresenceSubscriptions = new CopyOnWriteArraySet<SipUri>();
	/**
	 * Handed out for every unknown user, so callers never get null and see that user as offline.
	 */
	private final PresenceInfo mNullPresenceInfo = new RlmiSinglePresenceInfo(PRESENCE_STATUS_OFFLINE);
	private ISipManager mSipManager;
	/**
	 * Non-null only after a subscription the service accepted with 0; it is cleared on close and
	 * on losing registration, which stops onContacsChanged from resubscribing.
	 */
	private String mListUri;
	private boolean mReceiversRegistered;
	/**
	 * Null until publishMyPresence runs; until then publishOwnPresence takes status and note from
	 * the settings.
	 */
	private Integer mMyPresenceStatus;
	private String mMyPresenceNote;

	private final BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalromex.vcall.SIP_PRESENCE".equals(action)) {
				// A broadcast without a status extra reads as offline.
				onPresence(intent.getStringExtra("EXTRA_URI"), intent.getIntExtra("EXTRA_STATUS", PRESENCE_STATUS_OFFLINE),
						intent.getStringExtra("EXTRA_STATUS_INFO"));
			} else if ("com.dalromex.vcall.SIP_PRESENCE_SUBSCRIPTION_REQUEST".equals(action)) {
				onSubscriptionRequest(intent.getStringExtra("EXTRA_URI"));
			} else if ("com.dalromex.vcall.SIP_PRESENCE_NOTIFY".equals(action)) {
				onRlmiNotify(intent.getStringExtra("EXTRA_CONTENT_TYPE"), intent.getStringExtra("EXTRA_CONTENT"));
			}
		}
	};

	public RlmiPresenceManager(Context context) {
		mContext = context;
	}

	// LIFE CYCLE

	@Override
	public synchronized void open(ISipManager manager) {
		mSipManager = manager;
		// The flag keeps a second open() from registering the receiver twice; in that case only
		// the manager is replaced.
		if (!mReceiversRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.dalromex.vcall.SIP_PRESENCE");
			filter.addAction("com.dalromex.vcall.SIP_PRESENCE_SUBSCRIPTION_REQUEST");
			filter.addAction("com.dalromex.vcall.SIP_PRESENCE_NOTIFY");
			VippieApplication.registerNotExportedReceiver(mContext, mPresenceReceiver, filter);
			mReceiversRegistered = true;
		}
	}

	@Override
	public synchronized void close() {
		if (mReceiversRegistered) {
			try {
				// Android throws IllegalArgumentException when asked to unregister a receiver it
				// doesn't hold, so that case is only logged.
				mContext.unregisterReceiver(mPresenceReceiver);
			} catch (IllegalArgumentException e) {
				Log.d("RlmiPresenceManager receiver was not registered");
			}
			mReceiversRegistered = false;
		}
		// The list URI and the presences are reset so a later open() starts empty; listeners stay
		// attached and are told everything changed.
		mListUri = null;
		clearPresences();
		mSipManager = null;
	}

	private ISipService getService() {
		return SipManager.getService();
	}

	// SipManagerListener

	@Override
	public void onOpen(ISipManager sipManager) {
	}

	@Override
	public void onReady(ISipManager sipManger) {
	}

	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
	}

	/**
	 * On becoming registered: publish the own presence and subscribe to the buddy list. On losing
	 * the registration everybody becomes offline.
	 */
	@Override
	public void onRegistrationResult(ISipManager sipManager, int registrationStatus, int lastStatus, String[] uri) {
		// For example, last status 0 and new status 200 publishes and subscribes, 200 then 200
		// does nothing, and 200 then 403 clears the presences.
		if (registrationStatus == REGISTERED && lastStatus != REGISTERED) {
			if (isPresenceFunctionalityEnabled()) {
				publishOwnPresence();
			}
			// The list subscription happens even when publishing is turned off in the settings.
			subscribeToList(sipManager.getSipProfile());
		} else if (registrationStatus != REGISTERED && lastStatus == REGISTERED) {
			mListUri = null;
			clearPresences();
		}
	}

	@Override
	public void onClose(ISipManager sipManager) {
	}

	/**
	 * The server's list follows the contacts: subscribe again for its full state.
	 */
	@Override
	public void onContacsChanged() {
		ISipService service = getService();
		// The field is read once, so the null check and the call use the same value even if
		// close() or a lost registration resets it meanwhile.
		String listUri = mListUri;
		if (service != null && listUri != null) {
			try {
				service.rlmiSubscribeToList(listUri);
			} catch (Exception e) {
				Log.w("RlmiPresenceManager resubscribe error: " + e);
			}
		}
	}

	private void subscribeToList(SipProfile profile) {
		ISipService service = getService();
		if (service == null || profile == null) {
			return;
		}
		SipUri own = profile.getSipUri();
		// A user "u1" gives the list user "u1-buddies" on the user's own host.
		String listUri = SipUri.create(own.getUser() + BUDDY_LIST_SUFFIX, own.getHost(), null, "")
				.getUriStringWithScheme();
		try {
			int status = service.rlmiSubscribeToList(listUri);
			Log.d("RlmiPresenceManager subscribed to " + listUri + " status: " + status);
			// Any status other than 0 leaves mListUri unset, so contact changes trigger no
			// resubscription until the next registration.
			if (status == 0) {
				mListUri = listUri;
			}
		} catch (Exception e) {
			Log.w("RlmiPresenceManager list subscription error: " + e);
		}
	}

	// OWN PRESENCE

	private void publishOwnPresence() {
		int status;
		String note;
		// Status and note are read together under the lock so they always form a matching pair;
		// the service call then runs outside the lock.
		synchronized (this) {
			if (mMyPresenceStatus != null) {
				status = mMyPresenceStatus;
				note = mMyPresenceNote;
			} else {
				AndroidSettings settings = VippieApplication.getSettings();
				status = settings.getSipPresence();
				note = MyProfileManager.prepareNoteMsg("", settings.getSipPresenceStatus());
			}
		}
		sendMyPresence(status, note);
	}

	@Override
	public void publishMyPresence(int presenceStatus, String presenceNote) {
		// The values are stored before sending, so when the service is unbound the next
		// registration publishes them through publishOwnPresence, if publishing is enabled.
		synchronized (this) {
			mMyPresenceStatus = presenceStatus;
			mMyPresenceNote = presenceNote;
		}
		sendMyPresence(presenceStatus, presenceNote);
	}

	private void sendMyPresence(int presenceStatus, String presenceNote) {
		ISipService service = getService();
		if (service == null) {
			Log.w("RlmiPresenceManager service not bound, presence kept for registration");
			return;
		}
		try {
			int result = service.publishMyPresence(presenceStatus, presenceNote);
			Log.d("RlmiPresenceManager published presence " + presenceStatus + " result: " + result);
		} catch (Exception e) {
			Log.w("RlmiPresenceManager publish error: " + e);
		}
	}

	@Override
	public boolean isPresenceFunctionalityEnabled() {
		return VippieApplication.getSettings().isSipPresencePublishEnabled();
	}

	// OTHERS' PRESENCE

	private static SipUri uriForUser(String user) {
		// The presence map keys hold only user names, so a URI is rebuilt with the server chosen
		// for that login.
		return SipUri.create(user, SipServersManager.getServerForLogin(user), "", "");
	}

	private void onPresence(String uri, int status, String note) {
		if (uri == null) {
			return;
		}
		SipUri sipUri = SipUri.parse(uri);
		String text = note != null ? note : "";
		String alc = "";
		// Both matchers are bound to the full note before text is reassigned; a note without a
		// <text> tag is shown whole.
		Matcher textMatcher = NOTE_TEXT_PATTERN.matcher(text);
		Matcher alcMatcher = NOTE_ALC_PATTERN.matcher(text);
		if (alcMatcher.find()) {
			alc = alcMatcher.group(1);
		}
		if (textMatcher.find()) {
			text = textMatcher.group(1);
		}
		PresenceInfo info = new RlmiSinglePresenceInfo(status, text, alc);
		// Replaces any earlier entry for that user.
		mPresences.put(sipUri.getUser(), info);
		for (ISipPresenceListener l : mListeners) {
			l.onPresenceChanged(sipUri, status, info.getPresenceText());
			if (alc.length() > 0) {
				l.onPresenceHasAlc(sipUri, alc);
			}
		}
	}

	/**
	 * A full-state NOTIFY replaces all presences, a partial one updates those it names.
	 */
	private void onRlmiNotify(String contentType, String content) {
		RlmiPresenceInfo info = RlmiPresenceInfo.parse(new RlmiNotify(contentType, content));
		if (info.isFullState()) {
			// Clearing first makes users missing from a full list read as offline through
			// mNullPresenceInfo.
			mPresences.clear();
		}
		mPresences.putAll(info.getPresenceInfoMap());
		// Listeners get one refresh per NOTIFY, then one avatar callback per user whose entry
		// carries a non-empty alc.
		for (ISipPresenceListener l : mListeners) {
			l.onAllPresencesChanged();
		}
		for (Map.Entry<String, PresenceInfo> entry : info.getPresenceInfoMap().entrySet()) {
			String alc = entry.getValue().getAvatarLastChange();
			if (alc != null && alc.length() > 0) {
				SipUri uri = uriForUser(entry.getKey());
				for (ISipPresenceListener l : mListeners) {
					l.onPresenceHasAlc(uri, alc);
				}
			}
		}
	}

	private void clearPresences() {
		mPresences.clear();
		for (ISipPresenceListener l : mListeners) {
			l.onAllPresencesChanged();
		}
	}

	@Override
	public void addPresenceListener(ISipPresenceListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removePresenceListener(ISipPresenceListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public PresenceInfo getPresenceInfo(SipUri sipUri) {
		// The cast selects the Uri overload; without it this method would call itself endlessly.
		return getPresenceInfo((Uri) sipUri);
	}

	@Override
	public PresenceInfo getPresenceInfo(Uri uri) {
		PresenceInfo info = null;
		if (uri != null && uri.getUser() != null) {
			info = mPresences.get(uri.getUser());
		}
		return info != null ? info : mNullPresenceInfo;
	}

	@Override
	public PresenceInfo getNullPresenceInfo() {
		return mNullPresenceInfo;
	}

	@Override
	public boolean isOnline(Uri uri) {
		return getPresenceInfo(uri).getPresenceStatus() == PRESENCE_STATUS_ONLINE;
	}

	// SUBSCRIPTIONS

	@Override
	public void setPresenceSubscriptionEnabled(SipUri aSipUri, boolean aEnabled) {
		ISipService service = getService();
		if (service == null) {
			Log.w("RlmiPresenceManager service not bound, subscription not changed: " + aSipUri);
			return;
		}
		try {
			int status = service.subscribeForPresence(aSipUri.getUriStringWithScheme(), aEnabled);
			// The local set changes only when the service returns 0, so
			// isPresenceSubscriptionEnabled reflects accepted requests alone.
			if (status == 0) {
				if (aEnabled) {
					mPresenceSubscriptions.add(aSipUri);
				} else {
					mPresenceSubscriptions.remove(aSipUri);
				}
			}
		} catch (Exception e) {
			Log.w("RlmiPresenceManager subscribe error: " + e);
		}
	}

	@Override
	public boolean isPresenceSubscriptionEnabled(SipUri aSipUri) {
		return mPresenceSubscriptions.contains(aSipUri);
	}

	private void onSubscriptionRequest(String uri) {
		if (uri == null) {
			return;
		}
		SipUri sipUri = SipUri.parse(uri);
		// A repeated request from the same URI sets its state back to pending.
		mSubscribePermissions.put(sipUri, PRESENCE_SUBSCRIBE_PERMISSION_PENDING);
		for (ISipPresenceListener l : mListeners) {
			l.onPresenceSubscriptionRequestPermissionChanged(sipUri, PRESENCE_SUBSCRIBE_PERMISSION_PENDING);
		}
	}

	@Override
	public int getPendingPresenceSubscriptionRequestCount() {
		return getPresenceSubscriptionsPermissionList(PRESENCE_SUBSCRIBE_PERMISSION_PENDING).length;
	}

	@Override
	public SipUri[] getPresenceSubscriptionsPermissionList(int aPermission) {
		List<SipUri> result = new ArrayList<SipUri>();
		for (Map.Entry<SipUri, Integer> entry : mSubscribePermissions.entrySet()) {
			// The map value is unboxed here, so == compares the numbers, not Integer objects.
			if (entry.getValue() == aPermission) {
				result.add(entry.getKey());
			}
		}
		return result.toArray(new SipUri[result.size()]);
	}

	/**
	 * Allowing or denying answers the requester's subscription.
	 */
	@Override
	public void setPresenceSubscribePermission(SipUri aSipUri, int aStatus) {
		// Only allow and deny are sent to the server; any other status, such as pending, just
		// updates the local state.
		if (aStatus == PRESENCE_SUBSCRIBE_PERMISSION_ALLOWED || aStatus == PRESENCE_SUBSCRIBE_PERMISSION_DENIED) {
			ISipService service = getService();
			if (service == null) {
				Log.w("RlmiPresenceManager service not bound, permission not sent: " + aSipUri);
				return;
			}
			try {
				service.sendPresenceSubscribeRequestResponse(aSipUri.getUriStringWithScheme(),
						aStatus == PRESENCE_SUBSCRIBE_PERMISSION_ALLOWED);
			} catch (Exception e) {
				Log.w("RlmiPresenceManager permission answer error: " + e);
				// On a failed answer the local permission stays as it was, so it never shows an
				// answer the server did not get.
				return;
			}
		}
		mSubscribePermissions.put(aSipUri, aStatus);
		for (ISipPresenceListener l : mListeners) {
			l.onPresenceSubscriptionRequestPermissionChanged(aSipUri, aStatus);
		}
	}
}
