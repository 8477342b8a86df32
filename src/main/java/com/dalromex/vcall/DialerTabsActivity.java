/*
 * Builds the main screen: a tab host with five tabs at fixed indexes (contacts 0, messages 1, dial
 * pad 2, calls log 3, more 4), where the fifth opens a popup menu instead of switching content.
 * onCreate adds the tabs and picks the starting tab from the launch intent. It then either starts
 * a background version check against a web service or calls VippieApplication.register() directly,
 * and handles share, call-intercept and feedback requests unless the launch action marks a return
 * from the notification bar. The version check runs on its own thread and passes its verdict to
 * the UI thread through mHandler, which shows an obligatory or optional update dialog. The more
 * popup, its status field, avatar and state icon share the fields morePw, isMorePopupVisible,
 * mStateIconHandler and mAvatarListener, which are set when the popup is shown and cleared by its
 * dismiss listener.
 */
package com.dalromex.vcall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dalromex.vcall.callslog.CallsLogActivity;
import com.dalromex.vcall.contacts.ContactsActivity;
import com.dalromex.vcall.contacts.ContactsActivityPopup;
import com.dalromex.vcall.dialer.DialerActivity;
import com.dalromex.vcall.dialer.HelpActivity;
import com.dalromex.vcall.dialer.StateIconHandler;
import com.dalromex.vcall.features.avatar.AvatarManager;
import com.dalromex.vcall.features.avatar.IAvatarListener;
import com.dalromex.vcall.features.profile.MyProfileActivity;
import com.dalromex.vcall.features.profile.MyProfileManager;
import com.dalromex.vcall.features.recharge.RechargeActivity;
import com.dalromex.vcall.features.tellfriend.TellFriendActivity;
import com.dalromex.vcall.features.voicemail.MainVoicemailActivity;
import com.dalromex.vcall.http.FastPostHttp;
import com.dalromex.vcall.messages.MsgThreadsActivity;
import com.dalromex.vcall.push.PushNotificationActivity;
import com.dalromex.vcall.settings.SettingsActivity;
import com.dalromex.vcall.settings.SettingsEditor;
import com.dalromex.vcall.sip.SipCallsManager;
import com.dalromex.vcall.sip.SipCallsManagerStateHolder;
import com.dalromex.vcall.ui.CustomAlertDialog;
import com.dalromex.vcall.util.NativeActionInterceptHelper;
import com.dalromex.vcall.util.ShareActionHelper;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Main tab host with contacts, messages, dial pad and calls log tabs, plus a "more" tab that opens a popup menu.
 */
public class DialerTabsActivity extends VippieTabsActivity implements TabHost.OnTabChangeListener {

	public static final String WS_RESPONSE_INTERNAL_ERROR = "500";
	public static final String WS_RESPONSE_OK = "200";
	/**
	 * Message codes for mHandler; the hello thread sends one of them with the server's release
	 * note as msg.obj.
	 */
	private final static int MSG_HELLO_OBLIGATORY = 0;
	private final static int MSG_HELLO_OPTIONAL = 1;
	private final static String TAB_CONTACTS = "TAB_CONTACTS";
	private final static String TAB_MESSAGES = "TAB_MESSAGES";
	private final static String TAB_DIALPAD = "TAB_DIALPAD";
	private final static String TAB_MORE = "TAB_MORE";
	private final static String TAB_CALLSLOG = "TAB_CALLSLOG";

	private final static String WS_HELLO_LINK = "https://service.example/hello.ashx";
	private Context mContext;
	/**
	 * Non-null only between showMoreMenuPopup and the popup's dismiss listener, which resets it to
	 * null, so dismiss sites check it first.
	 */
	private PopupWindow morePw = null;
	private ImageView moreIcon = null;
	private StateIconHandler mStateIconHandler;
	/**
	 * Set true once the popup is shown and false in its dismiss listener; the click, back and
	 * tab-change handlers read it to decide whether to dismiss the popup instead of acting
	 * normally.
	 */
	private boolean isMorePopupVisible = false;
	public static TabHost mTabHost;
	/**
	 * Held in a field so the confirm listener built in setStatusConfirmListener can dismiss the
	 * status dialog that showInputAlert created.
	 */
	private CustomAlertDialog dialog;

	/**
	 * Must match the position at which the more tab is added in onCreate (fifth, after contacts,
	 * messages, dial pad and calls log); setTabsListeners and setMoreTabIconState index the
	 * widget's children with it.
	 */
	private final static int TAB_MORE_INDEX = 4;

