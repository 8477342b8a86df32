/*
 * Drives the in-call view from the calls lists the calling activity passes on. The first onShow
 * runs init, which finds the views once. After that, every calls update while visible, and every
 * mute or speaker toggle, runs update. update picks the shown call (the active one, else the
 * first) and refreshes the text, avatar, timer, buttons, answering controls, video and calls list
 * in that order. Hold, video, conference and transfer actions go to the calls manager and change
 * the view only when the next calls list arrives. Transfer and add call pick a number in the
 * contacts screen and finish in onActivityResult, which the activity must forward here.
 */
package com.dalromex.vcall.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewStub;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.contacts.ContactAvatarRetriever;
import com.dalromex.vcall.contacts.ContactsActivity;
import com.dalromex.vcall.dialer.widget.CallingMenu;
import com.dalromex.vcall.dialer.widget.CallsList;
import com.dalromex.vcall.dialer.widget.Dialpad;
import com.dalromex.vcall.dialer.widget.DialpadCalling;
import com.dalromex.vcall.dialer.widget.IncomingCallOperations;
import com.dalromex.vcall.dialer.widget.VideoContent;
import com.dalromex.vcall.features.checkrate.ICheckRateHandler;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ConferenceCall;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-call screen: who is on the line and for how long, the mic, speaker, hold, video and key
 * pad buttons, the in-call menu (add call, conference, transfer, message) and the remote video.
 * Started in screen lock, a ringing call is answered through the drag widget. The views are
 * looked up in the activity on first show (the active_call_stub is inflated then).
 */
public class ContentViewActiveCall extends ContentView implements CallingMenu.CallingMenuItemsListener {

	/**
	 * onActivityResult tells the two picks apart by these request codes, so they must differ from
	 * any other request codes the activity uses.
	 */
	private static final int REQUEST_CODE_TRANSFER = 1;
	private static final int REQUEST_CODE_ADD_CALL = 2;

	private final Activity mActivity;
	private final ISipCallsManager mCallsManager;
	private final ISipAudioManager mAudioManager;
	private final ContactAvatarRetriever mAvatarRetriever;
	/**
	 * Given to the avatar loader; onDestroy clears everything still queued on it.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Set by the activity. When a call is ringing, it chooses the drag widget over the accept
	 * buttons.
	 */
	private boolean mStartedInScreenLock;
	/**
	 * Whether the last update showed the drag widget, so the buttons are restored once, when the
	 * widget goes away.
	 */
	private boolean mLockWidgetShown;
	/**
	 * Makes init run only once. onHide and onDestroy skip all view work while it is false.
	 */
	private boolean mInited;
	/**
	 * Display name whose avatar was last requested. It is null after a conference, so the next
	 * single call loads its avatar again.
	 */
	private String mAvatarUri;

	private View mRoot;
	private TextView mUri;
	private Chronometer mTime;
	private ImageView mAvatar;
	private ImageButton mToggleMic;
	private ImageButton mToggleSpeaker;
	private ImageButton mToggleHold;
	private ImageButton mEnableVideo;
	private ImageButton mSwitchCamera;
	private ImageButton mDialpadButton;
	private ImageButton mMore;
	private ImageButton mEnd;
	private ImageButton mAccept;
	private ImageButton mAcceptVideo;
	private View mOperations;
	private VideoContent mVideoContent;
	private DialpadCalling mDialpad;
	private CallingMenu mCallingMenu;
	private CallsList mCallsList;
	private IncomingCallOperations mScreenLockOperations;

	public ContentViewActiveCall(Activity activity, ISipCallsManager callsManager, ISipAudioManager audioManager,
			ContactAvatarRetriever retriever) {
		mActivity = activity;
		mCallsManager = callsManager;
		mAudioManager = audioManager;
		mAvatarRetriever = retriever;
	}

