package com.dalromex.vcall;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dalromex.vcall.contacts.ContactNumbers;
import com.dalromex.vcall.contacts.ContactsRepositoryImpl;
import com.dalromex.vcall.features.FeaturesManager;
import com.dalromex.vcall.features.balance.IBalanceHandler;
import com.dalromex.vcall.features.tunnel.ITunnelHandler;
import com.dalromex.vcall.features.tunnel.TunnelHandler;
import com.dalromex.vcall.messages.MessagesActivity;
import com.dalromex.vcall.messages.MessagesRepository;
import com.dalromex.vcall.messages.XmppMessageSender;
import com.dalromex.vcall.service.xmpp.IXmppManager;
import com.dalromex.vcall.service.xmpp.XmppManagerStub;
import com.dalromex.vcall.settings.AndroidSettings;
import com.dalromex.vcall.settings.SettingsManagerImpl;
import com.dalromex.vcall.sip.SipCallsManager;
import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.dalromex.vcall.sip.SipManager;
import com.dalromex.vcall.sip.SipServersManager;
import com.dalromex.vcall.util.StringUtils;
import com.dalromex.vcall.util.VersionManager;
import com.jalvatra.callslog.CallsLog;
import com.jalvatra.callslog.DbCallsLog;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.logstorage.FileLogStorage;
import com.jalvatra.logstorage.LogException;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.Message;
import com.jalvatra.sip.AbstractSipManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipProfile;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.AndroidLogger;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: creates the app-wide managers and repositories once and hands them out through
 * static getters, registers with the SIP stack when it is ready, and places calls and opens
 * conversations for numbers and contacts.
 */
public class VippieApplication extends Application {

	/** Call modes of makeCall and of settings_key_default_call (0 asks each time). */
	public static final int CALL_MODE_ASK = 0;
	public static final int CALL_MODE_AUDIO = 1;
	public static final int CALL_MODE_VIDEO = 2;

	/** Actions of handleNumber and handleContact. */
	public static final int ACTION_DEFAULT = 0;
	public static final int ACTION_CALL = 1;
	public static final int ACTION_MESSAGE = 2;

	/** Logins with this prefix are phone numbers reached through the provider's gateway. */
	private static final String OFFNET_PREFIX = "int";

	private static final String C2DM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String C2DM_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	private static final String C2DM_PACKAGE = "com.google.android.gsf";
	private static final String C2DM_SENDER = "push@provider.example";

	private static Context sContext;
	private static boolean sInited;
	private static AndroidLogger sLogger;

	private static boolean sSipListenerAdded;
	/** Picks the tunnel before each registration and reports how the connection to the SIP server went. */
	private static final ITunnelHandler sTunnelHandler = new TunnelHandler();
	private static volatile boolean sSipReady;

	private static IMessagesRepository sMessagesRepository;
	private static CallsLog sCallLog;
	private static XmppMessageSender sXmppMessageSender;

