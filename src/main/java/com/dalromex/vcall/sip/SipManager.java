/*
 * Coordinates the app's SIP stack by owning one sub-manager per feature (calls, codecs, audio,
 * messages, links, Mwi, presence, servers, contact sync, avatars, attachments) and connecting them
 * to a separately started SipService. open() opens the sub-managers and starts the service. The
 * service's broadcast reaches the static SipServiceReceiver, which hands the action to
 * mServiceBindHandler to bind. onServiceConnected stores the binder in the static mService and
 * fires onOpen and onReady. register and unregister go through mService, and close tears down
 * components, registration, the receiver and the binding, then broadcasts a delayed deinit.
 */
package com.dalromex.vcall.sip;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.attachment.AttachmentManager;
import com.dalromex.vcall.features.avatar.AvatarManager;
import com.dalromex.vcall.rlmi.RlmiPresenceManager;
import com.dalromex.vcall.service.ISipService;
import com.dalromex.vcall.service.SipService;
import com.jalvatra.sip.AbstractSipManager;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.ISipCodecsManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.sip.ISipMwiManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.ISiplinkManager;
import com.jalvatra.sip.SipProfile;
import com.jalvatra.util.Log;

public class SipManager extends AbstractSipManager {

	/**
	 * Static bridge from the service's broadcasts to the manager instance: startSipService stores
	 * the bind handler here before starting the service, and a broadcast that arrives while no
	 * handler is set is only logged.
	 */
	public static class SipServiceReceiver extends BroadcastReceiver {
		public static Handler handler;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("SipManager service broadcast received: " + intent);
			if (handler != null) {
				// The intent action travels as the message object so the handler can tell an
				// initialisation broadcast from others if binding is refused.
				Message m = handler.obtainMessage(0, intent.getAction());
				handler.sendMessage(m);
			} else {
				Log.w("SipManager: no bind handler set");
			}
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that constructed this manager. Each message tries to bind. An IllegalStateException means
	 * mService is already set, so instead of binding again it replays the ready notifications for
	 * the received action.
	 */
	private Handler mServiceBindHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			super.handleMessage(m);
			try {
				bindToService();
			} catch (IllegalStateException e) {
				Log.w("SipManager bind interrupted: " + e);
				String action = (String) m.obj;
				notifyServiceReady(action);
			} catch (Exception e) {
				Log.e("SipManager bind error: " + e);
			}
		}
	};

	/**
	 * Relays registration-state broadcasts to the base class; it is registered in onOpen and
	 * unregistered in stopSipService. The intent must carry extras, since getExtras() is
	 * dereferenced directly.
	 */
	private BroadcastReceiver mRegStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int regstate = intent.getExtras().getInt("EXTRA_REGSTATE");
			String[] regstateInfo = intent.getExtras().getStringArray(
					"EXTRA_REGSTATE_INFO");
			onRegistrationResult(regstate, regstateInfo);
		}
	};

	/**
	 * A disconnect closes the whole manager, including unregister and stopSipService. On connect
	 * the binder is published before onOpen and onReady, so code run from them can already use
	 * getService().
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.w("ISipService: Disconnected");
			SipManager.this.close();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("ISipService: Connected");
			mService = ISipService.Stub.asInterface(service);
			SipManager.this.onOpen();
			SipManager.this.onReady();
		}
	};

	private static SipManager sInstance;
	protected final Context mContext;
	/**
	 * Static so SipMessagesManager and others can reach the binder through getService() without
	 * the instance; it is null until onServiceConnected and again after stopSipService.
	 */
	private static ISipService mService;
	private SipCallsManager mCallsManager;
	private SipCodecsManager mCodecsManager;
	private SipAudioManager mAudioManager;
	private SipMessagesManager mMessagesManager;
	private SiplinkManager mSiplinkManager;
	private SipMwiManager mMwiManager;
	private ISipPresenceManager mPresenceManager;
	private SipServersManager mSipServersManager;
	private SipContactsSynchronizationManager mSipContactsSynchronizationManager;
	private AvatarManager mAvatarManager;
	private AttachmentManager mAttachmentManager;
	/**
	 * Set by each successful open() call and read in register, where a push-triggered start skips
	 * the registering flag and is passed on to the service.
	 */
	private boolean mIsTriggeredFromPushNotification;

	/**
	 * Only builds the sub-managers and wires listeners; nothing is opened or started until open().
	 * The messages manager listens to presence, and presence, contact sync and avatars are
	 * registered as listeners with the base class.
	 */
	public SipManager(Context context) {
		Log.i("SipManager.create()");
		mContext = context;
		mCallsManager = new SipCallsManager(mContext);
		mCodecsManager = new SipCodecsManager(mContext);
		mAudioManager = new SipAudioManager(mContext);
		mMessagesManager = new SipMessagesManager();
		mSiplinkManager = new SiplinkManager();
		mMwiManager = new SipMwiManager(mContext);
		mPresenceManager = new RlmiPresenceManager(mContext);
		mPresenceManager.addPresenceListener(mMessagesManager);
		registerListener(mPresenceManager);
		mSipServersManager = new SipServersManager(mContext);
		mSipContactsSynchronizationManager = new SipContactsSynchronizationManager(
				mContext);
		registerListener(mSipContactsSynchronizationManager);
		mAvatarManager = new AvatarManager();
		registerListener(mAvatarManager);
		mAttachmentManager = new AttachmentManager(mContext);
	}

	/**
	 * Used when binding is refused because a binder already exists. onOpen, and with it the
	 * reg-state receiver, runs only for the SERVICE_INITED action, while onReady runs for every
	 * action.
	 */
	private void notifyServiceReady(String action) {
		if ("com.dalromex.vcall.SERVICE_INITED".equals(action)) {
			SipManager.this.onOpen();
		}
		this.onReady();
	}

	/**
	 * Lazily creates the single instance from the application context; the check and the creation
	 * run under the class lock, so concurrent callers get the same object.
	 */
	public static ISipManager getInstance() {
		synchronized (SipManager.class) {
			if (sInstance == null) {
				sInstance = new SipManager(VippieApplication.getContext());
			}
		}
		return sInstance;
	}

	public static ISipService getService() {
		return mService;
	}

	/**
	 * Does nothing without internet, leaving the previous push flag untouched. Otherwise the
	 * sub-managers are opened before the service is started, so they exist when the service's
	 * broadcast triggers binding, which happens asynchronously.
	 */
	@Override
	public synchronized void open(boolean isTriggeredFromPushNotification) {
		if (!VippieApplication.internetConnectionAvailable()) {
			Log.d("SipManager: opening skipped. Internet connection is not available.");
			return;
		}
		Log.d("SipManager opening...");
		mIsTriggeredFromPushNotification = isTriggeredFromPushNotification;
		initSipManagerComponents();
		startSipService();
	}

	private void initSipManagerComponents() {
		mCallsManager.open(this);
		mCodecsManager.open(this);
		mAudioManager.open(this);
		mMessagesManager.open(this);
		mSiplinkManager.open(this);
		mSipContactsSynchronizationManager.open();
		mPresenceManager.open(this);
		mAvatarManager.open();
	}

	/**
	 * Each close runs in its own try, so one failing component doesn't stop the rest. The Mwi
	 * manager is closed here as well, although it is opened by register rather than by open.
	 */
	private void destroySipManagerComponents() {
		try {
			mCallsManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mCodecsManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mAudioManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mMessagesManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mSiplinkManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mSipContactsSynchronizationManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mPresenceManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mAvatarManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mMwiManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
	}

	private void registerSipManagerReceivers() {
		try {
			VippieApplication.registerNotExportedReceiver(mContext, mRegStateReceiver, new IntentFilter(
					"com.dalromex.vcall.REGSTATE_CHANGED"));
			Log.d("SipManager registered regStateReceiver");
		} catch (Exception e) {
			Log.w("SipManager regStateReceiver registration error: " + e);
		}
	}

	/**
	 * Android throws IllegalArgumentException for a receiver that is not registered, e.g. when
	 * close() runs before onOpen; that case is logged at debug level only.
	 */
	private void unregisterSipManagerReceivers() {
		try {
			mContext.unregisterReceiver(mRegStateReceiver);

		} catch (IllegalArgumentException e) {
			Log.d("Reciver was not registered");
		} catch (Exception e) {
			Log.e(e);
		}
	}

	private void startSipService() {
		String className = SipService.class.getName();
		// The handler must be published before startService, since the service's broadcast can
		// arrive any time after.
		SipServiceReceiver.handler = mServiceBindHandler;
		try {
			Log.d("SipManager starting service...");
			mContext.startService(new Intent(className));
		} catch (Exception e) {
			Log.e(e);
		}
	}

	/**
	 * Shares the instance lock with register's check, unregister and open. The
	 * IllegalStateException is caught by mServiceBindHandler and turned into notifyServiceReady.
	 */
	private synchronized void bindToService() {
		Log.i("SipManager service initialized, binding to service...");
		if (mService != null) {
			throw new IllegalStateException("SipManager already bound");
		}
		mContext.bindService(new Intent(SipService.class.getName()),
				mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindFromService() {
		try {
			mContext.unbindService(mServiceConnection);

		} catch (IllegalArgumentException e) {
			Log.d("SipManager Unbinding is not possible");
		} catch (Exception e) {
			Log.e(e);
		}
	}

	/**
	 * Order: stop hearing reg-state changes, drop the binding, then ask the service by broadcast
	 * to deinitialise itself after 1000 ms. mService is cleared last, so a later open can bind
	 * again.
	 */
	private void stopSipService() {
		unregisterSipManagerReceivers();
		unbindFromService();
		int deinitDelay = 1000;
		Log.d(String.format("SipManager deinit service in %d ms", deinitDelay));
		Intent deinitIntent = SipService.createDeinitIntent(deinitDelay);
		mContext.sendBroadcast(deinitIntent);
		mService = null;
	}

	/**
	 * Reports state 0 first so observers see the drop even if later steps fail. Unregister errors
	 * are only logged, so the service is still stopped and onClose still fires.
	 */
	@Override
	public void close() {
		Log.d("SipManager closing");
		onRegistrationResult(0);
		destroySipManagerComponents();
		try {
			unregister();
		} catch (SipManagerException e) {
			Log.d("SipManager error while unregistering: " + e);
		}
		stopSipService();
		onClose();
		super.close();
	}

	/**
	 * The flag check runs under the lock, but the stack call runs outside it, so a slow service
	 * call doesn't hold the lock. Any failure, including mService still being null before binding,
	 * reports -1 and is rethrown wrapped. The Mwi manager opens only after the service accepted
	 * the registration.
	 */
	@Override
	public void register(SipProfile profile) throws SipManagerException {
		synchronized (this) {
			if (isRegistering()) {
				Log.w("SipManager - register call ignored, already registering");
				return;
			} else if (isRegistered()) {
				Log.w("SipManager - register call ignored, already registered");
				return;
			} else {
				// don't mark registration in progress when triggered from push notification
				if (!mIsTriggeredFromPushNotification) {
					setRegistering(true);
				}
			}
		}
		try {
			Log.d("SipManager calling sip stack registration...");
			super.register(profile);
			mService.register(profile.userName, profile.password,
					profile.proxy, profile.port, profile.authName,
					profile.displayName, profile.allowContactRewrite,
					mIsTriggeredFromPushNotification);
			Log.d("SipManager sip stack registered");
			mMwiManager.open(this);
		} catch (Exception e) {
			onRegistrationResult(-1);
			throw new SipManagerException(e);
		}
	}

	/**
	 * Does nothing unless registered. State 0 is reported on success and on failure, so callers
	 * see registration drop even when the exception is rethrown.
	 */
	@Override
	public synchronized void unregister() throws SipManagerException {
		if (isRegistered()) {
			Log.d("SipManager - unregistering...");
			try {
				if (mService != null) {
					mService.unregister();
				}
				super.unregister();
				Log.d("SipManager - unregistered");
				mMwiManager.close();
			} catch (Exception e) {
				onRegistrationResult(0);
				throw new SipManagerException(e);
			}
			onRegistrationResult(0);
		}
	}

	@Override
	public ISipCallsManager getCallManager() {
		return mCallsManager;
	};

	@Override
	public ISipCodecsManager getCodecsManager() {
		return mCodecsManager;
	};

	@Override
	public ISipAudioManager getAudioManager() {
		return mAudioManager;
	};

	@Override
	public ISipMessagesManager getMassagesManager() {
		return mMessagesManager;
	};

	@Override
	public ISiplinkManager getSiplinkManager() {
		return mSiplinkManager;
	};

	@Override
	public ISipMwiManager getMwiManager() {
		return mMwiManager;
	}

	@Override
	public ISipPresenceManager getPresenceManager() {
		return mPresenceManager;
	}

	@Override
	public SipServersManager getSipServersManager() {
		return mSipServersManager;
	}

	@Override
	public SipContactsSynchronizationManager getSipContactsSynchronizationManager() {
		return mSipContactsSynchronizationManager;
	}

	@Override
	public AvatarManager getAvatarsManager() {
		return mAvatarManager;
	}

	@Override
	public AttachmentManager getAttachmentManager() {
		return mAttachmentManager;
	}

	/**
	 * Registers the reg-state receiver before the base-class open handling runs.
	 */
	@Override
	protected void onOpen() {
		Log.d("SipManager onOpen");
		registerSipManagerReceivers();
		super.onOpen();
	}

	@Override
	public boolean isStartedFromPushNotification() {
		return mIsTriggeredFromPushNotification;
	}
}