	public void setStartedInScreenLock(boolean startedInScreenLock) {
		mStartedInScreenLock = startedInScreenLock;
	}

	@Override
	public void onShow() {
		// Repeated shows are ignored. init must come before update because update uses the views
		// found there.
		if (!isVisible()) {
			Log.d("ContentViewActiveCall onShow");
			super.onShow();
			init();
			mRoot.setVisibility(View.VISIBLE);
			update();
		}
	}

	@Override
	public void onHide() {
		if (isVisible()) {
			Log.d("ContentViewActiveCall onHide");
			super.onHide();
			// A hide that comes before any show has no views to touch.
			if (mInited) {
				setVideoVisible(false);
				// The timer stops while hidden; update restarts it on the next show if the call is
				// confirmed.
				mTime.stop();
				mRoot.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCallsUpdated(ISipCall[] calls, ISipCall active) {
		super.onCallsUpdated(calls, active);
		// Hidden views are brought up to date by onShow.
		if (isVisible()) {
			update();
		}
	}

	private void init() {
		if (mInited) {
			return;
		}
		mInited = true;
		View stub = mActivity.findViewById(R.id.active_call_stub);
		// The first time, the stub is replaced by its inflated layout. When the id no longer names
		// a ViewStub, the found view is used as the root as it is.
		mRoot = (stub instanceof ViewStub) ? ((ViewStub) stub).inflate() : stub;

		mUri = (TextView) mRoot.findViewById(R.id.active_call_uri);
		mTime = (Chronometer) mRoot.findViewById(R.id.active_call_time);
		mAvatar = (ImageView) mRoot.findViewById(R.id.active_call_avatar);
		mOperations = mRoot.findViewById(R.id.active_call_operations);
		mToggleMic = (ImageButton) mRoot.findViewById(R.id.active_call_toggle_mic);
		mToggleSpeaker = (ImageButton) mRoot.findViewById(R.id.active_call_toggle_speaker);
		mToggleHold = (ImageButton) mRoot.findViewById(R.id.active_call_toggle_hold);
		mEnableVideo = (ImageButton) mRoot.findViewById(R.id.active_call_enable_video);
		mSwitchCamera = (ImageButton) mRoot.findViewById(R.id.active_call_switch_camera);
		mDialpadButton = (ImageButton) mRoot.findViewById(R.id.active_call_dialpad);
		mMore = (ImageButton) mRoot.findViewById(R.id.active_call_more);
		mEnd = (ImageButton) mRoot.findViewById(R.id.active_call_end);
		mAccept = (ImageButton) mRoot.findViewById(R.id.active_call_accept);
		mAcceptVideo = (ImageButton) mRoot.findViewById(R.id.active_call_accept_video);
		mVideoContent = (VideoContent) mRoot.findViewById(R.id.active_call_video_content);
		mDialpad = (DialpadCalling) mRoot.findViewById(R.id.calling_dialpad);
		mCallingMenu = (CallingMenu) mRoot.findViewById(R.id.calling_menu_widget);
		mCallsList = (CallsList) mRoot.findViewById(R.id.calling_callslist);
		// Looked up in the activity rather than in mRoot, and it may be missing, so every use
		// checks it for null.
		mScreenLockOperations = (IncomingCallOperations) mActivity
				.findViewById(R.id.active_call_screenlock_incoming_call_operations);

		mToggleMic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onMuteToggle();
			}
		});
		mToggleSpeaker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSpeakerToggle();
			}
		});
		mToggleHold.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onHoldToggle();
			}
		});
		mEnableVideo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onVideoToggle();
			}
		});
		mSwitchCamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mVideoContent.switchCamera();
			}
		});
		mDialpadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onKeyPadShow();
			}
		});
		mMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles the menu; setMenuVisible refuses to open it unless the shown call is
				// confirmed.
				setMenuVisible(mCallingMenu.getVisibility() != View.VISIBLE);
			}
		});
		mEnd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endCall(getShownCall());
			}
		});
		mAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Accepts the first incoming call; does nothing when no call is ringing.
				acceptCall(getRingingCall(), false);
			}
		});
		mAcceptVideo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				acceptCall(getRingingCall(), true);
			}
		});
		// A tap on the remote video shows or hides the buttons.
		mVideoContent.setListener(new View.OnClickListener() {
			public void onClick(View v) {
				mOperations.setVisibility(mOperations.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		mDialpad.setUpCallingDialpad();
		mDialpad.setOnlyDigits(true);
		mDialpad.setListener(new DtmfDialpadListener());
		// The key pad and menu start hidden and open only through their buttons.
		mDialpad.setVisibility(View.GONE);

		mCallingMenu.setListener(this);
		mCallingMenu.setVisibility(View.GONE);
		mCallsList.setListener(new CallsList.OnCallClickListener() {
			@Override
			public void onCallClick(ISipCall call, int position, int count) {
				try {
					// Only asks the manager to switch; this view follows when the next calls list
					// names the new active call.
					mCallsManager.setActiveCall(call);
				} catch (Exception e) {
					Log.w("ContentViewActiveCall error setting active call: " + e);
				}
			}

			/** Selection is read from the list when the conference button is used. */
			@Override
			public void onCheckedCallChecked(ISipCall call, boolean selected) {
				Log.v("ContentViewActiveCall call selected " + selected + ": " + call);
			}
		});

		if (mScreenLockOperations != null) {
			mScreenLockOperations.setCallOperationSelectListener(new IncomingCallOperations.ICallOperationSelectListener() {
				@Override
				public void onCallOperationSelectListener(View callOperation) {
					// The ringing call is read at the moment of selection. With none ringing,
					// answer and reject do nothing.
					ISipCall ringing = getRingingCall();
					int id = callOperation.getId();
					if (id == R.id.call_operation_answer_audio) {
						acceptCall(ringing, false);
					} else if (id == R.id.call_operation_answer_video) {
						acceptCall(ringing, true);
					} else if (id == R.id.call_operation_reject) {
						endCall(ringing);
					}
				}
			});
		}
	}

	/** The active call, or the first call when the manager names none. */
	private ISipCall getShownCall() {
		ISipCall active = getActiveCall();
		// For example, two calls with no active call reported give the first; an empty list gives
		// null.
		if (active == null && getCalls().length > 0) {
			active = getCalls()[0];
		}
		return active;
	}

	/** The first call still ringing in, or null. */
	private ISipCall getRingingCall() {
		for (ISipCall call : getCalls()) {
			// Only INCOMING calls count; calls in RINGING state are not returned.
			if (call.getState() == ISipCall.State.INCOMING) {
				return call;
			}
		}
		return null;
	}

	private void update() {
		ISipCall call = getShownCall();
		// With no calls nothing is refreshed, so the last shown state stays on screen.
		if (call == null) {
			return;
		}
		updateCallInfo(call);
		updateButtons(call);
		// The ringing call may differ from the shown call, for example a second call coming in
		// while another is active.
		updateRinging(getRingingCall());
		// Video shows only for a confirmed call with active video, so it stays hidden while
		// dialing and after the call ends.
		setVideoVisible(call.isConfirmed() && call.isVideoActive());
		updateCallsList(call);
		// An open menu is refreshed with the new list; a closed one is refreshed when
		// setMenuVisible next opens it.
		if (mCallingMenu.getVisibility() == View.VISIBLE) {
			mCallingMenu.update(mCallsList, call);
		}
	}

	private void updateCallInfo(ISipCall call) {
		String displayName = call.getUri().getDisplayName();
		mUri.setText(VippieApplication.getDisplayName(displayName));

		if (call.isConferenceCall()) {
			mAvatarUri = null;
			mAvatar.setImageResource(R.drawable.calling_conference_image);
		} else if (displayName != null && !displayName.equals(mAvatarUri)) {
			mAvatarUri = displayName;
			mAvatar.setImageResource(R.drawable.calling_unknown_image);
			try {
				mAvatarRetriever.loadAvatar(displayName, new ActiveCallUriValidator(displayName), mAvatar, mActivity,
						mHandler);
			} catch (Exception e) {
				Log.w("ContentViewActiveCall error loading avatar: " + e);
			}
		}

		if (call.isConfirmed()) {
			// The confirm time is wall-clock time; the chronometer counts from elapsed realtime.
			long offset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
			mTime.setBase(call.getConfirmTime() - offset);
			mTime.start();
		} else {
			mTime.stop();
			// A stopped chronometer shows the state text in place of a time.
			mTime.setText(getStateText(call));
		}
	}

	private int getStateText(ISipCall call) {
		switch (call.getState()) {
		case ISipCall.State.INCOMING:
			return R.string.call_state_incoming;
		case ISipCall.State.RINGING:
			return R.string.call_state_ringing;
		case ISipCall.State.ENDED:
			// A positive last error shows as failed; zero or below shows as a normal disconnect.
			return call.getLastError() > 0 ? R.string.call_state_failed : R.string.call_state_disconnected;
		default:
			// Any state not listed above shows as dialing.
			return R.string.call_state_dialing;
		}
	}

	/** Each icon shows the action a tap performs, as the calls list does. */
	private void updateButtons(ISipCall call) {
		boolean confirmed = call.isConfirmed();
		mToggleMic.setImageResource(mAudioManager.isMicrophoneMuted() ? R.drawable.button_calling_toggle_mic
				: R.drawable.button_calling_toggle_mic_off);
		mToggleSpeaker.setImageResource(mAudioManager.isSpeakerEnable() ? R.drawable.button_calling_toggle_speaker_off
				: R.drawable.button_calling_toggle_speaker);
		mToggleHold.setImageResource(call.isLocalHeld() ? R.drawable.button_calling_toggle_hold_off
				: R.drawable.button_calling_toggle_hold);
		mEnableVideo.setImageResource(call.isVideoActive() ? R.drawable.button_calling_stop_video
				: R.drawable.button_calling_start_video);
		// Hold, video, key pad and menu need a confirmed call, while mic, speaker and end stay
		// usable during dialing or ringing.
		mToggleHold.setEnabled(confirmed);
		mEnableVideo.setEnabled(confirmed);
		mDialpadButton.setEnabled(confirmed);
		mMore.setEnabled(confirmed);
		// Losing confirmation also closes an open menu and key pad, so they never stay open for an
		// unconfirmed call.
		if (!confirmed) {
			setMenuVisible(false);
			setDialpadVisible(false);
		}
	}

	/**
	 * A ringing call is answered with the accept buttons, or, in screen lock, with the drag widget
	 * (which then replaces the buttons).
	 */
	private void updateRinging(ISipCall ringing) {
		// For example, started locked with an incoming call and the widget present: the widget
		// shows, and the accept and end buttons hide. When unlocked or without the widget, the
		// accept buttons show instead.
		boolean useLockWidget = ringing != null && mStartedInScreenLock && mScreenLockOperations != null;
		boolean useButtons = ringing != null && !useLockWidget;
		mAccept.setVisibility(useButtons ? View.VISIBLE : View.GONE);
		// The video accept button needs a ringing call that requested video.
		mAcceptVideo.setVisibility(useButtons && ringing.isVideoRequested() ? View.VISIBLE : View.GONE);
		// The buttons are put back only when the widget goes; a tap on the video may hide them
		// otherwise.
		if (useLockWidget) {
			mOperations.setVisibility(View.GONE);
		} else if (mLockWidgetShown) {
			mOperations.setVisibility(View.VISIBLE);
		}
		// Updated after the restore check above, which compares against the previous update's
		// value.
		mLockWidgetShown = useLockWidget;
		mEnd.setVisibility(useLockWidget ? View.GONE : View.VISIBLE);
		if (mScreenLockOperations != null) {
			if (useLockWidget) {
				// The widget is configured only when it becomes visible, so later updates do not
				// reconfigure it while it is shown.
				if (mScreenLockOperations.getVisibility() != View.VISIBLE) {
					mScreenLockOperations.setOperationVisible(R.id.call_operation_answer_video,
							ringing.isVideoRequested());
					mScreenLockOperations.setVisibility(View.VISIBLE);
					mScreenLockOperations.setCallOperationsVisible();
					mScreenLockOperations.setAnsweringArrowsVisible(ringing.isVideoRequested());
				}
			} else {
				mScreenLockOperations.setVisibility(View.GONE);
			}
		}
	}

	private void setVideoVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		// Visibility is written only when it changes.
		if (mVideoContent.getVisibility() != visibility) {
			mVideoContent.setVisibility(visibility);
		}
		if (visible) {
			// Rebound on each visible update, so the video follows a change of the shown call.
			mVideoContent.setCall(getShownCall());
		}
		// The camera switch shows only with video and when the video view reports that switching
		// is available.
		mSwitchCamera.setVisibility(visible && mVideoContent.isCameraSwitchAvailable() ? View.VISIBLE : View.GONE);
	}

	/** Keeps the menu's list in step with the calls, keeping the selection of calls still there. */
	private void updateCallsList(ISipCall active) {
		// Compares lists with contains instead of rebuilding, so calls still in the list keep
		// their checked state. Removed calls go first, then new ones are added.
		List<ISipCall> listed = mCallsList.getCalls();
		List<ISipCall> current = new ArrayList<ISipCall>();
		for (ISipCall call : getCalls()) {
			current.add(call);
		}
		for (ISipCall call : listed) {
			if (!current.contains(call)) {
				mCallsList.removeCall(call);
			}
		}
		for (ISipCall call : current) {
			if (!listed.contains(call)) {
				mCallsList.addCall(call);
			}
		}
		// Marks the call passed in, which update takes from getShownCall and not directly from the
		// manager.
		mCallsList.setActiveCall(active);
		mCallsList.update();
	}

	private void setMenuVisible(boolean visible) {
		if (visible) {
			ISipCall call = getShownCall();
			// The menu cannot open without a confirmed shown call, but closing it is never
			// refused.
			if (call == null || !call.isConfirmed()) {
				return;
			}
			mCallingMenu.update(mCallsList, call);
			mCallingMenu.setVisibility(View.VISIBLE);
		} else {
			mCallingMenu.setVisibility(View.GONE);
		}
	}

	/** Settings are reread on each show so changes made meanwhile apply. */
	private void setDialpadVisible(boolean visible) {
		if (visible) {
			Settings settings = VippieApplication.getSettings();
			mDialpad.setVibration(settings.isButtonsVibrationEnabled());
			mDialpad.setSounds(settings.isDialpadButtonsToneEnabled());
			mDialpad.setVisibility(View.VISIBLE);
		} else if (mDialpad.getVisibility() == View.VISIBLE) {
			mDialpad.setVibration(false);
			mDialpad.setSounds(false);
			mDialpad.clearNumber();
			mDialpad.setVisibility(View.GONE);
		}
	}

	private void acceptCall(ISipCall call, boolean video) {
		if (call != null) {
			try {
				// Exceptions from the manager are logged and dropped, and the view keeps its
				// current state.
				mCallsManager.acceptCall(call, video);
			} catch (Exception e) {
				Log.w("ContentViewActiveCall error accepting call: " + e);
			}
		}
	}

	private void endCall(ISipCall call) {
		if (call != null) {
			try {
				mCallsManager.endCall(call);
			} catch (Exception e) {
				Log.w("ContentViewActiveCall error ending call: " + e);
			}
		}
	}

	@Override
	public void onMuteToggle() {
		mAudioManager.setMicrophoneMute(!mAudioManager.isMicrophoneMuted());
		// Audio state is not part of the calls list, so the icons are refreshed directly here.
		update();
	}

	@Override
	public void onHoldToggle() {
		ISipCall call = getShownCall();
		if (call != null) {
			try {
				// Flips the local hold of the shown call. The icon changes only when the next
				// calls list arrives, since no update runs here.
				mCallsManager.setCallHold(call, !call.isLocalHeld());
			} catch (Exception e) {
				Log.w("ContentViewActiveCall error toggling hold: " + e);
			}
		}
	}

	@Override
	public void onSpeakerToggle() {
		mAudioManager.setSpeakerEnable(!mAudioManager.isSpeakerEnable());
		update();
	}

	@Override
	public void onAddCall() {
		setMenuVisible(false);
		pickNumber(ContactsActivity.Mode.PICK_PHONE_NUMBER_FOR_ADD, REQUEST_CODE_ADD_CALL);
	}

	@Override
	public void onKeyPadShow() {
		setMenuVisible(false);
		setDialpadVisible(mDialpad.getVisibility() != View.VISIBLE);
	}

	@Override
	public void onVideoToggle() {
		ISipCall call = getShownCall();
		if (call != null) {
			try {
				mCallsManager.toggleVideoStream(call);
			} catch (Exception e) {
				Log.w("ContentViewActiveCall error toggling video: " + e);
			}
		}
	}

	/**
	 * Splits a conference; otherwise merges the calls selected in the list when two or more are
	 * confirmed, else all calls.
	 */
	@Override
	public void onConferenceToggle() {
		ISipCall call = getShownCall();
		try {
			if (call instanceof ConferenceCall) {
				mCallsManager.endConference((ConferenceCall) call);
			} else if (mCallsList.getSelectedConfirmedCallsCount() >= 2) {
				mCallsManager.makeConference(mCallsList.getSelectedConfirmedCalls());
			} else {
				mCallsManager.makeConference();
			}
		} catch (Exception e) {
			Log.w("ContentViewActiveCall error toggling conference: " + e);
		}
		// The menu closes whether or not the request threw.
		setMenuVisible(false);
	}

	@Override
	public void onBlindTransferCall() {
		setMenuVisible(false);
		pickNumber(ContactsActivity.Mode.PICK_PHONE_NUMBER_FOR_TRANSFER, REQUEST_CODE_TRANSFER);
	}

	/** The calls manager offers no recording, and the menu never shows this item. */
	@Override
	public void onRecordToggle() {
		Log.w("ContentViewActiveCall call recording is not supported");
	}

	@Override
	public void onSendMessage() {
		ISipCall call = getShownCall();
		if (call != null) {
			setMenuVisible(false);
			VippieApplication.handleNumber(mActivity, call.getUri(), 2);
		}
	}

	/** Transfers the active call to the first other confirmed call. */
	@Override
	public void onAttendedTransferCall() {
		ISipCall active = getShownCall();
		for (ISipCall call : getCalls()) {
			// With no other confirmed call, nothing is transferred; the break ensures only the
			// first match is used.
			if (call != active && call.isConfirmed()) {
				try {
					mCallsManager.transferCall(active, call);
				} catch (Exception e) {
					Log.w("ContentViewActiveCall error transferring call: " + e);
				}
				break;
			}
		}
		setMenuVisible(false);
	}

	private void pickNumber(ContactsActivity.Mode mode, int requestCode) {
		Intent intent = new Intent(mActivity, ContactsActivity.class);
		ContactsActivity.setMode(mode, intent);
		mActivity.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled pick, or one returning no data, ends here for both request codes.
		if (resultCode != Activity.RESULT_OK || intent == null) {
			return;
		}
		SipUri target = getPickedUri(intent);
		if (target == null) {
			Log.w("ContentViewActiveCall no number returned");
			return;
		}
		try {
			switch (requestCode) {
			case REQUEST_CODE_TRANSFER:
				ISipCall call = getShownCall();
				// The shown call is read when the result arrives and may differ from the call
				// shown when the pick started.
				if (call != null) {
					mCallsManager.transferCall(call, target);
				}
				break;
			case REQUEST_CODE_ADD_CALL:
				mCallsManager.makeCall(target, false);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Log.w("ContentViewActiveCall error using picked number: " + e);
		}
	}

	/** A picked phone number without host gets the app's destination host. */
	private SipUri getPickedUri(Intent intent) {
		Parcelable picked = intent.getParcelableExtra(ContactsActivity.KEY_URI);
		// Accepts only the app's Uri type. A SipUri is used directly; any other Uri is parsed
		// again from its string, which may yield null.
		if (!(picked instanceof Uri)) {
			return null;
		}
		SipUri uri = (picked instanceof SipUri) ? (SipUri) picked : SipUri.parse(((Uri) picked).getUriString());
		if (uri != null && uri.hasEmptyHost()) {
			// For example, a picked number with no host gets the app's call form and its
			// destination host.
			uri = VippieApplication.getProperDestinationHost(VippieApplication.changeToVippieCall(uri));
		}
		return uri;
	}

	@Override
	public void onDestroy() {
		// Views exist only after init; before the first show, only the handler is cleared.
		if (mInited) {
			mTime.stop();
			setVideoVisible(false);
			setDialpadVisible(false);
			// Listeners are detached so widget events after destroy no longer reach this view.
			mCallingMenu.setListener(null);
			mCallsList.setListener(null);
			mDialpad.setListener(null);
			if (mScreenLockOperations != null) {
				mScreenLockOperations.setCallOperationSelectListener(null);
			}
		}
		// Clears everything still queued on the handler that was given to the avatar loader.
		mHandler.removeCallbacksAndMessages(null);
	}

	/** Sends each digit typed on the in-call key pad as DTMF to the active call. */
	private class DtmfDialpadListener implements Dialpad.DialpadListener {
		@Override
		public void onNumberChanged(String number, int action) {
			ISipCall call = getShownCall();
			// Sends only the last character after an insert, so "12" becoming "123" sends "3".
			// Deletions send nothing.
			if (action == ACTION_INSERT && number.length() > 0 && call != null) {
				try {
					mCallsManager.sendDTMF(call, number.substring(number.length() - 1));
				} catch (Exception e) {
					Log.w("ContentViewActiveCall error sending DTMF: " + e);
				}
			}
		}

		@Override
		public void onHideDialpad() {
			// Goes through setDialpadVisible, so the sound and vibration reset and the digit
			// clearing apply here too.
			setDialpadVisible(false);
		}

		/** The key pad is in digits mode, so the voicemail long press never fires. */
		@Override
		public void onVoiceMail() {
		}

		/** Key presses are handled through onNumberChanged. */
		@Override
		public void onKeyPressed(int buttonId) {
		}

		/** Rates are not shown during a call. */
		@Override
		public void onRateResult(ICheckRateHandler.RateInfo rateInfo) {
		}

		@Override
		public void isVippieNumber(boolean b) {
		}
	}

	/** An avatar load applies only while the shown call still has the same display name. */
	private class ActiveCallUriValidator implements ContactAvatarRetriever.IUriValidator {
		/**
		 * The display name at the time the load was requested.
		 */
		private final String mUriToCheck;

		public ActiveCallUriValidator(String uri) {
			mUriToCheck = uri;
		}

		@Override
		public boolean isUriValid(String uri) {
			ISipCall call = getShownCall();
			// Returns false once the shown call has a different display name or no call remains.
			return call != null && mUriToCheck.equals(call.getUri().getDisplayName());
		}
	}
}