	private static volatile boolean sHelloChecked;
	private static volatile boolean sApplicationRunning;
	private static volatile boolean sApplicationForeground;
	private static final ArrayList<String> sLastReceivedMessageIDs = new ArrayList<String>();

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}

	public static Context getContext() {
		return sContext;
	}

	/**
	 * Sets the logger, opens the database and creates the managers. Runs once; later calls return
	 * at once.
	 */
	public static synchronized void init() {
		if (sInited) {
			return;
		}
		initLogger();
		VippieDatabase.open(sContext);
		getSettings();
		getSipManager();
		getFeaturesManager();
		// the repository follows the phone book from now on
		getContactsRepository().open();
		getMessagesRepository();
		getCallLog();
		sInited = true;
		Log.i("VippieApplication initialized, version " + getAppVersion());
	}

	/**
	 * Logs go to files in the app's private "logs" folder; when that folder cannot be used they
	 * only go to the system log.
	 */
	private static void initLogger() {
		String logDir = new File(sContext.getFilesDir(), "logs").getAbsolutePath();
		AndroidLogger logger;
		try {
			logger = new AndroidLogger(new FileLogStorage(logDir));
		} catch (LogException e) {
			logger = new AndroidLogger();
			Log.setLogger(logger);
			Log.w("VippieApplication: log files not available", e);
			return;
		}
		Log.setLogger(logger);
		sLogger = logger;
	}

	/** The logger set at start, whose storage holds the log files; null when they are not available. */
	public static AndroidLogger getLogger() {
		return sLogger;
	}

	public static AndroidSettings getSettings() {
		return SettingsManagerImpl.getInstance();
	}

	/**
	 * The next getSettings reads the settings file again.
	 */
	public static void releaseSettings() {
		SettingsManagerImpl.release();
	}

	public static ISipManager getSipManager() {
		ISipManager sipManager = SipManager.getInstance();
		synchronized (VippieApplication.class) {
			if (!sSipListenerAdded) {
				sipManager.registerListener(mSipManagerListener);
				sSipListenerAdded = true;
			}
		}
		return sipManager;
	}

	public static IXmppManager getXmppManager() {
		return XmppManagerStub.getInstance();
	}

	public static FeaturesManager getFeaturesManager() {
		return FeaturesManager.getInstance();
	}

	public static ContactsRepository getContactsRepository() {
		return ContactsRepositoryImpl.getInstance();
	}

	public static synchronized IMessagesRepository getMessagesRepository() {
		if (sMessagesRepository == null) {
			sMessagesRepository = new MessagesRepository();
		}
		return sMessagesRepository;
	}

	public static synchronized CallsLog getCallLog() {
		if (sCallLog == null) {
			VippieDatabase.open(sContext);
			sCallLog = new DbCallsLog(VippieDatabase.getDatabase());
		}
		return sCallLog;
	}

	public static synchronized XmppMessageSender getXmppMessageSender() {
		if (sXmppMessageSender == null) {
			sXmppMessageSender = new XmppMessageSender();
		}
		return sXmppMessageSender;
	}

	public static String getAppVersion() {
		return VersionManager.getAppVersion();
	}

	public static String getVippiePackageName() {
		return sContext.getPackageName();
	}

	// SIP registration

	/**
	 * Tracks whether the SIP stack is ready. Each time it gets ready (first start, restart after a
	 * settings change, start from a push) the account, when there is one, is registered.
	 */
	private static final ISipManager.SipManagerListener mSipManagerListener = new ISipManager.SipManagerListener() {

		@Override
		public void onOpen(ISipManager sipManager) {
		}

		@Override
		public void onReady(ISipManager sipManager) {
			sSipReady = true;
			if (getSettings().isRegistered()) {
				registerProfile(sipManager);
			}
		}

		@Override
		public void onRegistrationStarted(ISipManager sipManager) {
		}

		/** A change to registered reports the connection as made; a change to a failure (-1, 4xx-6xx) as failed. */
		@Override
		public void onRegistrationResult(ISipManager sipManager, int registrationStatus, int lastStatus, String[] uri) {
			if (sipManager.isRegistered()) {
				getFeaturesManager().getBalanceHandler().check(IBalanceHandler.OnAction.ON_REGISTRATION, uri == null ? new String[0] : uri);
			}
			if (registrationStatus != lastStatus && registrationStatus == AbstractSipManager.REGISTRATION_STATUS_OK) {
				sTunnelHandler.tunnelConnectionSucces();
			} else if (registrationStatus != lastStatus && (registrationStatus < 0 || registrationStatus >= 400)) {
				sTunnelHandler.tunnelConnectionFailed();
			}
		}

		@Override
		public void onClose(ISipManager sipManager) {
			sSipReady = false;
		}
	};

	/**
	 * Registers the account with the SIP server. Without an account nothing happens; when the SIP
	 * stack is not ready yet it is opened and the registration follows once it is.
	 */
	public static void register() {
		// Callers such as the hello check run on worker threads; the SIP stack is opened on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					register();
				}
			});
			return;
		}
		if (!getSettings().isRegistered()) {
			Log.d("VippieApplication.register: no account yet");
			return;
		}
		sTunnelHandler.tunnelConfig();
		ISipManager sipManager = getSipManager();
		if (!sSipReady) {
			try {
				sipManager.open(false);
			} catch (ISipManager.SipManagerException e) {
				Log.e("VippieApplication.register: cannot open SIP stack", e);
			}
		} else {
			registerProfile(sipManager);
		}
	}

	private static void registerProfile(ISipManager sipManager) {
		try {
			sipManager.register(createSipProfile());
		} catch (ISipManager.SipManagerException e) {
			Log.e("VippieApplication: SIP registration failed", e);
		}
	}

	/**
	 * The account from the settings. The server is the one assigned to the login, unless the user
	 * forces the configured server.
	 */
	private static SipProfile createSipProfile() {
		AndroidSettings settings = getSettings();
		SipProfile profile = new SipProfile();
		profile.userName = settings.getUserName();
		profile.authName = StringUtils.isNullOrEmpty(settings.getAuthUserName()) ? profile.userName : settings.getAuthUserName();
		profile.password = settings.getPassword();
		profile.displayName = settings.getDisplayName();
		String server = settings.isForcingRegServerEnabled() ? null : SipServersManager.getServerForLogin(profile.userName);
		profile.proxy = StringUtils.isNullOrEmpty(server) ? settings.getSipServer() : server;
		profile.port = settings.getSipPort();
		profile.outBandProxy = settings.getOutboundProxy();
		profile.allowContactRewrite = settings.getAllowContactRewrite();
		return profile;
	}

	public static void unregister() {
		try {
			getSipManager().unregister();
		} catch (ISipManager.SipManagerException e) {
			Log.e("VippieApplication: SIP unregistration failed", e);
		}
	}

	/**
	 * Finishes every app screen (FINISH_ACTION) and closes the SIP stack.
	 */
	public static void exitApp() {
		Log.i("VippieApplication: exit");
		Intent finish = new Intent(ActivityFinishRequestHandler.FINISH_ACTION);
		finish.setPackage(sContext.getPackageName());
		sContext.sendBroadcast(finish);
		getSipManager().close();
		sApplicationRunning = false;
	}

	// push notifications

	public static void registerPushNotificationService() {
		Intent intent = new Intent(C2DM_REGISTER);
		intent.setPackage(C2DM_PACKAGE);
		intent.putExtra("app", createPushAppIntent());
		intent.putExtra("sender", C2DM_SENDER);
		startPushService(intent);
	}

	public static void unregisterPushNotificationService() {
		Intent intent = new Intent(C2DM_UNREGISTER);
		intent.setPackage(C2DM_PACKAGE);
		intent.putExtra("app", createPushAppIntent());
		startPushService(intent);
	}

	/** Identifies this app to the push service. */
	private static PendingIntent createPushAppIntent() {
		return PendingIntent.getBroadcast(sContext, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
	}

	private static void startPushService(Intent intent) {
		try {
			if (sContext.startService(intent) == null) {
				Log.w("VippieApplication: no push service on this device");
			}
		} catch (Exception e) {
			Log.w("VippieApplication: push service refused " + intent.getAction() + ": " + e);
		}
	}

	// network

	public static boolean isWifiConectionActive() {
		NetworkInfo info = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public static boolean internetConnectionAvailable() {
		NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	// calls and messages

	/**
	 * chooseMode true follows the default call mode of the settings, asking audio or video when
	 * it is "ask"; false makes an audio call.
	 */
	public static void makeCall(Context context, SipUri uri, boolean chooseMode) {
		int mode = chooseMode ? getSettings().getCallMode() : CALL_MODE_AUDIO;
		if (mode == CALL_MODE_AUDIO || mode == CALL_MODE_VIDEO) {
			makeCall(context, uri, mode);
		} else if (context instanceof Activity) {
			showCallModeDialog(context, copy(uri));
		} else {
			makeCall(context, uri, CALL_MODE_AUDIO);
		}
	}

	/**
	 * Calls the uri, with video for CALL_MODE_VIDEO, and shows the calling screen. The uri is
	 * copied, so the caller may recycle it.
	 */
	public static void makeCall(Context context, SipUri uri, int mode) {
		SipUri target = getProperDestinationHost(copy(uri));
		Log.d("VippieApplication.makeCall " + target + " mode " + mode);
		try {
			getSipManager().getCallManager().makeCall(target, mode == CALL_MODE_VIDEO);
		} catch (Exception e) {
			Log.e("VippieApplication.makeCall failed", e);
			Toast.makeText(context, R.string.call_state_failed, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = SipCallsManager.getDefaultCallingActivityStartIntent();
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * A paid call to a phone number through the provider's gateway: the login is the number with
	 * the "int" prefix.
	 */
	public static void makeGsmCall(Context context, SipUri uri) {
		String user = uri.getUser();
		if (!user.startsWith(OFFNET_PREFIX)) {
			user = OFFNET_PREFIX + SipContactsSynchronizationManager.prepareNumber(user);
		}
		SipUri gsmUri = SipUri.create(user, uri.getHost(), uri.getDisplayName(), uri.getParams());
		makeCall(context, gsmUri, CALL_MODE_AUDIO);
		gsmUri.recycle();
	}

	private static void showCallModeDialog(final Context context, final SipUri uri) {
		String[] modes = { context.getString(R.string.callmode_dialog_audio), context.getString(R.string.callmode_dialog_video) };
		new AlertDialog.Builder(context)
				.setTitle(R.string.callmode_dialog_title)
				.setItems(modes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						makeCall(context, uri, which == 1 ? CALL_MODE_VIDEO : CALL_MODE_AUDIO);
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * Hands the number to the phone's own dialer, bypassing this app's call interception.
	 */
	public static void nativeCall(String number) {
		Intent intent = new Intent(Intent.ACTION_CALL, android.net.Uri.fromParts("tel", number, null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		List<ResolveInfo> handlers = sContext.getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo handler : handlers) {
			if (!sContext.getPackageName().equals(handler.activityInfo.packageName)) {
				intent.setComponent(new ComponentName(handler.activityInfo.packageName, handler.activityInfo.name));
				break;
			}
		}
		try {
			sContext.startActivity(intent);
		} catch (Exception e) {
			Log.e("VippieApplication.nativeCall failed for " + number, e);
		}
	}

	/**
	 * Nothing is left to undo: nativeCall hands the call to the phone app at once and keeps no
	 * pending state.
	 */
	public static void nativeCallCancel() {
	}

	/**
	 * ACTION_CALL calls the number (a phone app user through the login, another number through
	 * the gateway), ACTION_MESSAGE opens the conversation, ACTION_DEFAULT messages a Jabber address
	 * and calls anything else.
	 */
	public static void handleNumber(Context context, Uri uri, int action) {
		boolean xmpp = Message.determineMessageTypeFromUriScheme(uri) == Message.Type.XMPP;
		if (action == ACTION_DEFAULT) {
			action = xmpp ? ACTION_MESSAGE : ACTION_CALL;
		}
		if (action == ACTION_MESSAGE) {
			if (xmpp) {
				startActivity(context, MessagesActivity.createStartIntent(context, uri));
			} else {
				SipUri sipUri = copy(uri);
				sendMessageWithLogin(context, changeToVippieCall(sipUri, true));
			}
		} else if (action == ACTION_CALL) {
			SipUri target = getProperDestinationHost(changeToVippieCall(copy(uri)));
			if (target.getUser().startsWith(OFFNET_PREFIX)) {
				makeGsmCall(context, target);
			} else {
				makeCall(context, target, true);
			}
		}
	}

	/**
	 * Picks the contact's number for the action: one number is used at once, several are offered
	 * in a dialog.
	 */
	public static void handleContact(final Context context, Contact contact, final int action) {
		int types = getContactNumbersContactTypesForAction(action);
		int count = ContactNumbers.getNumbersCount(contact, types);
		if (count > 1) {
			final ContactNumbers numbers = new ContactNumbers();
			numbers.init(context, contact, types);
			showContactNumbersDialog(context, contact.getDisplayName(), numbers.getLabels(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					handleNumber(context, numbers.getUri()[item], action);
					dialog.dismiss();
				}
			});
		} else if (count == 1) {
			handleNumber(context, ContactNumbers.getCurrentUri(contact, types), action);
		} else {
			Log.w("VippieApplication.handleContact: no number for action " + action);
		}
	}

	/**
	 * Opens the conversation with the uri's login; its display name is the shown address.
	 */
	public static void sendMessageWithLogin(Context context, SipUri uri) {
		startActivity(context, MessagesActivity.createStartIntent(context, uri));
	}

	private static void startActivity(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Registers a receiver of the app's own broadcasts. From API 33 it is not exported, so other
	 * apps can't send to it.
	 */
	public static void registerNotExportedReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Calls reach SIP numbers; messages also reach Jabber ids while an XMPP account is set.
	 */
	public static int getContactNumbersContactTypesForAction(int action) {
		if (action == ACTION_MESSAGE && getXmppManager().isAccountSet()) {
			return ContactNumbers.TYPES_SIP | ContactNumbers.TYPES_XMPP;
		}
		return ContactNumbers.TYPES_SIP;
	}

	public static void showContactNumbersDialog(Context context, String title, String[] labels, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setItems(labels, listener)
				.show();
	}

	public static SipUri changeToVippieCall(SipUri uri) {
		return changeToVippieCall(uri, false);
	}

	/**
	 * A phone number that belongs to an app user becomes that user's login. Another number stays
	 * as it is, or with offnet true becomes a gateway login ("int" + number). Logins are returned
	 * unchanged.
	 */
	public static SipUri changeToVippieCall(SipUri uri, boolean offnet) {
		String user = uri.getUser();
		if (StringUtils.isNullOrEmpty(user) || user.startsWith(OFFNET_PREFIX) || SipContactsSynchronizationManager.isVippieId(user)) {
			return uri;
		}
		String number = SipContactsSynchronizationManager.prepareNumber(user);
		String login = getSipManager().getSipContactsSynchronizationManager().getVippieLoginForNumber(number);
		if (!StringUtils.isNullOrEmpty(login)) {
			user = login;
		} else if (offnet) {
			user = OFFNET_PREFIX + number;
		} else {
			user = number;
		}
		return SipUri.create(user, uri.getHost(), uri.getDisplayName(), uri.getParams());
	}

	/**
	 * A uri without host gets the server of its login, or the configured SIP server.
	 */
	public static SipUri getProperDestinationHost(SipUri uri) {
		if (!uri.hasEmptyHost()) {
			return uri;
		}
		String host = SipServersManager.getServerForLogin(uri.getUser());
		if (StringUtils.isNullOrEmpty(host)) {
			host = getSettings().getSipServer();
		}
		return SipUri.create(uri, host);
	}

	/**
	 * The name of the contact with this number, or the number itself.
	 */
	public static String getDisplayName(String number) {
		Contact contact = StringUtils.isNullOrEmpty(number) ? null : getContactsRepository().fetch(number, true);
		return getDisplayName(contact, number);
	}

	public static String getDisplayName(Contact contact, String defaultName) {
		if (contact != null && !StringUtils.isNullOrEmpty(contact.getDisplayName())) {
			return contact.getDisplayName();
		}
		return defaultName;
	}

	private static SipUri copy(Uri uri) {
		return SipUri.create(uri.getUser(), uri.getHost(), uri.getDisplayName(), uri.getParams());
	}

	// application state

	public static void setHelloCheck(boolean checked) {
		sHelloChecked = checked;
	}

	public static boolean wasHelloChecked() {
		return sHelloChecked;
	}

	public static void setApplicationRunning(boolean running) {
		sApplicationRunning = running;
	}

	public static void setApplicationForeground(boolean foreground) {
		sApplicationForeground = foreground;
	}

	/**
	 * Asks the system whether this app's process is in the foreground.
	 */
	public static void detectApplicationForeground() {
		boolean foreground = false;
		ActivityManager am = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& sContext.getPackageName().equals(process.processName)) {
					foreground = true;
					break;
				}
			}
		}
		sApplicationForeground = foreground;
	}

	/**
	 * Ids of messages already shown from a push notification, so the SIP copy is not notified
	 * again.
	 */
	public static ArrayList<String> getLastRecievedMessageIDs() {
		synchronized (sLastReceivedMessageIDs) {
			return new ArrayList<String>(sLastReceivedMessageIDs);
		}
	}

	public static void addLastRecievedMessageID(String id) {
		synchronized (sLastReceivedMessageIDs) {
			sLastReceivedMessageIDs.add(id);
		}
	}

	public static void removeLastRecievedMessageID(String id) {
		synchronized (sLastReceivedMessageIDs) {
			sLastReceivedMessageIDs.remove(id);
		}
	}
}