	/**
	 * Created with the no-argument constructor while the activity is constructed, so it is bound
	 * to the main thread's looper; the hello-check thread uses it to get its dialogs shown on the
	 * UI thread, and the avatar listener posts to it for the same reason.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_HELLO_OBLIGATORY:
				String msgHelloMSG = (String) msg.obj;
				showObligatoryHelloAlert(msgHelloMSG);
				break;

			case MSG_HELLO_OPTIONAL:
				String msgHelloMSG1 = (String) msg.obj;
				showOptionalUpdateHelloAlert(msgHelloMSG1);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Created only when the popup finds no stored avatar bitmap; removed from the avatar manager
	 * on pause and on popup dismiss.
	 */
	private IAvatarListener mAvatarListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("TabsActivity.OnCreate");
		
		mContext = this;

		VippieApplication.init();

		setContentView(R.layout.dialer_tab_activity);

		/* Tab initialization */
		mTabHost = getTabHost();
		mTabHost.setFadingEdgeLength(0);
		mTabHost.setOnTabChangedListener(this);
		setupTabVisuals();
		// The tab strip spans the full width, with its height fixed by the tab_host_height
		// dimension.
		mTabHost.getTabWidget().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.tab_host_height)));
		mTabHost.getTabWidget().setGravity(Gravity.CENTER);

		Intent startIntent = getIntent();
		// contacts
		Intent intent = new Intent(this, ContactsActivity.class);
		Drawable d = getResources().getDrawable(R.drawable.tab_contacts_selector);
		TabHost.TabSpec spec = mTabHost.newTabSpec(TAB_CONTACTS).setIndicator("", d).setContent(intent);
		mTabHost.addTab(spec);

		// messages

		Intent intentMsg = new Intent(this, MsgThreadsActivity.class);
		// Runs before addTab, so whatever the helper puts into intentMsg is in place when the
		// tab's activity is created from that intent; the dial pad intent gets the same treatment
		// below.
		NativeActionInterceptHelper.extractDataFromStartIntent(startIntent, intentMsg);
		d = getResources().getDrawable(R.drawable.tab_msg_threads_selector);
		spec = mTabHost.newTabSpec(TAB_MESSAGES).setIndicator("", d).setContent(intentMsg);
		mTabHost.addTab(spec);

	
		// dial pad
		Intent dialerIntent = new Intent(this, DialerActivity.class);
		NativeActionInterceptHelper.extractDataFromStartIntent(startIntent, dialerIntent);
		d = getResources().getDrawable(R.drawable.tab_dialer_selector);
		spec = mTabHost.newTabSpec(TAB_DIALPAD).setIndicator("", d).setContent(dialerIntent);
		mTabHost.addTab(spec);

		Intent intentCallLog = new Intent(this, CallsLogActivity.class);

		d = getResources().getDrawable(R.drawable.tab_calls_log_selector);
		spec = mTabHost.newTabSpec(TAB_CALLSLOG).setIndicator("", d).setContent(intentCallLog);
		mTabHost.addTab(spec);

		// more
		d = getResources().getDrawable(R.drawable.tab_more_selector);
		// The more tab gets EmptyActivity as placeholder content; the click listener set in
		// setTabsListeners opens the popup instead of selecting this tab.
		spec = mTabHost.newTabSpec(TAB_MORE).setIndicator("", d).setContent(new Intent(this, EmptyActivity.class));
		mTabHost.addTab(spec);

		// Must run after all five tabs exist, because it fetches the widget child at
		// TAB_MORE_INDEX and replaces every tab's click listener.
		setTabsListeners();

		String action = startIntent.getAction();
		int selected_tab;

		// An SMS intercept action opens the messages tab (index 1); otherwise
		// getTabIndexFromNotificationBarState picks index 1 or the dial pad at 2.
		if (NativeActionInterceptHelper.isSmsInterceptAction(action)) {
			// intercepted SMS opens the messages tab
			selected_tab = 1;
		} else {
			selected_tab = getTabIndexFromNotificationBarState(startIntent);
		}

		mTabHost.setCurrentTab(selected_tab);

		/* other initializations */

		VippieApplication.setApplicationRunning(true);

		// A pending hello check leaves registration to the background thread in handleHelloCheck,
		// which registers unless an update is obligatory; if the check already ran, registration
		// happens here unless the SIP manager reports a start from a push notification.
		if (!VippieApplication.wasHelloChecked())
			handleHelloCheck();
		else {
			if (!VippieApplication.getSipManager().isStartedFromPushNotification()) {
				Log.d("DialerTAbsActivity.onCreate register is triggered");
				VippieApplication.register();
			}
		}

		// The action is compared with the same string that getTabIndexFromNotificationBarState
		// reads as an extra key; share, call intercept and feedback are handled only when the
		// action is absent or different.
		if (getIntent().getAction() == null || !getIntent().getAction().equals("CALLED_FROM_NOTIFICATION_BAR_STATE")) {
			// do not execute this part on resume from the notification panel
			handleSharePicker(getIntent());
			handleActivityStartIntent(getIntent());
			handleFeedbackRequest();
			Log.d("DialerTabsActivity: OnCreate end");
		}

	}

	/**
	 * Opens the share contact picker only when ShareActionHelper recognises the intent as a share
	 * action; called from both onCreate and onNewIntent.
	 */
	private void handleSharePicker(Intent startIntent) {
		if (ShareActionHelper.isActionShareForIntent(startIntent))
			showContactPickerForShare(startIntent);

	}

	/**
	 * Starts ContactsActivityPopup in PICK_PHONE_NUMBER_FOR_SHARE mode with type filter 1, and
	 * lets ShareActionHelper carry the shared data from the incoming intent into the picker's
	 * intent.
	 */
	private void showContactPickerForShare(Intent startIntent) {
		Intent intent = new Intent(this, ContactsActivityPopup.class);
		ContactsActivity.setMode(ContactsActivity.Mode.PICK_PHONE_NUMBER_FOR_SHARE, intent);
		ContactsActivity.setTypeFilter(intent, 1);
		ShareActionHelper.extractDataFromStartIntent(startIntent, intent);
		startActivity(intent);

	}

	/**
	 * Shows the feedback request once: it needs at least five launches and 48 hours since the
	 * first launch, and the shown flag is committed before the request starts, so later launches
	 * skip it.
	 */
	private void handleFeedbackRequest() {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		boolean feedbackMsgShown = editor.get("feedback_request_shown").getValueBoolean();
		if (!feedbackMsgShown) {
			// check launches
			int lCounter = editor.get("launch_counter").getValueInt();
			// The stored first-launch value must parse as a decimal long in the same milliseconds
			// as System.currentTimeMillis(); Long.parseLong throws otherwise.
			long firstLaunchDate = Long.parseLong(editor.get("key_first_launch_date").getValue());
			// 1000 * 60 * 60 * 48 = 172,800,000 ms (48 hours), which still fits in an int before
			// widening. Example: counter 6 at first launch + 50 h passes both tests; counter 6 at
			// + 30 h fails the time test.
			long launchAfterDay = 1000 * 60 * 60 * 48;
			Log.d(String.format("App launched: %s times, you need %d millis for feedback request", lCounter, firstLaunchDate + launchAfterDay - System.currentTimeMillis()));
			if (lCounter >= 5 && (System.currentTimeMillis() >= firstLaunchDate + launchAfterDay)) {
				editor.get("feedback_request_shown").setValue(true);
				editor.commit();
				showFeedbackRequest();
			}

		}

	}

	/**
	 * Starts PushNotificationActivity through the application context; FLAG_ACTIVITY_NEW_TASK is
	 * required because an activity started from a non-activity context must begin a new task.
	 */
	private void showFeedbackRequest() {
		
		Log.d("creating intent for feedback pusth notification");
		Intent intent = new Intent(VippieApplication.getContext(), PushNotificationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("ACTION_PUSH_NOTIFICATION_INTENT");
		intent.putExtra("push_notification_type", 5);
		VippieApplication.getContext().startActivity(intent);
	}

	/**
	 * Replaces the TabWidget's own click handling for every tab, so the more popup can be toggled
	 * and dismissed before another tab is selected.
	 */
	private void setTabsListeners() {
		final TabWidget tw = mTabHost.getTabWidget();
		// need to setup more tab click listener manually
		tw.getChildAt(TAB_MORE_INDEX).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// if popup is not already visible show it, otherwise dismiss
				if (!isMorePopupVisible) {
					setMoreTabIconState(true);
					// Highlights the more tab without selecting it, so getCurrentTab keeps the
					// previous tab, which resetTabsToCurrent restores on dismiss; the returned
					// view anchors the popup.
					View view = setTabBackgroundVisualyClicked(TAB_MORE_INDEX);
					showMoreMenuPopup(mContext, view);
				} else {
					// A second click dismisses it; the dismiss listener then resets
					// isMorePopupVisible and the tab visuals.
					if (morePw != null) {
						morePw.dismiss();
					}
				}
			}
		});
		// rest of the buttons we need to set focus manually
		for (int i = 0; i < tw.getChildCount(); i++) {
			if (i == TAB_MORE_INDEX)
				continue;
			final int tab = i;
			tw.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// if more popup is showing make sure we dismiss it
					if (isMorePopupVisible) {
						if (morePw != null)
							morePw.dismiss();
					}
					// Dismissing first lets the dismiss listener restore the tab visuals before
					// the new tab is selected.
					mTabHost.setCurrentTab(tab);

				}
			});
		}
	}

	@Override
	protected void onResume() {
		Log.d("TabsActivity.onResume");
		super.onResume();
		VippieApplication.setApplicationForeground(true);
		// Each resume checks for calls reported to CallingActivityRestoreHandler and brings back
		// the calling screen if any exist.
		restoreCallActivities();
		Log.d("TabsActivity.onResume end");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("TabsActivity.onNewIntent");
		super.onNewIntent(intent);
		// Unlike onCreate, a new intent is always checked whatever its action, and the call
		// intercept is handled before the share picker.
		handleActivityStartIntent(intent);
		handleSharePicker(intent);
		Log.d("TabsActivity.onNewIntent end");
	}

	/**
	 * A null intent is ignored; otherwise a NativeActionInterceptHelper bound to this activity
	 * handles any call intercept the intent carries.
	 */
	private void handleActivityStartIntent(Intent intent) {
		if (intent != null) {
			NativeActionInterceptHelper in = new NativeActionInterceptHelper(this);
			in.handleCallInterceptFromIntentIfProvided(intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// mStateIconHandler exists only after the popup has been shown once, hence the null check;
		// its listener is also unregistered on popup dismiss.
		if (mStateIconHandler != null)
			mStateIconHandler.unregisterSipListener();

		VippieApplication.getSipManager().getAvatarsManager().removeAvatarListener(mAvatarListener);

		VippieApplication.detectApplicationForeground();
	}

	@Override
	public void onTabChanged(String tabId) {

		Log.v("Tab changed to: " + tabId);

		if (mTabHost != null) {
			updateDrawables(tabId);
			mTabHost.setPressed(false);
		}
		if (isMorePopupVisible) {
			if (morePw != null)
				morePw.dismiss();
		}

	}

	private void setupTabVisuals() {
		// On API levels lacking the strip setters the NoSuchMethodError is swallowed, leaving the
		// default strips in place.
		try {
			// not supported prior to api level 4
			this.mTabHost.getTabWidget().setLeftStripDrawable(R.drawable.tab_strip);
			this.mTabHost.getTabWidget().setRightStripDrawable(R.drawable.tab_strip);
		} catch (NoSuchMethodError e) {
		}
	}

	/**
	 * The id argument is not read; every tab is first reset to the unselected background and label
	 * colour, then the tab from getCurrentTab is highlighted.
	 */
	private void updateDrawables(String id) {
		final TabWidget tw = getTabWidget();
		for (int i = 0; i < tw.getChildCount(); i++) {
			View selectView = tw.getChildAt(i);
			// set background
			selectView.setBackgroundResource(R.drawable.tab_bg);
			// set label text color
			updateLabelTextColor(false, selectView);

		}

		int currentIdx = mTabHost.getCurrentTab();
		View selectView = tw.getChildAt(currentIdx);
		// set background
		selectView.setBackgroundResource(R.drawable.tab_bg_selected);
		// set label text color
		updateLabelTextColor(true, selectView);

	}

	/**
	 * Swaps the icon inside the more tab's indicator (android.R.id.icon) between its selected and
	 * normal drawables, since opening the popup does not select that tab for its selector to
	 * react.
	 */
	private void setMoreTabIconState(boolean selected) {
		TabWidget tw = getTabWidget();
		// find icon view
		ImageView iv = (ImageView) tw.getChildAt(TAB_MORE_INDEX).findViewById(android.R.id.icon);
		if (selected) {
			// set selected icon state
			iv.setImageDrawable(getResources().getDrawable(R.drawable.tab_more_selected));
		} else
			iv.setImageDrawable(getResources().getDrawable(R.drawable.tab_more));

	}

	/**
	 * Same reset-then-highlight pass as updateDrawables, but for a given index rather than the
	 * current one, so the more tab can look pressed while another tab stays current.
	 */
	private View setTabBackgroundVisualyClicked(int tabIdx) {
		TabWidget tw = getTabWidget();
		for (int i = 0; i < tw.getChildCount(); i++) {
			View selectView = tw.getChildAt(i);
			selectView.setBackgroundResource(R.drawable.tab_bg);
			updateLabelTextColor(false, selectView);
		}
		View clickedView = tw.getChildAt(tabIdx);
		clickedView.setBackgroundResource(R.drawable.tab_bg_selected);
		updateLabelTextColor(true, clickedView);
		return clickedView;
	}

	/**
	 * Updates the color and horizontal scale of the tab label text.
	 */
	private void updateLabelTextColor(boolean selected, View selectView) {
		// Indicators without a TextView title are left alone; the 0.7 horizontal scale is applied
		// in both states.
		View widget = selectView.findViewById(android.R.id.title);
		if (widget != null && widget instanceof TextView) {
			TextView tvLabel = (TextView) widget;
			tvLabel.setTextColor(selected ? getResources().getColor(R.color.tab_label_color_selected) : getResources().getColor(R.color.tab_label_color_unselected));
			tvLabel.setTextScaleX((float) 0.7);
		}

	}

	private boolean notificationBarStateProvided(Intent intent) {
		return intent.hasExtra("CALLED_FROM_NOTIFICATION_BAR_STATE");
	}

	/**
	 * The extra defaults to 0 when absent, which falls through to the dial pad; only value 3 maps
	 * to the messages tab. Example: extra 3 gives 1, a missing extra gives 2.
	 */
	private int getTabIndexFromNotificationBarState(Intent intent) {
		// dial pad unless the notification bar asks for the messages tab
		int selected_tab = 2;

		int notificationBarState = intent.getIntExtra("CALLED_FROM_NOTIFICATION_BAR_STATE", 0);
		switch (notificationBarState) {
		case 3:
			selected_tab = 1;
			break;
		default:
			break;
		}

		return selected_tab;
	}

	/**
	 * Called when the main screen is destroyed.
	 */
	public void onDestroy() {
		Log.d("TabsActivity.onDestroy");
		VippieApplication.setApplicationForeground(false);
		super.onDestroy();
	}

	/** Dismisses the more popup if it is visible, otherwise handles back as usual. */
	public void onBackPressed() {
		Log.i("DialerTabsActivity: back pressed");
		if (morePw != null && isMorePopupVisible)
			morePw.dismiss();
		else
			super.onBackPressed();
	}

	/**
	 * Any exception from the calls-state refresh is logged and swallowed, so onResume still
	 * completes.
	 */
	private void restoreCallActivities() {
		try {
			CallingActivityRestoreHandler handler = new CallingActivityRestoreHandler();
			handler.refresh();
		} catch (Exception e) {
			Log.w("DialerTabsActivity restoreCallingActivity error: " + e);
		}
	}

	/**
	 * Reacts to the initial calls snapshot delivered after refresh(): a non-empty calls array
	 * starts the calling screen, and an empty one does nothing.
	 */
	private class CallingActivityRestoreHandler extends SipCallsManagerStateHolder {

		@Override
		protected void onInitialCallsUpdated(ISipCall[] calls, ISipCall activeCall) {
			super.onInitialCallsUpdated(calls, activeCall);
			if (calls.length > 0) {
				Log.d("DialerTabsActivity detected active calls: " + activeCall);
				startCallingActivity(calls, activeCall);
			}
		}
	}

	private void startCallingActivity(ISipCall[] calls, ISipCall activeCall) {
		// the given calls are not used, the default calling activity is started
		Intent intent = SipCallsManager.getDefaultCallingActivityStartIntent();
		startActivity(intent);
	}

	private void addTab(String label, int labelId, int resId, Intent intent) {
		TabHost.TabSpec spec = this.mTabHost.newTabSpec(label);
		spec.setIndicator(getString(labelId), getResources().getDrawable(resId));
		spec.setContent(intent);
		this.mTabHost.addTab(spec);
	}

	private void restoreCalling() {
		restoreCallActivities();
	}

	private void restoreIncomingCall() {
	}

	/**
	 * Runs the request off the UI thread. An obligatory update posts a dialog and does not
	 * register; an optional update posts a dialog and registers; a current version just registers.
	 * A null response or one of three characters or fewer registers without setting the hello
	 * flag, so the next onCreate checks again, while a parse error sets the flag and registers.
	 */
	private void handleHelloCheck() {
		Runnable runnable = new Runnable() {
			public void run() {

				String helloResponse = doHello();
				String myVer = VippieApplication.getAppVersion();
				Log.d("DialerTabsActivity: response from Hello: " + helloResponse + " version is: " + myVer);
				if (helloResponse != null) {
					if (helloResponse.length() > 3) {
						try {
							JSONObject json_data = new JSONObject(helloResponse);
							// Missing mv, cv or rn keys make getString throw, which lands in the
							// catch below; the release note comes from key rn.
							String mv = json_data.getString("mv");
							String cv = json_data.getString("cv");
							String rm = json_data.getString("rn");
							// Versions are split on literal dots; a non-numeric component makes
							// Integer.valueOf throw inside isMyVersionLower, which is handled by
							// the same catch.
							String myVerTab[] = myVer.split("\\.");
							String mvTab[] = mv.split("\\.");
							String cvTab[] = cv.split("\\.");
							VippieApplication.setHelloCheck(true);
							// The mandatory version is tested first, so a version below both
							// limits gets only the obligatory alert, and registers only when no
							// update is obligatory.
							if (isMyVersionLower(myVerTab, mvTab)) {
								mHandler.sendMessage(mHandler.obtainMessage(MSG_HELLO_OBLIGATORY, rm));
							} else {
								if (isMyVersionLower(myVerTab, cvTab)) {
									mHandler.sendMessage(mHandler.obtainMessage(MSG_HELLO_OPTIONAL, rm));
								}
								VippieApplication.register();
							}

						} catch (Exception e) {
							Log.e("DialerActivity problem parsing version response, conditionaly register", e);
							VippieApplication.setHelloCheck(true);
							VippieApplication.register();
						}
					} else {
						VippieApplication.register();
					}

				} else {
					Log.e("DialerTabsActivity: can't do hello check repsonse is " + helloResponse);
					VippieApplication.register();
				}
			}
		};

		new Thread(runnable).start();

	}

	/**
	 * Compares component by component up to the server version's length, treating missing local
	 * components as 0; the first larger local component stops with false and the first smaller one
	 * gives true. Examples: 2.5 against 2.5.1 compares 2=2, 5=5, then 0<1, so true; 3.0 against
	 * 2.9 stops at 3>2, false; 2.5.9 against 2.5 is false, since extra local components are never
	 * reached.
	 */
	private boolean isMyVersionLower(String myVerTab[], String niuTab[]) {
		boolean isLower = false;
		for (int i = 0; i < niuTab.length; i++) {
			int mine = i < myVerTab.length ? Integer.valueOf(myVerTab[i]).intValue() : 0;
			if (mine <= Integer.valueOf(niuTab[i]).intValue()) {
				if (mine < Integer.valueOf(niuTab[i]).intValue()) {
					isLower = true;
					break;
				}
			} else
				break;
		}

		return isLower;
	}

	/**
	 * Posts the os and dv form fields with FastPostHttp; any exception is logged and null is
	 * returned, which handleHelloCheck treats as a failed check and registers anyway.
	 */
	private String doHello() {

		String serialized = null;
		String version = VippieApplication.getAppVersion();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("os", "and"));
		nameValuePairs.add(new BasicNameValuePair("dv", version));
		FastPostHttp http = new FastPostHttp();

		try {
			serialized = http.request(nameValuePairs, WS_HELLO_LINK);
		} catch (Exception e) {
			Log.e("Error setting voicemail attachmend send email ", e);
		}
		return serialized;

	}

	/** Offers an optional update together with the server's release note. */
	private void showOptionalUpdateHelloAlert(String note) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.hello_title_optional);
		builder.setMessage(getString(R.string.hello_message_optional) + "\n" + note);
		builder.setPositiveButton(getText(R.string.hello_update), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				updateApp();
			}
		});

		builder.setNegativeButton(getText(R.string.hello_do_not_update), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/** Requires an update or exit, showing the server's release note; cannot be cancelled. */
	private void showObligatoryHelloAlert(String note) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.hello_title_obligatory);
		builder.setMessage(getString(R.string.hello_message_obligatory) + "\n" + note);
		builder.setPositiveButton(getText(R.string.hello_update), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				updateApp();
			}
		});

		builder.setNegativeButton(getText(R.string.hello_exit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				exit();
			}
		});
		AlertDialog alert = builder.create();
		// With cancelling and outside-touch dismissal off, only the two buttons close it;
		// registration was not started for this case.
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	private void updateApp() {
		// Hands the store URI to whichever app handles ACTION_VIEW; this activity stays open
		// behind it.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("market://details?id=com.jalvatra.vippie2"));
		startActivity(i);
	}

	/** Exits the application and finishes this activity. */
	protected void exit() {
		VippieApplication.exitApp();
		finish();
	}

	/**
	 * Builds a fresh popup and state-icon handler on every show; the fields set here are cleared
	 * by the dismiss listener.
	 */
	protected void showMoreMenuPopup(Context con, View v) {

		LayoutInflater inflater = (LayoutInflater) con.getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflate the view from a predefined XML layout
		View layout = inflater.inflate(R.layout.more_new, null);

		Rect r = new Rect();
		v.getGlobalVisibleRect(r);

		int posBottom = r.bottom;
		int posLeft = 0;

		// posLeft is 0, so the margin is just the avatar container height minus the shadow width,
		// and the popup leaves that much of the screen's left side uncovered.
		int margin = posLeft + getResources().getDimensionPixelSize(R.dimen.contacts_avatar_container_height) - getResources().getDimensionPixelSize(R.dimen.more_shadow_width);

		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

		// The popup fills the screen from the bottom of the clicked tab down and is right-aligned.
		// Example: a 480x800 screen, tab bottom at 120 and margin 64 - 8 = 56 give a 424 x 680
		// popup shown at the right edge with y offset 120.
		int popupHeight = screenHeight - posBottom;
		int popupWidth = screenWidth - margin;

		morePw = new PopupWindow(layout, popupWidth, popupHeight);

		// sip icons
		moreIcon = ((ImageView) layout.findViewById(R.id.contacts_info_status_icon));
		// The handler drives the popup's status icon; its listener is registered here and
		// unregistered in onDismiss and onPause.
		mStateIconHandler = new StateIconHandler(moreIcon);
		mStateIconHandler.registerSipListener();
		mStateIconHandler.updateRegistrationStatus();
		// main layout button listeners

		setMoreMenuPopupListeners(con, morePw, layout);
		setMoreMenuAvatar(layout);
		final EditText status = (EditText) layout.findViewById(R.id.contact_info_status);
		// Not focusable, so a tap runs the click listener and opens the status dialog instead of
		// an inline keyboard.
		status.setFocusable(false);
		final Settings settings = VippieApplication.getSettings();

		String stat = settings.getSipPresenceStatus();
		status.setText(stat);

		status.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d("DialerTabsActivity: more edit text clicked");
				showInputAlert(status, settings);
			}

		});
		// Not focusable and not outside-touchable: the back key still reaches the activity, whose
		// onBackPressed dismisses the popup, and taps outside go to the views below, including the
		// tab listeners that dismiss it.
		morePw.setTouchable(true);
		morePw.setAnimationStyle(R.style.more_menu_animation);
		morePw.setOutsideTouchable(false);

		morePw.setFocusable(false);
		morePw.setClippingEnabled(false);

		Log.d("Contacts: clicked at x,y: " + posBottom + " , " + posLeft);
		morePw.setOnDismissListener(new PopupWindow.OnDismissListener() {

			// Undoes what showMoreMenuPopup set up and restores the tab visuals to the current
			// tab, whatever closed the popup.
			public void onDismiss() {
				mStateIconHandler.unregisterSipListener();
				VippieApplication.getSipManager().getAvatarsManager().removeAvatarListener(mAvatarListener);
				morePw = null;
				moreIcon = null;
				isMorePopupVisible = false;
				resetTabsToCurrent();

			}
		});
		morePw.showAtLocation(v, Gravity.RIGHT | Gravity.TOP, 0, posBottom);
		isMorePopupVisible = true;

	}

	/**
	 * The dialog starts with the status field's current text; the OK button's listener applies the
	 * edit.
	 */
	private void showInputAlert(final EditText status, final Settings settings) {

		dialog = new CustomAlertDialog(this);
		dialog.setCustomTitle(getString(R.string.dialog_set_status_title));

		View dialogLayout = dialog.setView(R.layout.set_status_dialog);
		final EditText enterStatus = (EditText) dialogLayout.findViewById(R.id.enter_status_et);
		enterStatus.setText(status.getText());
		ImageButton okBtn = (ImageButton) dialogLayout.findViewById(R.id.set_status);

		okBtn.setOnClickListener(setStatusConfirmListener(enterStatus, status, settings));
		dialog.show();

	}

	/**
	 * On confirm, copies the dialog text into the popup's status field, publishes it if changed,
	 * dismisses the dialog when it is still showing, and refreshes the popup with update().
	 */
	private View.OnClickListener setStatusConfirmListener(final EditText enterStatus, final EditText status, final Settings settings) {

		return new View.OnClickListener() {

			public void onClick(View v) {

				status.setText(enterStatus.getText().toString());
				setStatusAndPublisIfNeeded(settings, status);
				if (isDialogAvaiable())
					dialog.dismiss();

				morePw.update();

			}

		};
	}

	private View.OnClickListener onDialogExitButton() {
		return new View.OnClickListener() {

			public void onClick(View v) {

				if (isDialogAvaiable())
					dialog.dismiss();

				morePw.update();

			}
		};
	}

	/**
	 * Dismisses only a dialog that exists and is showing while the activity is not finishing, so a
	 * dialog whose window is already gone is not touched.
	 */
	private boolean isDialogAvaiable() {
		return (dialog != null && dialog.isShowing() && !isFinishing());
	}

	/**
	 * Publishes and saves only when the text differs from the stored status, so confirming
	 * unchanged text sends nothing; the stored status must be non-null for equals.
	 */
	private void setStatusAndPublisIfNeeded(Settings settings, EditText status) {
		String old_status = settings.getSipPresenceStatus();
		String new_status = status.getText().toString();
		if (!old_status.equals(new_status)) {
			MyProfileActivity.publishNote(new_status);
			settings.setSipPresenceStatus(new_status);
		}
	}

	/**
	 * Shows the stored avatar at once; if there is none, it registers a listener for the
	 * own-profile download, requests it, and loads the bitmap again when
	 * onMyProfileAvatarDownloaded arrives.
	 */
	private void setMoreMenuAvatar(final View layout) {
		ImageView avatar = (ImageView) layout.findViewById(R.id.avatar_image);
		if (avatar != null) {
			Bitmap av = MyProfileManager.loadMyAvatarImageBitmap();
			if (av != null) {
				avatar.setImageBitmap(av);
			} else {
				mAvatarListener = new IAvatarListener() {

					@Override
					public void onNewAvatarThumbnailDownloaded(String sipId) {
					}

					@Override
					public void onMyProfileAvatarDownloaded() {
						// Posting to mHandler moves the view update to the main thread, whatever
						// thread delivers the callback; the view is looked up again and left
						// unchanged if the bitmap still cannot be loaded.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								ImageView avatar = (ImageView) layout.findViewById(R.id.avatar_image);
								if (avatar != null) {
									Bitmap av = MyProfileManager.loadMyAvatarImageBitmap();
									if (av != null) {
										avatar.setImageBitmap(av);
									}
								}

							}
						});

					}

					@Override
					public void onNewAvatarDownloaded(String sipId) {
					}
				};
				AvatarManager aMgr = VippieApplication.getSipManager().getAvatarsManager();
				aMgr.addAvatarListener(mAvatarListener);
				aMgr.getMyAvatar();
			}
		}
	}

	/**
	 * Each entry starts its screen and then closes the popup through finishMorePopup, which
	 * triggers the dismiss listener's cleanup.
	 */
	private void setMoreMenuPopupListeners(final Context con, final PopupWindow pw, View layout) {

		LinearLayout moreSettings = (LinearLayout) layout.findViewById(R.id.more_settings_click_receiver);
		LinearLayout moreTell = (LinearLayout) layout.findViewById(R.id.more_tell_friends_click_receiver);
		LinearLayout moreMyProfile = (LinearLayout) layout.findViewById(R.id.more_my_profile_click_receiver);
		LinearLayout moreVoicemail = (LinearLayout) layout.findViewById(R.id.more_voicemail_click_receiver);
		LinearLayout moreRecharge = (LinearLayout) layout.findViewById(R.id.more_top_up_click_receiver);
		RelativeLayout layout1;
		layout1 = (RelativeLayout) layout.findViewById(R.id.more_top_up);

		LinearLayout moreHelp = (LinearLayout) layout.findViewById(R.id.more_help_click_receiver);
		RelativeLayout moreSearchParent = (RelativeLayout) layout.findViewById(R.id.more_search);
		LinearLayout layout2 = (LinearLayout) layout.findViewById(R.id.more_search_click_receiver);
		LinearLayout layout3 = (LinearLayout) layout.findViewById(R.id.more_debug_click_receiver);
		RelativeLayout moreDebugParent = (RelativeLayout) layout.findViewById(R.id.more_debug);

		moreVoicemail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The application context only names the target class; startActivity is this
				// activity's own, so no new-task flag is needed.
				Context context = getApplicationContext();
				Intent intent = new Intent(context, MainVoicemailActivity.class);
				intent.putExtra("type", 0);
				startActivity(intent);
				finishMorePopup(pw);
			}
		});

		moreSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Context context = getApplicationContext();
				Intent intent1 = new Intent(context, SettingsActivity.class);
				startActivity(intent1);
				finishMorePopup(pw);

			}
		});

		moreRecharge.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Context context = getApplicationContext();
				Intent intent1 = new Intent(context, RechargeActivity.class);
				startActivity(intent1);
				finishMorePopup(pw);

			}
		});

		moreTell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Context context = getApplicationContext();
				Intent intent1 = new Intent(context, TellFriendActivity.class);
				startActivity(intent1);
				finishMorePopup(pw);

			}
		});

		moreMyProfile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Context context = getApplicationContext();
				Intent intent1 = new Intent(context, MyProfileActivity.class);
				startActivity(intent1);
				finishMorePopup(pw);

			}
		});

		moreHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Context context = getApplicationContext();
				Intent intent1 = new Intent(context, HelpActivity.class);
				startActivity(intent1);
				finishMorePopup(pw);

			}
		});

		// search and debug entries are hidden
		moreSearchParent.setVisibility(View.GONE);
		moreDebugParent.setVisibility(View.GONE);

	}

	/**
	 * Calls update before dismiss; dismiss runs the onDismiss listener, which nulls morePw and
	 * resets the tab visuals.
	 */
	private void finishMorePopup(PopupWindow pw) {

		pw.update();
		pw.dismiss();

	}

	/**
	 * Called from the popup's dismiss listener: it restores the normal more icon and highlights
	 * the still-current tab, undoing setTabBackgroundVisualyClicked.
	 */
	private void resetTabsToCurrent() {
		int tabNr = mTabHost.getCurrentTab();
		setMoreTabIconState(false);
		setTabBackgroundVisualyClicked(tabNr);

	}
}
