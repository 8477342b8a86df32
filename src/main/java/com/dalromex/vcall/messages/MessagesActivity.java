/*
 * A chat-thread screen for one address: it shows the messages exchanged with that address, sends
 * text, emoticons, media and locations, and shows the peer's presence and typing state.
 * onNewIntent, or the contact input panel when a new message has no recipient yet, sets the
 * address, login and message type. EntriesSetHandler routes that address to a SIP or XMPP fetch on
 * a worker thread, and mHandler applies the result to the list adapter on the main thread. Sends
 * pass through MessageSendHandler or MessageResendHandler, which store an outgoing record and then
 * send a SIP message (plain text or CPIM) or hand off to the XMPP sender. Attachments are picked
 * through activity-for-result requests, uploaded by AsyncTasks, and then announced in a SIP
 * message that carries the returned id. Refreshes are coalesced by the blocked/scheduled flags,
 * and list notifications are held back while the user touch-scrolls.
 */
package com.dalromex.vcall.messages;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.vcall.DialerTabsActivity;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.VippieListActivity;
import com.dalromex.vcall.contacts.AndroidContact;
import com.dalromex.vcall.contacts.ContactInfoActivity;
import com.dalromex.vcall.contacts.ContactInputPanel;
import com.dalromex.vcall.contacts.add.PhoneBookAdd;
import com.dalromex.vcall.contacts.add.PhoneBookAddHandlerFactory;
import com.dalromex.vcall.dialer.widget.buttons.DialpadButton;
import com.dalromex.vcall.features.attachment.AttachmentManager;
import com.dalromex.vcall.features.attachment.AudioRecordActivity;
import com.dalromex.vcall.features.attachment.IOnProgressChangeListener;
import com.dalromex.vcall.features.crop.CropImageActivity;
import com.dalromex.vcall.features.geolocation.GeolocationManager;
import com.dalromex.vcall.features.geolocation.IGeolocationListener;
import com.dalromex.vcall.features.geolocation.MapActivity;
import com.dalromex.vcall.features.geolocation.VippieMark;
import com.dalromex.vcall.messages.widget.EmotIconsPicker;
import com.dalromex.vcall.messages.widget.HorizontalEmotIconsPicker;
import com.dalromex.vcall.messages.widget.MessagesListAdapter;
import com.dalromex.vcall.service.xmpp.IXmppContactsRepository;
import com.dalromex.vcall.service.xmpp.IXmppManager;
import com.dalromex.vcall.service.xmpp.XmppAccount;
import com.dalromex.vcall.service.xmpp.XmppContact;
import com.dalromex.vcall.service.xmpp.XmppListenerStub;
import com.dalromex.vcall.service.xmpp.XmppPresence;
import com.dalromex.vcall.service.xmpp.XmppUri;
import com.dalromex.vcall.service.xmpp.XmppVCard;
import com.dalromex.vcall.service.xmpp.core.XmppContactsRepository;
import com.dalromex.vcall.sip.IOnSipInfoListener;
import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.dalromex.vcall.sip.SipServersManager;
import com.dalromex.vcall.ui.UIHelper;
import com.dalromex.vcall.util.NotificationHelper;
import com.dalromex.vcall.util.ShareActionHelper;
import com.dalromex.vcall.util.StringUtils;
import com.dalromex.vcall.widget.DefocusableEditText;
import com.jalvatra.contacts.Contact;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.MessageCPIM;
import com.jalvatra.sip.SipProfile;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Besides handling clicks, the activity receives repository change callbacks, attachment upload
 * progress, emoticon picks and incoming SIP INFO bodies. The INFO and repository listeners are
 * registered in onResume and removed in onPause; the progress listener lives from onCreate to
 * onDestroy.
 */
public class MessagesActivity extends VippieListActivity implements View.OnClickListener, IMessagesRepository.IMessagesRepositoryChangeListener, IOnProgressChangeListener, EmotIconsPicker.IEmotIconPickedListener, IOnSipInfoListener {
	/**
	 * Static, so it is shared by every instance. It is set true at the end of onResume and false
	 * in onPause, and other code reads it through isRunning().
	 */
	private static boolean	sRunning			= false;

	/**
	 * Request codes given to startActivityForResult and switched on in onActivityResult. They must
	 * stay distinct from each other and from any codes the contact input panel uses, because
	 * unmatched codes fall through to that panel.
	 */
	public static final int	PICK_AUDIO_FROM_RECORD		= 0;
	public static final int	PICK_AUDIO_FROM_FILE		= 1;
	public static final int	PICK_IMAGE_FROM_CAMERA		= 2;
	public static final int	PICK_IMAGE_FROM_FILE		= 3;
	public static final int	PICK_VIDEO_FROM_FILE		= 4;
	public static final int	PICK_VIDEO_FROM_RECORD		= 5;
	public static final int	CROP_FROM_CAMERA		= 6;
	public static final int	REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 7;
	public static final int PICK_LOCATION_FROM_MAPS		= 8;

	/**
	 * Intent extra keys, written by the static setters below. EXTRA_MESSAGES_TYPE carries 0 for
	 * SIP or 1 for XMPP, and onNewIntent treats a missing value as 0.
	 */
	public static final String EXTRA_MESSAGES_TYPE = "MESSAGES_TYPE";
	public static final String EXTRA_ADDRESS	= "EXTRA_ADDRESS";
	public static final String EXTRA_LOGIN		= "EXTRA_LOGIN";
	public static final String EXTRA_DISPLAY_NAME	= "EXTRA_DISPLAY_NAME";
	public static final String EXTRA_ATTACHMENT	= "EXTRA_ATTACHMENT";
	public static final String EXTRA_MESSAGE_ATT_TYPE = "EXTRA_MESSAGE_ATT_TYPE";
	public static final String EXTRA_MESSAGE_BODY	= "EXTRA_MESSAGE_BODY";

	/**
	 * Context menu item ids, matched in onMenuItemSelected.
	 */
	private static final int MENU_ITEM_CALL = 0;
	private static final int MENU_ITEM_RESEND = 1;
	private static final int MENU_ITEM_DELETE = 2;
	private static final int MENU_ITEM_COPY = 4;

	/**
	 * What-codes for mHandler. Each one moves work that may start on a background thread (fetch
	 * results, entry updates, upload progress, presence) onto the main thread.
	 */
	private static final int MSG_SET_ENTRIES            = 0;
	private static final int MSG_UPDATE_ENTRY           = 1;
	private static final int MSG_NOTIFY_DATA_SET_CHANGED = 2;
	private static final int MSG_UPDATE_PRESENCE_ICON = 3;
	private static final int MSG_SHOW_TOAST = 4;
	private static final int MSG_UPDATE_PRESENCE_TEXT = 5;


	/**
	 * Bundle keys used by onSaveInstanceState and handleSaveInstanceState. Both sides must use the
	 * same key for each value.
	 */
	private static final String SAVED_EMOT_STATE = "saved_emot_state";
	private static final String SAVED_MSG = "saved_msg";
	private static final String SAVED_PHOTO_URI = "saved_photo_uri";
	
	/**
	 * 0 selects SIP and 1 selects XMPP, both for address prefixing and for the contact panel hint.
	 * Any other value leaves the panel unchanged and the address unprefixed.
	 */
	private int mMessagesType;
	/**
	 * Null means a new message whose recipient still has to be typed into the contact panel.
	 * isContactAddressAvailable and most send paths depend on this.
	 */
	private String mAddress;
	private Contact mContact;
	/**
	 * This can be filled in later by provideUriToSend, resendMessage or
	 * extractContactAddressFromContactInputPanel. A value starting with "int" marks the thread as
	 * external: presence is hidden, GSM calls are used and typing INFOs are not sent.
	 */
	private String mLogin;
	private String mName;
	private ShareActionHelper shareHelper;
	private GeolocationManager geolocationManager;
	/**
	 * Cached by getCurrentUri. onNewIntent resets it to null so the next presence update parses
	 * the current address again.
	 */
	private com.jalvatra.util.Uri mCurrentUri;

	/**
	 * While false (during a touch scroll), notifyDataSetChanged(false) only sets
	 * mDataSetChangedNotificationRequested. The pending notification is flushed when scrolling
	 * goes idle.
	 */
	private boolean	mDataSetChangedNotificationEnabled;
	private boolean	mDataSetChangedNotificationRequested;
	/**
	 * The last typing state sent. It makes sure a start or stop INFO goes out only when focus
	 * actually changes state, not on every focus event.
	 */
	private boolean mIsTyping;
	
	/**
	 * This no-argument Handler is built during field initialisation, so it binds to the looper of
	 * the thread that constructs the activity. Posting to it puts adapter and title changes on
	 * that thread.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case MSG_SET_ENTRIES:
				handleEntriesSet(message);
				break;
			case MSG_UPDATE_ENTRY:
				handleEntryUpdate(message);
				break;
			case MSG_NOTIFY_DATA_SET_CHANGED:
				notifyDataSetChanged(false);
				break;
			case MSG_UPDATE_PRESENCE_ICON: {
				// External threads hide the presence icon instead of showing the icon resource
				// passed in arg1.
				if (!isExternalThread(mLogin)) {
					mActivityTitle.setIcon(message.arg1);
				} else {
					mActivityTitle.setIconVisible(false);
				}
				break;
			}
			case MSG_UPDATE_PRESENCE_TEXT: {
				// obj carries the presence text from setSipPresence or updateSipPresenceStatus. It
				// is cleared for external threads.
				if (!isExternalThread(mLogin)) {
					mActivityTitle.setPresenceText((String) message.obj);
				} else {
					mActivityTitle.setPresenceText("");
				}
				break;
				
			}
			}
		}
		
		// Runs after the worker thread has filled mMessages. The blocked flag is cleared before a
		// scheduled refresh is started, so a repository change that arrived during the fetch
		// triggers one more fetch. notifyDataSetChanged(true) bypasses the scroll deferral because
		// the number of rows may have changed.
		private void handleEntriesSet(Message message) {
			mListAdapter.setContact(mContact);
			mListAdapter.setEntries(mMessages);
			finishEntriesRefresh();
			startEntriesRefreshIfScheduled();
			if (mMessages != null && mMessages.size() > 0) {
				setMessage(null);
				setListVisibility(View.VISIBLE);
			} else {
				setMessage(R.string.messages_empty_list);
				setListVisibility(View.GONE);
			}
			notifyDataSetChanged(true);
		}
		
		private void handleEntryUpdate(Message message) {
			// Updates one row in place without a new fetch. A null entry is ignored.
			com.jalvatra.messages.Message entry = (com.jalvatra.messages.Message) message.obj;
			if (entry != null) {
				mListAdapter.updateEntry(entry);
				mListAdapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * The title bar helper. It shows the contact name, presence icon and text, and the typing
	 * indicator started and stopped from onSipInfo.
	 */
	private CustomActivityTitle mActivityTitle;
	private LinearLayout	mMessageView;
	private TextView	mMessage;
	private ImageButton mMessageSendButton;
	protected ImageButton mMessageAddAttachment;
	private ImageButton mMessageThreadActions;
	protected DefocusableEditText mMessageEditText;
	/**
	 * True while a fetch is in flight. It is guarded by synchronized(this) in the refresh methods.
	 */
	protected boolean mEntriesRefreshBlocked; 
	private boolean	mEntriesRefreshScheduled;
	private IMessagesRepository mMessageRepository; 
	/**
	 * Written by the fetch thread in setEntries and read on the main thread once MSG_SET_ENTRIES
	 * arrives.
	 */
	private Vector<com.jalvatra.messages.Message>	mMessages;
	private MessagesListAdapter mListAdapter;

	private ImageButton mMessageToggleEmotIconsPicker;

	private HorizontalEmotIconsPicker mEmotIconsPicker;

	
	/**
	 * The attachment most recently picked or cropped. Its path is what the sender tasks and
	 * sendImageAttachment upload, including a send that ShareActionHelper defers until
	 * registration.
	 */
	private MessageAttachment mMessageAttachement;
	
	protected PopupWindow mAttachmentsActionsPw;
	protected PopupWindow mMessageThreadActionsPw;
	
	/**
	 * Each handler keeps its argument in a field and then dispatches the address, so the SIP, XMPP
	 * or unresolved callback can read it. Their synchronized entry methods keep two calls from
	 * overwriting each other's field.
	 */
	private final MessageSendHandler mMessageSendHandler = new MessageSendHandler();
	private final MessageResendHandler mMessageResendHandler = new MessageResendHandler();
	private final EntriesSetHandler mEntriesSetHandler = new EntriesSetHandler();
	private final IXmppContactsRepository.IXmppContactsRepositoryListener mXmppContactsListener = new XmppContactsListener();
    private ISipPresenceManager.ISipPresenceListener		mSipPresenceListener 	= new SipPresenceListener();

	/**
	 * mViewEnableController is given the send button and monitors the message text, and also the
	 * contact field while no address is set. mViewEnableControllerAtt is given the attachment
	 * button and monitors only the contact field; setupViews adds and removes that field.
	 */
	private ViewEnableController		mViewEnableController;
	private ViewEnableController		mViewEnableControllerAtt;
	private ContactInputPanel	mContactInputPanel;
	/**
	 * The source image for cropping. It is kept in the saved instance state so the
	 * PICK_IMAGE_FROM_CAMERA result can still find the captured file if the activity is recreated
	 * while the camera is open.
	 */
	private Uri mPhotoImageUri;
	/**
	 * Kept after contactAdd so onActivityResult can pass the
	 * REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD result back to the same handler.
	 */
	private PhoneBookAdd mPhoneBookAddHandler;
	private ListScrollListener mListScrollListener = new ListScrollListener();
	/**
	 * The output file handed to the crop activity, under a new local attachment id.
	 */
	private Uri mCropedImageUri;
	private Context mContext;
	private String mAttachmentPath;
	/**
	 * Read from EXTRA_ATTACHMENT on each new intent. When it is true, the attachment popup opens
	 * by itself and its audio and video choices only show a not-allowed toast.
	 */
	private boolean mLockedAttachments = false;

	/**
	 * When a location arrives and SIP actions are possible, the editor is cleared and the keyboard
	 * hidden, just as after a text send.
	 */
	private final IGeolocationListener geolocationListener = new IGeolocationListener() {
		@Override
		public void onLocationReceived(Location location) {
			if (canPerformSipAction()) {
				updateViewsAfterMessageSend();
			}
		}
	};

	/**
	 * Set when the activity was launched with a shared image. After cropping, if SIP is not
	 * registered, the send is handed to ShareActionHelper to wait for registration instead of
	 * uploading at once.
	 */
	private boolean isShareModeIntent = false;
	
	/**
	 * The launch intent, kept so a share that is still pending after the crop result can be
	 * handled with the original extras.
	 */
	private Intent startIntent;
	
	/**
	 * XML bodies sent as SIP INFO with type "info/typing+xml". onSipInfo reads the typing_state
	 * element of incoming INFOs in the same form.
	 */
	public static final String TYPING_STOP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>stop</typing_state></info>";
	public static final String TYPING_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><typing_state>start</typing_state></info>";
	
	
    /**
     * The static helpers let callers build a launch intent without knowing the extra keys.
     */
    public static void setAddress(Intent intent, String address) {
	intent.putExtra(EXTRA_ADDRESS, address);
    }
    
    public static void setMessageType(Intent intent, int type) {
	intent.putExtra(EXTRA_MESSAGES_TYPE, type);
    }
    
    public static void setLogin(Intent intent, String login) {
    	intent.putExtra(EXTRA_LOGIN, login);
        }


    /**
     * Makes the activity open the attachment popup right after start and lock the audio and video
     * choices.
     */
    public static void forceOpenAttachmentMenuOnStart(Intent intent) {
		intent.putExtra(EXTRA_ATTACHMENT, true);
	}	
    
	/**
	 * Builds a launch intent from a URI. Its display name becomes the address, its scheme decides
	 * the message type and its user part becomes the login.
	 */
	public static Intent createStartIntent(Context context, com.jalvatra.util.Uri uri) {
		Intent intent = new Intent(context, MessagesActivity.class);
		
		setAddress(intent, uri.getDisplayName());
		int messageType = com.jalvatra.messages.Message.determineMessageTypeFromUriScheme(uri);
		setMessageType(intent, messageType);
		setLogin(intent, uri.getUser());
		return intent;
	}
    
    /**
     * Creates a ShareActionHelper whose onRegistered callback uploads mMessageAttachement. This is
     * only used when the cropped shared image could not be sent because SIP was not registered.
     * The helper is released in onDestroy.
     */
    private void handleActivityShareIntent(Intent intent){
    	if(intent != null){

    			shareHelper = new ShareActionHelper(this, new ShareActionHelper.IShareActionHelper() { 
    		    			public void onRegistered() {
    		    			    System.out.println("xxx sending image attachment");
    		    			    sendImageAttachment();
    		    			};
    	    			});	
    			
    			shareHelper.handleShareFromIntentIfProvided(intent);
    	}
	
    }
	/**
	 * The views, controllers and contact panel must exist before onNewIntent runs, because it
	 * calls setupViews and configures mContactInputPanel. Restoring saved state comes last, so
	 * restored draft text and picker visibility override what the intent set up. The soft input
	 * stays hidden at start, and the window resizes when the keyboard appears.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentViewMessages();
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mContext = this; 
		startIntent = getIntent();
		mMessageRepository = VippieApplication.getMessagesRepository();
		mMessage = (TextView) findViewById(R.id.messages_message);
		mMessage.setOnClickListener(this);
		DialpadButton.setVippieLikeFont(mMessage);
		mActivityTitle = new CustomActivityTitle(findViewById(R.id.activity_title_panel_messages), mContext);
		mMessageView = (LinearLayout) findViewById(R.id.messages_message_view);
		mMessageSendButton = (ImageButton) findViewById(R.id.btn_message_send);
	    mMessageSendButton.setOnClickListener(this);
	    mMessageAddAttachment = (ImageButton) findViewById(R.id.btn_message_add_att);
	    mMessageAddAttachment.setOnClickListener(this);
	    mMessageThreadActions = (ImageButton) findViewById(R.id.activity_title_messages_options);
	    mMessageThreadActions.setOnClickListener(this);
	    mMessageEditText = (DefocusableEditText) findViewById(R.id.edt_message_content);	    
	    mMessageToggleEmotIconsPicker = (ImageButton) findViewById(R.id.btn_message_toggle_emot_icons_picker);
	    mMessageToggleEmotIconsPicker.setOnClickListener(this);
	    mMessageToggleEmotIconsPicker.setVisibility(View.VISIBLE);
	    updateEmotIconsPickerButtonState(false);
	    mEmotIconsPicker = (HorizontalEmotIconsPicker) findViewById(R.id.emot_icons_picker);
	    mEmotIconsPicker.setEmotIconPickedListener(this);
	    
	    mViewEnableController = new ViewEnableController(mMessageSendButton);
	    mViewEnableController.addMonitoredView(mMessageEditText);
	    mViewEnableControllerAtt = new ViewEnableController(mMessageAddAttachment);
	    mListAdapter = provideMessagesListAdapter();
	    setListAdapter(mListAdapter);
	    registerForContextMenu(getListView());
	    mDataSetChangedNotificationEnabled = true;
	    getListView().setOnScrollListener(mListScrollListener);
	    geolocationManager = VippieApplication.getFeaturesManager().getGeolocationManager();
	    mContactInputPanel = new ContactInputPanel(this);
		onNewIntent(startIntent);
		VippieApplication.getSipManager().getAttachmentManager().addProgressListener(this);
		setEditTextTypingSender();
		setEditTextDoneAction();
		handleSaveInstanceState(savedInstanceState);
		
		

	}
	/**
	 * A shared image arrives as EXTRA_STREAM. Its file path is looked up through getPath, and when
	 * that lookup returns an empty string the stream uri itself is cropped instead.
	 */
	private void handleShareIntent(Intent startIntent){
		
		
		Uri imageUri = (Uri) startIntent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
		if(imageUri != null){
		    isShareModeIntent = true;
		    mPhotoImageUri = Uri.parse(getPath(imageUri));
		    if (StringUtils.isNullOrEmpty(mPhotoImageUri.toString())) {
		    	mPhotoImageUri = imageUri;
		    }
			startImageCropIntent();
		}
	
}
	/**
	 * Restores the emoticon picker state, the draft text (only when it is not empty) and the
	 * pending photo uri. It does nothing on a fresh start, when the bundle is null.
	 */
	private void handleSaveInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean(SAVED_EMOT_STATE, false)) {
				setEmotIconsPickerVisible(true);
			}
			String msg = savedInstanceState.getString(SAVED_MSG);
			if (!StringUtils.isNullOrEmpty(msg)){
				mMessageEditText.setText(msg);
			}
			if (savedInstanceState.getParcelable(SAVED_PHOTO_URI) != null) {
				mPhotoImageUri = savedInstanceState.getParcelable(SAVED_PHOTO_URI);
			}
		}
	};

	/**
	 * Saves the picker visibility, the current draft and the photo uri that a pending camera or
	 * crop result relies on.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVED_EMOT_STATE, isEmotIconsPickerVisible());
		outState.putString(SAVED_MSG, mMessageEditText.getText().toString());
		outState.putParcelable(SAVED_PHOTO_URI, mPhotoImageUri);
	}

	/**
	 * Overridable factory for the list adapter.
	 */
	protected MessagesListAdapter provideMessagesListAdapter() {
		return new MessagesListAdapter(this);
	}

	/**
	 * Overridable layout hook. Any layout used here must contain every view id that onCreate looks
	 * up.
	 */
	protected void setContentViewMessages() {
		setContentView(R.layout.messages);
	}
	
	/**
	 * IME Done and Send go through the send button's click so both paths share one send routine;
	 * like the button, they do nothing while it is disabled (a blank text).
	 */
	private void setEditTextDoneAction(){
		// Other editor actions return false so the default IME handling still applies.
		mMessageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND ) {
                    if (mMessageSendButton.isEnabled()) {
                        mMessageSendButton.performClick();
                    }
                    handled = true;
                }
                return handled;
			}
			
		});
	}

	/**
	 * The typing state is driven by the editor's focus, not by keystrokes. Gaining focus sends
	 * start and losing it sends stop.
	 */
	private void setEditTextTypingSender() {
		mMessageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				handleEditTextFocus(hasFocus);
			}
		});
	}
	
    /**
     * The mIsTyping checks turn repeated focus events into one INFO per real change. onPause calls
     * this with false so a stop is sent even if no focus event follows.
     */
    private void handleEditTextFocus(boolean hasFocus) {
		
		if(!mIsTyping && hasFocus){
			Log.d("MessagesActivity: start typing");
			mIsTyping = true;
			sendTyping(mIsTyping);
		}
		else if(mIsTyping && !hasFocus){
			Log.d("MessagesActivity: stop typing");
			mIsTyping = false;
			sendTyping(mIsTyping);
		}
	}

	/**
	 * The first back press only closes the emoticon picker. For share launches, back goes to
	 * DialerTabsActivity with CLEAR_TOP and finishes this screen instead of returning to the
	 * sharing app.
	 */
	@Override 
    public void onBackPressed() {
    	if(isEmotIconsPickerVisible()){
    		setEmotIconsPickerVisible(false);
    		return;
    	}
    	
    	if (ShareActionHelper.isActionShareForIntent(getIntent())) {
			Intent dialerIntent = new Intent(this, DialerTabsActivity.class);
			dialerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(dialerIntent);
			this.finish();
		} else {
			super.onBackPressed();
		}

    	
    }
	
	/**
	 * Listeners are registered before the refresh so changes during the fetch are not missed.
	 * updatePresenceStatus runs a second time after extractContactAddressFromContactInputPanel, so
	 * setSipPresence can use an address that was only just taken from the panel text.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		NotificationHelper.clearMessageNotification(getApplicationContext());
		geolocationManager.addListener(geolocationListener);
		mMessageRepository.registerListener(this);
		VippieApplication.getSipManager().getMassagesManager().addInfoListener(this);
		VippieApplication.getSipManager().getPresenceManager().addPresenceListener(mSipPresenceListener);
		updatePresenceStatus();
		setupContact();
		scheduleEntriesRefresh();
		disableNotifications();
		sRunning = true;
		setupViews();
		extractContactAddressFromContactInputPanel();
		updatePresenceStatus();
		

	}
	
	/**
	 * Incoming-message notifications are muted for this thread, keyed by login when one is known
	 * and otherwise by address. onPause resets the muting.
	 */
	private void disableNotifications() {
		if (!StringUtils.isNullOrEmpty(mLogin)) {
			NotificationHelper.disableSmsNotificationsFor(mLogin);
		} else if (mAddress != null) {
			NotificationHelper.disableSmsNotificationsFor(mAddress);
		}
	}
	
	/**
	 * Unregisters the same listeners onResume added. Focus is cleared and
	 * handleEditTextFocus(false) is called directly, so the peer receives a typing stop and the
	 * local typing indicator is turned off.
	 */
	@Override
	protected void onPause() {
		mMessageRepository.unregisterListener(this);
		geolocationManager.removeListener(geolocationListener);
		VippieApplication.getSipManager().getMassagesManager().removeInfoListener(this);
		VippieApplication.getSipManager().getPresenceManager().removePresenceListener(mSipPresenceListener);
		super.onPause();
		sRunning = false;
		NotificationHelper.resetSmsNotifications();
		mMessageEditText.clearFocus();
		handleEditTextFocus(false);
		mActivityTitle.stopTyping();
	}
	
    public static boolean isRunning() {
	return sRunning;
    }
    
    /**
     * The popup is placed at absolute pixel positions taken from the button, which would be wrong
     * after rotation, so it is dismissed first.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	if (mAttachmentsActionsPw != null) {
    		mAttachmentsActionsPw.dismiss();
    	}
	    super.onConfigurationChanged(newConfig);
    }

    /**
     * Dismisses the popups and drops the scroll listener and the progress listener, so no callback
     * reaches a destroyed activity. The share helper is released if one was created.
     */
    @Override
    protected void onDestroy() {
        Log.d("MessagesActivity: onDestroy");
		hideAllPopupWindow();
		getListView().setOnScrollListener(null);
		mListScrollListener = null;
		VippieApplication.getSipManager().getAttachmentManager().removeProgressListener(this);
		if (shareHelper != null) {
			shareHelper.release();
		}

	super.onDestroy();
    }
    
    /**
     * Each popup is dismissed only if it was created and is showing.
     */
    private void hideAllPopupWindow() {
		if (  mAttachmentsActionsPw != null && mAttachmentsActionsPw.isShowing()) {
			mAttachmentsActionsPw.dismiss();
		}
		
		if ( mMessageThreadActionsPw != null && mMessageThreadActionsPw.isShowing()) {
			mMessageThreadActionsPw.dismiss();
		}
	}

	/**
	 * Also called from onCreate with the launch intent. Message type 0 sets the SIP hint with
	 * number filter 1, and 1 sets the XMPP hint with filter 2. The views and message list are
	 * reloaded only when the address changes, so re-delivering the same address does not refetch.
	 * Share and attachment extras are processed on every call.
	 */
	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mMessagesType = intent.getIntExtra(EXTRA_MESSAGES_TYPE, 0);
		switch (mMessagesType) {
			case 0:
				mContactInputPanel.setAddressInputHint(R.string.contacts_enter_sip_uri_hint);
				mContactInputPanel.setContactNumberTypesFilter(1);
				break;
			case 1:
				mContactInputPanel.setAddressInputHint(R.string.contacts_enter_jid_uri_hint);
				mContactInputPanel.setContactNumberTypesFilter(2);
				break;
		}
		String login = intent.getStringExtra(EXTRA_LOGIN);
		if (login == null) {
			mLogin = null;
		} else {
			mLogin = login;
		}
		String address = intent.getStringExtra(EXTRA_ADDRESS);
		// Cleared so the next presence update parses the new address instead of reusing the
		// previous thread's uri.
		mCurrentUri = null;
		if (address == null) {
			mAddress = null;
			mName = null;
			setupViews();
		} else if (!address.equals(mAddress)) {
			Log.d("MessagesActivity: Loading messages for addres: " + address);
			mAddress = address;
			mName = VippieApplication.getDisplayName(address);
			setupViews();
			setupContact();
			setEntriesIfPossible(true);
		}
		Log.v(String.format("MessagesActivity address: %s type: %d", mAddress, mMessagesType));

		handleShareIntent(intent);
		handleAttachmentExtra(intent);
		
		
	}
	
	/**
	 * The contact is looked up by the address with its SIP prefix trimmed. With no address,
	 * mContact keeps its previous value.
	 */
	private void setupContact() {
		if (mAddress != null) {
			mContact = VippieApplication.getContactsRepository().fetch(
					AddressHandleDispatcher.trimSipPrefix(mAddress), true);
		}
	}
	
	private void handleAttachmentExtra(Intent intent) {
		if (intent != null) {
			mLockedAttachments = intent.getBooleanExtra(EXTRA_ATTACHMENT, false);
			if (mLockedAttachments) {
				performClickOnAttachmentsBtn();
			}
		}
	}
	
	/**
	 * Posted to the root layout so the click runs after layout. showAttachmentsActions needs the
	 * button's global rectangle, which is not set before the view has been laid out.
	 */
	private void performClickOnAttachmentsBtn() {
		findViewById(R.id.messages_layout).post(
				new Runnable() {
					
					@Override
					public void run() {
						if (mMessageAddAttachment != null) {
							mMessageAddAttachment.performClick();
						}
					}
				});
	}

	/**
	 * Only RESULT_OK results are handled; cancelled or failed results are ignored, including the
	 * call to super. Image picks from the camera and the gallery both go through cropping, and
	 * only the crop result (CROP_FROM_CAMERA) actually sends.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
		    switch (requestCode) {
			case PICK_AUDIO_FROM_RECORD:
			    // AudioRecordActivity returns the file it recorded under "path"; it is the
			    // fileSavePath that startAudioRecordIntent supplied.
			    String audioPath = data.getStringExtra("path");
			    Log.d("Message activity result code: " + requestCode + "data: " + audioPath);
		            mMessageAttachement = new MessageAttachment(audioPath, MessageAttachment.AUDIO);
			    new AudioAttachmentSender().execute(mMessageAttachement.getPath(), provideLoginToSend());
			    break;

			case PICK_IMAGE_FROM_CAMERA:
				// The camera wrote to mPhotoImageUri through EXTRA_OUTPUT, so the stored field is
				// used rather than the result data.
				Log.d("Messages attachment path: " + mPhotoImageUri.getPath());
				startImageCropIntent();
			    break;

			case PICK_IMAGE_FROM_FILE:
			    // A gallery pick returns a content uri. It is resolved to a file path when
			    // possible, and otherwise the content uri itself is used.
			    Uri selectedImageUri = data.getData();
			    mPhotoImageUri = Uri.parse(getPath(selectedImageUri));
				
				if (StringUtils.isNullOrEmpty(mPhotoImageUri.toString())) {
				   mPhotoImageUri = data.getData();
				}
				Log.d("Messages attachment path: " + mPhotoImageUri.getPath());
				startImageCropIntent();

			    break;

			case PICK_VIDEO_FROM_RECORD:
		            // The recorded video's file path is resolved. An empty path shows an error
		            // toast instead of starting the upload.
		            Uri selectedVideoUri = data.getData();
			    Log.d("Message activity result code: " + requestCode + "data: " + getPath(selectedVideoUri));
			    mMessageAttachement = new MessageAttachment(getPath(selectedVideoUri), MessageAttachment.VIDEO);
			    if (!StringUtils.isNullOrEmpty(mMessageAttachement.getPath())) {
			    	    new VideoAttachmentSender().execute(mMessageAttachement.getPath(), provideLoginToSend());
			    } else {
				Toast tost = Toast.makeText(mContext, "Error getting attachment path", Toast.LENGTH_SHORT);
				tost.show();
			    }
			    break;
			    
			case CROP_FROM_CAMERA:
				Log.d("On crop from camera result");
			    // The crop activity returns the uri of the cropped file. Its path becomes an IMAGE
			    // attachment.
			    Uri selectedAttUri = data.getData();
			    mMessageAttachement = new MessageAttachment(selectedAttUri.getPath(), MessageAttachment.IMAGE);
			    if (isShareModeIntent && !VippieApplication.getSipManager().isRegistered()) {
			    	handleActivityShareIntent(startIntent);
			    } else {
			    	sendImageAttachment();
			    }
			    break;
			    
			// Forwards the picked contact to the handler that contactAdd stored.
			case REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD:
				if (mPhoneBookAddHandler != null) {
					mPhoneBookAddHandler.handleContactPicked(this, resultCode, data);
				}
			    break;
			// MapActivity returns the chosen markers and zoom. They are turned into a JSON
			// location and sent straight away as a plain-text location message.
			case PICK_LOCATION_FROM_MAPS : {
				Bundle bundle = data.getExtras();
				List<VippieMark> markers = (List<VippieMark>) bundle.get("intent_markers");
				float zoom = bundle.getFloat("intent_zoom");
				JSONArray jarray = GeolocationManager.createLocationInJsonFormat(markers, zoom);
				
				sendLocationMessage(jarray);
				break;
		    }
				
			// Unknown request codes go to the contact input panel, but only while no address is
			// set. If the panel handled the result, the picked address is applied and the method
			// returns without calling super.
			default:
				if (!isContactAddressAvailable()) {
					boolean handled = mContactInputPanel.onActivityResult(requestCode, resultCode, data);
					if (handled) {
						extractContactAddressFromContactInputPanel();
						updateTitleBar();
						return;
					}
				}
				break;
			}
		    super.onActivityResult(requestCode, resultCode, data);	
		}
    }
    
    /**
     * Uploads the current mMessageAttachement with the login from provideLoginToSend. It runs
     * either directly after cropping or from the share helper's registration callback.
     */
    private void sendImageAttachment(){
    		new ImageAttachmentSender().execute(mMessageAttachement.getPath(), provideLoginToSend());
    }
	/**
	 * The hardware call key is consumed without any action. Every other key goes to the default
	 * handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean handled = true;
	
	switch (keyCode) {
	case KeyEvent.KEYCODE_CALL:
	    break;
	default:
	    handled = super.onKeyDown(keyCode, event);
	    break;
	}
	return handled;
    }

	/**
	 * Menu choices depend on the message. Call is offered only for type 0 (SIP) messages. Resend
	 * and copy are offered only for plain messages, where the attachment type is -1. Delete is
	 * always added. A menuInfo that is not an adapter info is logged and no menu is built.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = null;
		try {
		    info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
		    Log.e(e);
		    return;
		}
		
		MessagesListAdapter.MessageItem entry = (MessagesListAdapter.MessageItem) getListAdapter().getItem(info.position);
		com.jalvatra.messages.Message msg = entry.getMessage();
		menu.setHeaderTitle(mName);
		
		if (msg.getType() == 0) {
			menu.add(0, MENU_ITEM_CALL, 0, R.string.menu_call);
		}
		
		if (msg.getAttachmentType() == -1) {
			menu.add(0, MENU_ITEM_RESEND, 0, R.string.menu_resend);
			menu.add(0, MENU_ITEM_COPY, 0, R.string.menu_copy_to_clipboard);
		}
		
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
    }

    /**
     * Selections that carry no adapter info, such as options menu items, are passed to super.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	if(info == null)
		return super.onMenuItemSelected(featureId, item);
	
	MessagesListAdapter.MessageItem entry = (MessagesListAdapter.MessageItem) getListAdapter().getItem(info.position);
	com.jalvatra.messages.Message msg = entry.getMessage();
	
	switch (item.getItemId()) {
	case MENU_ITEM_CALL:
		Log.d("MessagesActivity: ContextMenu: Call");
		makeCall(msg);
		return true;
		
	case MENU_ITEM_RESEND:
		Log.d("MessagesActivity: ContextMenu: Resend");
		resendMessage(msg);
		return true;
		
	case MENU_ITEM_DELETE:
		Log.d("MessagesActivity: ContextMenu: Delete");
		deleteMessage(msg);
		return true;
		

	case MENU_ITEM_COPY:
		Log.d("MessagesActivity: ContextMenu: Delete");
		copyMessageToClipboard(msg);
		return true;
		

	default:
		return super.onMenuItemSelected(featureId, item);
	}
    }

    /**
     * Calls back the login stored on the message, not the thread's current login.
     */
    private void makeCall(com.jalvatra.messages.Message entry) {
    	String login = entry.getLogin();
    	makeCall(login);
    }
    
    /**
     * Nothing happens without an address or a login. A login starting with "int" is placed as a
     * GSM call. Other logins use a normal call with the flag true. The uri is recycled once the
     * call has been requested.
     */
    private void makeCall(String login) {
    	if (mAddress != null) {
    		if (!StringUtils.isNullOrEmpty(login)) {
    			SipUri uri = SipUri.create(login, "", mAddress, "");
    			if (login.startsWith("int")) {
                            VippieApplication.makeGsmCall(this, uri);
    			} else {
    			    VippieApplication.makeCall(this, uri, true);
    			}
    			uri.recycle();
    		}
    	}
	}
    
    /**
     * Same routing as makeCall(String), but passes a call mode. The thread popup uses 1 for audio
     * and 2 for video.
     */
    private void makeCall(String login, int callMode) {
    	if (mAddress != null) {
    		if (!StringUtils.isNullOrEmpty(login)) {
    			SipUri uri = SipUri.create(login, "", mAddress, "");
    			if (login.startsWith("int")) {
    				VippieApplication.makeGsmCall(this, uri);
    			} else {
    				VippieApplication.makeCall(this, uri, callMode);
    			}
    			uri.recycle();
    		}
    	}
	}

    /**
     * Removes the given message through the repository's remove(type, message) overload. Null is
     * ignored and exceptions are logged.
     */
    private void deleteMessages(com.jalvatra.messages.Message entry) {
		if (entry != null) {
			try {
			    VippieApplication.getMessagesRepository().remove(entry.getType(), entry);
			} catch (Exception ex) {
			    Log.e(ex);
			}
		}
	}
	
	/**
	 * Takes the adapter's last item and passes it to the repository's remove(type, message)
	 * overload; what that removes is decided by the repository. Nothing is removed when mAddress
	 * is empty. Any exception is logged and swallowed.
	 */
	private void deleteMessages() {
		try {
			MessagesListAdapter.MessageItem messageItem = (MessagesListAdapter.MessageItem)mListAdapter.getItem(mListAdapter.getCount() - 1);
			com.jalvatra.messages.Message message = messageItem.getMessage();
			if (!StringUtils.isNullOrEmpty(mAddress)) {
			    VippieApplication.getMessagesRepository().remove(message.getType(), message);
			}
		    } catch (Exception ex) {
			Log.e("MessagesActivity: error removing thread", ex);
		    }
	}
	
	/**
	 * Numbers that count as Vippie ids are stored unchanged with number type 6. Other numbers get
	 * "00" prepended and type 3, so "48123" is stored as "0048123". The handler is kept so the
	 * picker result can be routed back to it.
	 */
	private void contactAdd(String number) {
		if (number != null) {
			AndroidContact contact = new AndroidContact();
			boolean isVippie = SipContactsSynchronizationManager
					.isVippieId(number);
			int numberType = isVippie ? 6 : 3;
			AndroidContact.addPhone(contact,
					isVippie ? number : "00" + number,
					numberType);

			mPhoneBookAddHandler = PhoneBookAddHandlerFactory
					.getPhoneBookAddHandler(contact);
			mPhoneBookAddHandler.performAdd(this,
					REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD);
		}
	}

    /**
     * Opens the contact details screen by the contact's id. It is only reachable when isContact()
     * is true.
     */
    protected void contactDetails(Contact contact) {
		Intent intent = new Intent(this, ContactInfoActivity.class);
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
		startActivity(intent);
	}

	private void resendMessage(com.jalvatra.messages.Message message) {
		mMessageResendHandler.resendMessage(message);
	}
	
	/**
	 * Stored bodies are escaped, so they are unescaped before being put on the clipboard as the
	 * user saw them.
	 */
	private void copyMessageToClipboard (com.jalvatra.messages.Message message){
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
		clipboard.setText(MessageBodyEscapingHelper.unescape(message.getBody()));
	}

    /**
     * Deletes one message by its id and type. Repository errors are logged rather than thrown.
     */
    private void deleteMessage(com.jalvatra.messages.Message message) {
	long id = message.getId();

	try {
	    VippieApplication.getMessagesRepository().remove(message.getType(), id);
	} catch (Exception ex) {
	    Log.e(ex);
	}
    }

    private boolean isContactAddressAvailable() {
		return mAddress != null;
	}

	/**
	 * The login is preferred as the thread key. Otherwise the address is used, prefixed with the
	 * scheme that matches mMessagesType. With neither set, nothing is loaded.
	 */
	private void setEntriesIfPossible(boolean showMessage) {
		if (!StringUtils.isNullOrEmpty(mLogin)) {
			 mEntriesSetHandler.setEntries(mLogin, showMessage);
		} else if (mAddress != null) {
			String address = appendAddressHandleDispatcherPrefix(mAddress);
			 mEntriesSetHandler.setEntries(address, showMessage);
		    }
	}
    
	/**
	 * With a known address, the contact panel is hidden and removed from both enable controllers,
	 * and the thread actions button is shown. With no address, the panel is shown and both buttons
	 * also watch its text.
	 */
	private void setupViews() {
		if (isContactAddressAvailable()) {
			mActivityTitle.setTitle(mName);
			setIconVisibleIfVippieNumber();

			mViewEnableController.removeMonitoredView(mContactInputPanel.getContactEditText());
			mViewEnableControllerAtt.removeMonitoredView(mContactInputPanel.getContactEditText());
			mContactInputPanel.setVisible(false);
			mMessageThreadActions.setVisibility(View.VISIBLE);
			
		} else {
			mActivityTitle.setTitle(R.string.menu_new_msg);
			mActivityTitle.setIconVisible(false);

			mViewEnableController.addMonitoredView(mContactInputPanel.getContactEditText());
			mViewEnableControllerAtt.addMonitoredView(mContactInputPanel.getContactEditText());
			mContactInputPanel.setVisible(true);
			mMessageThreadActions.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Refreshes only the title and icon. Unlike setupViews, it leaves the panel and the
	 * controllers alone.
	 */
	private void updateTitleBar() {
		if (isContactAddressAvailable()) {
			mActivityTitle.setTitle(mName);
			setIconVisibleIfVippieNumber();
		} else {
			mActivityTitle.setIconVisible(false);
		}
    }

	/**
	 * The presence icon is shown only for addresses the sync manager knows as Vippie numbers, and
	 * never for external threads.
	 */
	private void setIconVisibleIfVippieNumber() {
		SipContactsSynchronizationManager scsm = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
		if (scsm.isVippieNumber(mAddress) && !isExternalThread(mLogin)) {
			mActivityTitle.setIconVisible(true);
		} else {
			mActivityTitle.setIconVisible(false);
		}
	}

	/**
	 * True when mLogin starts with "int". A null mLogin counts as not external.
	 */
	private boolean isExternalThread(String login) {
		return mLogin == null ? false : mLogin.startsWith("int");	
	}

	/**
	 * The fetch runs on its own thread, and the result is handed to mHandler through
	 * MSG_SET_ENTRIES. Incoming messages are marked read on the same thread after the message is
	 * posted. When showMessage is true, a loading text is shown first.
	 */
	private void setEntries(final int type, final String address, final boolean showMessage) {
		if (showMessage) {
			setMessage(R.string.msg_loading);
		}
		Thread entriesSetter = new Thread() {
		    public void run() {
			mMessages = mMessageRepository.fetch(type, address);
			mHandler.sendEmptyMessage(MSG_SET_ENTRIES);
			markAllMessagesAsRead();
		    }
		};
		entriesSetter.start();
    }

	/**
	 * Coalesces refresh requests. Worked example: if a change arrives while a fetch is running,
	 * only mEntriesRefreshScheduled is set. handleEntriesSet then clears the blocked flag and
	 * starts exactly one more fetch, however many changes arrived in the meantime.
	 */
	private void scheduleEntriesRefresh() {
		synchronized (this) {
			if (mEntriesRefreshBlocked) {
				mEntriesRefreshScheduled = true;
			} else {
				mEntriesRefreshBlocked = true;
				mEntriesRefreshScheduled = false;
				setEntriesIfPossible(false);
			}
		}
	}

	/**
	 * Called from handleEntriesSet after finishEntriesRefresh, so the flag is already clear and
	 * scheduleEntriesRefresh starts a fetch instead of rescheduling.
	 */
	private void startEntriesRefreshIfScheduled() {
		synchronized (this) {
			if (mEntriesRefreshScheduled) {
				scheduleEntriesRefresh();
			}
		}
	}
	
	private void finishEntriesRefresh() {
		synchronized (this) {
			mEntriesRefreshBlocked = false;
		}
	}

	/**
	 * Only incoming messages (direction 0) that are still unread are changed. Each is written back
	 * to the repository one at a time.
	 */
	private void markAllMessagesAsRead() {
		for (com.jalvatra.messages.Message msg : mMessages) {
			if (msg.getDirection() == 0 && !msg.isRead()) {
				msg.setAsRead(true);
				mMessageRepository.modify(msg);
			}
		}
	}
	
	protected void setListVisibility(int visibility) {
		getListView().setVisibility(visibility);
	}
	
	protected void setMessageViewVisible(boolean state) {
		if (state) {
			mMessageView.setVisibility(View.VISIBLE);
		} else {
			mMessageView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A null text hides both the banner container and the text. Any other text shows them.
	 */
	protected void setMessage(String message) {
		if (message == null) {
			setMessageViewVisible(false);
			mMessage.setVisibility(View.GONE);
		} else {
			setMessageViewVisible(true);
			mMessage.setVisibility(View.VISIBLE);
		}
		mMessage.setText(message);
	}
	
	/**
	 * Resource id 0 means hide; any other id is shown as the banner text.
	 */
	protected void setMessage(int messageId) {
		if (messageId == 0 ) {
			setMessageViewVisible(false);
			mMessage.setVisibility(View.GONE);
		} else {
			setMessageViewVisible(true);
			mMessage.setVisibility(View.VISIBLE);
		}
		mMessage.setText(messageId);
	}

	/**
	 * Both send and attachment first try to take a recipient from the contact panel when none is
	 * set. Text is sent only when canPerformSipAction allows it. After a successful dispatch the
	 * editor is cleared.
	 */
	@Override
	public void onClick(View v) {
        
	    if (v == mMessageSendButton) {
			if(!isContactAddressAvailable()){
				extractContactAddressFromContactInputPanel();
				updatePresenceStatus();
			}
	    	String messageText = mMessageEditText.getText().toString();
	    	if(canPerformSipAction()){
			    mMessageSendHandler.sendMessage(messageText);
			    updateViewsAfterMessageSend();
	    	}

	    } else if (v == mMessageAddAttachment) {
			if(!isContactAddressAvailable()){
				extractContactAddressFromContactInputPanel();
				updatePresenceStatus();
			}
	    	// The attachment popup is allowed for known Vippie numbers or threads with a login,
	    	// but not for external "int" logins. Otherwise a toast says the peer cannot receive
	    	// it. The popup is posted after the keyboard is hidden so it is placed against the
	    	// resized window.
	    	if ( isContactAddressAvailable() && !"".equals(mAddress)) {
	    		
    			SipContactsSynchronizationManager scsmgr = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
    			boolean isSint = false;
		    	if (!StringUtils.isNullOrEmpty(mLogin)) {
		    		isSint = mLogin.startsWith("int");
		    	}
		    	
		    	
		    	if ((scsmgr.isVippieNumber(mAddress) || !StringUtils.isNullOrEmpty(mLogin)) && !isSint) {
	    				hideKeyboard();
	    				mHandler.post(new Runnable() {
							@Override
							public void run() {
					    		if(canPerformSipAction()){
									showAttachmentsActions(mContext, mMessageAddAttachment);
					    		}
							
							}
						});
		    	} else {
		    		String msg = String.format(getString(R.string.message_not_vippie), getString(R.string.app_name));
		    		Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		    		toast.show();
		    	}
	    	}
	    } else if (v == mMessageThreadActions) {
	    	showMessagesThreadActions(mContext, mMessageThreadActions);
	    } else if (v == mMessageToggleEmotIconsPicker) {
	    	boolean visible = isEmotIconsPickerVisible();
	    	setEmotIconsPickerVisible(!visible);
	    } else if (v == mMessage) {
	    	// simulate a tap on the edit text so the keyboard opens
	    	mMessageEditText.requestFocus();
	    	mMessageEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
	    			SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
	    	mMessageEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
	    			SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
	    }
	}

	/**
	 * SIP actions need either registration or a start from a push notification. The failure toast
	 * is posted through mHandler because the geolocation callback may call this off the main
	 * thread.
	 */
	private boolean canPerformSipAction() {
		boolean isRegistered = VippieApplication.getSipManager().isRegistered();
		boolean isStartedFromPush = VippieApplication.getSipManager().isStartedFromPushNotification();
		if (!isRegistered && !isStartedFromPush) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(mContext,
							mContext.getText(R.string.registration_problem_with_internet_connection),
							Toast.LENGTH_LONG);
					toast.show();
				}
			});
			return false;
		}
		return true;
	}

    /**
     * Keeps the text being sent in a field, then lets AddressHandleDispatcher call the SIP, XMPP
     * or unresolved method for the prefixed address.
     */
    private class MessageSendHandler implements IAddressHandler {
	private String mMessage;
	private final AddressHandleDispatcher mAddressHandleDispatcher;

	public MessageSendHandler() {
	    mAddressHandleDispatcher = new AddressHandleDispatcher();
	}

	public synchronized void sendMessage(String message) {
	    mMessage = message;
	    String address = appendAddressHandleDispatcherPrefix(mAddress);
	    mAddressHandleDispatcher.dispatch(address, this);
	}

	/**
	 * The record is stored first as unsent with a fresh confirmation id, so it appears in the
	 * thread before any network result. The text sent is the record's Vippie confirmation id
	 * followed by the text. provideUriToSend may set mLogin as a side effect. Send errors are only
	 * logged.
	 */
	@Override
	public void handleAsSipAddress(String address) {
		boolean sent = false;
	    
	    SipUri.parse(address);
	    String login  = provideUriToSend().getUser();
	    com.jalvatra.messages.Message message = MessageRepositoryHelper.addOutgoingMessageToRepository(mAddress, mMessage, login, 0, sent, com.jalvatra.messages.Message.createOnOutgoingMessageConfirmationId());

	    if (message != null) {
		Log.v(String.format("Sending message to: %s", address));
		
		try {			    	
		    sent = MessagesActivity.this.sendMessage(message.getVippieConfirmationId() + mMessage, message.getConfirmationId());
		    Log.v(String.format("SIP message sent: %b", sent));
		} catch (Exception ex) {
			Log.w("Error while sending message: " + ex);
		    }
	    }
	}

	/**
	 * Marks the record as failed to send, keyed by its address and confirmation id.
	 */
	private void handleMessageSentError(com.jalvatra.messages.Message msg) {
		VippieApplication.getMessagesRepository().confirmMesssageSent(msg.getAddress(), msg.getConfirmationId(), false);
	}
	
	/**
	 * XMPP sends use the raw mAddress, not the prefixed dispatch address.
	 */
	@Override
	public void handleAsXmppAddress(String address) {
	    tryToSendAsXmppMessage(mAddress, mMessage);
	}

	@Override
	public void handleUnresolvedAddress(String address) {
	    Log.e("MessagesActivity - unresolved address: " + address);
	}
    }

    /**
     * Resending takes over the message's login into mLogin, so provideUriToSend targets the same
     * login the message was first sent to.
     */
    private class MessageResendHandler implements IAddressHandler {
		private com.jalvatra.messages.Message mMessage;
		private final AddressHandleDispatcher mAddressHandleDispatcher = new AddressHandleDispatcher();

		public synchronized void resendMessage(com.jalvatra.messages.Message message) {
			mMessage = message;
			String login = message.getLogin();
			if (!StringUtils.isNullOrEmpty(login)) {
				mLogin = login;
			}
			mAddressHandleDispatcher.dispatch(appendAddressHandleDispatcherPrefix(mAddress), this);
		}
	
		/**
		 * The stored body is unescaped because sendMessage escapes it again, and a delivered id
		 * rebuilt from the raw id is put in front of it. The send is tried only while registered.
		 * On success the record is marked sent, given the current time and saved, and the thread
		 * is reloaded.
		 */
		@Override
		public void handleAsSipAddress(String address) {
			boolean sent = false;
	
			String messageText = MessageBodyEscapingHelper.unescape(mMessage.getBody());
			String confirmationId = mMessage.getConfirmationId();
			
			String id = mMessage.getRawVippieIDid();
			String deliveredId = com.jalvatra.messages.Message.createOnOutgoingMessageConfirmationId(id);
			messageText = deliveredId + messageText;
			
			boolean isRegistered = VippieApplication.getSipManager().isRegistered();
			if (isRegistered) {
				Log.v(String.format("Resending SIP message %s", messageText));
				sent = sendMessage(messageText, confirmationId);
				Log.v(String.format("SIP message resent: %b", sent));
			}
			if (sent) {
				mMessage.setAsSent(true);
				mMessage.setDate(Calendar.getInstance().getTime());
				mMessageRepository.modify(mMessage);
				scheduleEntriesRefresh();
			}
		}
	
		@Override
		public void handleAsXmppAddress(String address) {
			tryToResendAsXmppMessage(mAddress, mMessage);
		}
	
		@Override
		public void handleUnresolvedAddress(String address) {
			Log.e("MessagesActivity - unresolved address: " + address);
		}
    }

    /**
     * Maps the dispatch result to a repository type: 0 for SIP addresses, 1 for XMPP ones.
     * Unresolved addresses are only logged.
     */
    private class EntriesSetHandler implements IAddressHandler {
	private boolean mShowMessage;
	private final AddressHandleDispatcher dispatcher;

	public EntriesSetHandler() {
	    dispatcher = new AddressHandleDispatcher();
	}

	public synchronized void setEntries(String address, boolean showMessage) {
	    mShowMessage = showMessage;
	    dispatcher.dispatch(address, this);
	}

	@Override
	public void handleAsSipAddress(String address) {
		Log.d("MessagesActivity handle as sip address");
	    MessagesActivity.this.setEntries(0, address, mShowMessage);
	}

	@Override
	public void handleAsXmppAddress(String address) {
	    MessagesActivity.this.setEntries(1, address, mShowMessage);
	}

	@Override
	public void handleUnresolvedAddress(String address) {
	    Log.e("MessagesActivity - unresolved address: " + address);
	}
    }
    
    /**
     * Typing INFOs need a non-empty address and are skipped when the target uri starts with "int".
     */
    private void sendTyping(boolean booleanstate){
   	 		String customTag = null;
   	 		if (isContactAddressAvailable() && !"".equals(mAddress)) {
   	 			SipUri toUri = provideUriToSend();
   	 			if (!toUri.getUriString().startsWith("int")) {
   	 				if (booleanstate) {
    	 				
    	 				VippieApplication.getSipManager().getMassagesManager().sendInfo(TYPING_START, "info/typing+xml", customTag, toUri);
    			    } else {
    			    	VippieApplication.getSipManager().getMassagesManager().sendInfo(TYPING_STOP, "info/typing+xml", customTag, toUri);
    			    }
   	 			}

   	 		}
}

	/**
	 * Returns false for null text or text that is blank once its confirmation mark is removed. For
	 * non-"int" targets, the id is taken out of the marked text, the plain text is escaped and a
	 * fresh mark is built from the same id. A messages-type setting of 1 wraps the text in CPIM,
	 * with a From taken from the SIP profile (null when there is no profile); anything else sends
	 * text/plain. The return value is the messages manager's send result.
	 */
	private boolean sendMessage(String messageText, String confirmationId) {
	
		boolean sendMessage;
	    if ((messageText == null) || (com.jalvatra.messages.Message.trimConfirmationMark(messageText).trim().equals(""))) {
	    	sendMessage = false;
	    } else {
	    	SipUri toUri = provideUriToSend();
	    	String id = com.jalvatra.messages.Message.getVippieIDId(messageText);
	    	String text = com.jalvatra.messages.Message.trimConfirmationMark(messageText); 
			if (!toUri.getUriString().startsWith("int")) {
				String escapedText = MessageBodyEscapingHelper.escape(text);
				String deliveredId = com.jalvatra.messages.Message.createOnOutgoingMessageConfirmationId(id);
				text = deliveredId + escapedText;
			}
			ISipMessagesManager.Message msg = null;
			if (VippieApplication.getSettings().getMessageType() == 1) {
				Log.d("Send message format: Message/CPIM");
				SipUri fromUri = null;
				SipProfile profile = VippieApplication.getSipManager().getSipProfile();
				if (profile != null) {

					fromUri = new SipUri(profile.userName, profile.proxy, profile.displayName, "");
				}
				msg = new MessageCPIM().generate(toUri, fromUri, Calendar.getInstance().getTime(), text);
			} else {
				Log.d("Send message format: Text/Plain");
				msg = new ISipMessagesManager.Message("text/plain", toUri, null, text);
			}
			sendMessage = VippieApplication.getSipManager().getMassagesManager().sendMessage(msg, confirmationId);
		}
	    return sendMessage;
	}
	
	/**
	 * Without a login, the address is converted by changeToVippieCall and the resulting user is
	 * cached in mLogin, so later calls take the else branch. With a login, that login becomes the
	 * user while the host and params come from the address. The destination host is then adjusted
	 * by getProperDestinationHost.
	 */
	private SipUri provideUriToSend(){
		SipUri toUri = SipUri.create(mAddress, "", mAddress, "");
		if (StringUtils.isNullOrEmpty(mLogin)) {
		    toUri = VippieApplication.changeToVippieCall(toUri, true);
		    // set login
		    mLogin = toUri.getUser();
		}else{
			toUri = SipUri.create(mLogin, toUri.getHost(), mAddress, toUri.getParams());
		}
	   return VippieApplication.getProperDestinationHost(toUri);
	}
	
	/**
	 * The local variable shadows the field. The field is returned when it is set, and otherwise
	 * the sync manager's Vippie login for mAddress.
	 */
	private String provideLoginToSend(){
		String mLogin;
	    if (!StringUtils.isNullOrEmpty(this.mLogin)) {
	    	mLogin = this.mLogin;
		} else {
			SipContactsSynchronizationManager scsm = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
			mLogin = scsm.getVippieLoginForNumber(mAddress);
		}
	    return mLogin;
	}
	
	/**
	 * The upload response string becomes the attachment id, parsed as a long, and the message body
	 * is built from it. Images always go as text/plain; other types use CPIM when the
	 * messages-type setting is 1. vippieConfId is put before the body in both formats.
	 */
	private boolean sendAttachmentMessage(String attachmentId, String confirmationId, int type, String extension, String vippieConfId) {
		
		boolean sent;
	    if ((attachmentId == null)&&(type!=MessageAttachment.IMAGE)) {
	    	sent = false;
	    } else {
	    	SipUri toUri = provideUriToSend();
			String messageBody = AttachmentManager.buildAttMessage(Long.parseLong(attachmentId), type, extension);
			ISipMessagesManager.Message msg = null;
				if ((type != com.jalvatra.messages.Message.AttachmentType.IMAGE) && (VippieApplication.getSettings().getMessageType() == 1)) {
					Log.d("Send message format: Message/CPIM");
					SipUri fromUri = null;
					SipProfile profile = VippieApplication.getSipManager().getSipProfile();
					if(profile != null) {
						fromUri = new SipUri(profile.userName, profile.proxy, profile.displayName, "");
					}
					msg = new MessageCPIM().generate(toUri, fromUri, Calendar.getInstance().getTime(), vippieConfId + messageBody);
				} else {
					Log.d("Send message format: Text/Plain");
					msg = new ISipMessagesManager.Message("text/plain", toUri, null, vippieConfId + messageBody);
			   }
				sent = VippieApplication.getSipManager().getMassagesManager().sendMessage(msg, confirmationId); 
		    }
	    return sent;
	}
	
	/**
	 * The location is stored as an outgoing attachment record first and then sent as text/plain
	 * with its Vippie confirmation id in front. An encoding failure is logged and returns false.
	 */
	private boolean sendLocationMessage(JSONArray messageJson) {
		boolean sendMessage;
		try {
			String messageBody = GeolocationManager.buildLocationMessage(messageJson);
			com.jalvatra.messages.Message message = MessageRepositoryHelper.addOutgoingAttachmentToRepository(mAddress, messageBody, provideLoginToSend(), 0, false, com.jalvatra.messages.Message.createOnOutgoingMessageConfirmationId());
			
			Log.d("Sending location message in format: Text/Plain");
			ISipMessagesManager.Message msg = new ISipMessagesManager.Message("text/plain", provideUriToSend(), null, message.getVippieConfirmationId() + messageBody);
			sendMessage = VippieApplication.getSipManager().getMassagesManager().sendMessage(msg, message.getConfirmationId());
		} catch (UnsupportedEncodingException e) {
			Log.e("MessageActivity cannot encode JSON location to base64");
			sendMessage = false;
		}
		return sendMessage;
	}
	
	/**
	 * Blank panel text changes nothing. Otherwise the number is normalised, a login found for it
	 * is adopted, and the contact, messages and views are loaded for the new address.
	 */
	private void extractContactAddressFromContactInputPanel() {
		EditText contactEditText = mContactInputPanel.getContactEditText();
		String contactAddress = contactEditText.getText().toString();
		if (!contactAddress.trim().equals("")) {
			contactAddress = SipContactsSynchronizationManager.prepareNumber(contactAddress);
			mAddress = contactAddress;
			String login = provideLoginToSend();
			if (!StringUtils.isNullOrEmpty(login)){
				mLogin = login;
			}
			mName = VippieApplication.getDisplayName(contactAddress);
			setupContact();
			setEntriesIfPossible(true);
			setupViews();
		}
	}

	/**
	 * Clearing focus fires the focus listener, so a typing stop follows each send.
	 */
	private void updateViewsAfterMessageSend() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(mMessageEditText.getWindowToken(), 0);
	    mMessageEditText.setText("");
	    mMessageEditText.clearFocus();
	}

    /**
     * Only SIP (0) and XMPP (1) changes trigger a refresh. The call may come from any thread,
     * which the synchronized refresh methods allow.
     */
    @Override
    public void onMessageRepositoryChanged(int type) {
	switch (type) {
	case 0:
	case 1:
	    scheduleEntriesRefresh();
	}
    }

	/**
	 * A single changed message is posted to mHandler, so the adapter row is updated on the main
	 * thread.
	 */
	@Override
	public void onMessageChanged(com.jalvatra.messages.Message message) {
		switch (message.getType()) {
			case 0:
			case 1:
				android.os.Message msg = mHandler.obtainMessage(MSG_UPDATE_ENTRY,
						message);
				mHandler.sendMessage(msg);
		}
    }

    /**
     * A touch scroll holds back data-set notifications so the rows do not jump under the finger.
     * Reaching idle re-enables them and flushes any pending one. Fling changes neither.
     */
    private class ListScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
				setDataChangeNotificationsEnabled(false);
			}
			if (scrollState == SCROLL_STATE_IDLE) {
				setDataChangeNotificationsEnabled(true);
			}
		}
    }
    
	/**
	 * The picked video is copied into the attachments folder under a new local id with ".mp4". The
	 * id is parsed back from that path, and the outgoing record is stored before the upload. The
	 * task returns the upload response with the record's confirmation ids, or {"-1"} when the copy
	 * fails.
	 */
	private class VideoAttachmentSender extends
			AsyncTask<String, Void, String[]> {
		@Override
		protected String[] doInBackground(String... params) {
			
			Uri videoFileUri = Uri.fromFile(new File("/sdcard/Vippie/attachments/",
					AttachmentManager.generateLocalAttId() + ".mp4"));
			Boolean copied = AttachmentManager.copyFile(params[0],videoFileUri.getPath() );
			if(copied){
				String attachmentId = AttachmentManager
						.parseAttachmentIdFromPath(videoFileUri.getPath());
				String messageBody = AttachmentManager.buildAttMessage(
						Long.parseLong(attachmentId),
						1, ".mp4");
				
				com.jalvatra.messages.Message message = MessageRepositoryHelper.addOutgoingAttachmentToRepository(mAddress, messageBody, params[1],
						0, false, com.jalvatra.messages.Message.createOnOutgoingMessageConfirmationId());

				String response = VippieApplication.getSipManager().getAttachmentManager().sendFile(videoFileUri.getPath(), params[1], "video/mp4"); 
					
				String[] result = new String[] {response, message.getConfirmationId(), message.getVippieConfirmationId()};
				return  result;
			} else {
				return new String[]{"-1"};
			}
		}

		@Override
		protected void onPostExecute(String[] parameters) {
			// A response longer than three characters is taken as the uploaded attachment id and
			// announced to the peer. A shorter one marks the record as failed, except "-1", which
			// means the copy failed and no record exists. Example: "999" has length 3, so the
			// record is marked failed and handleAttachmentResponse shows the memory toast.
			super.onPostExecute(null);
			
			if (parameters[0].length() > 3) {
			    Log.d("Messages activity: sending sms with video attachment");
				sendAttachmentMessage(parameters[0], parameters[1], 1, ".mp4", parameters[2]); 	    
			} else if (!parameters[0].equals("-1")) {
			    VippieApplication.getMessagesRepository().confirmMesssageSent("", parameters[1], false);
			}
			handleAttachmentResponse(parameters[0]);	
		}
		    
	}
	
	/**
	 * The recorder already wrote into the attachments folder, so the path is used as is. The type
	 * sent is 2 with ".3gp", and the upload MIME type is "audio/mpeg".
	 */
	private class AudioAttachmentSender extends
			AsyncTask<String, Void, String[]> {
		@Override
		protected String[] doInBackground(String... params) {
			String attachmentId = AttachmentManager
					.parseAttachmentIdFromPath(params[0]);
			String messageBody = AttachmentManager.buildAttMessage(
					Long.parseLong(attachmentId), 2, ".3gp");
			com.jalvatra.messages.Message message = MessageRepositoryHelper.addOutgoingAttachmentToRepository(mAddress, messageBody, params[1],
					0, false, com.jalvatra.messages.Message.createOnOutgoingMessageConfirmationId());

			String response = VippieApplication.getSipManager().getAttachmentManager().sendFile(params[0], params[1], "audio/mpeg"); 
		    
			String[] result = new String[] {response, message.getConfirmationId(), message.getVippieConfirmationId()};
			return  result;
		}

		@Override
		protected void onPostExecute(String[] parameters) {
			super.onPostExecute(null);
			// Responses of three characters or fewer mean the upload failed: the "999" toast is
			// checked and the record is marked as not sent.
			if (parameters[0].length() > 3) {
				 Log.d("Messages activity: sending sms with audio attachment");
				sendAttachmentMessage(parameters[0], parameters[1], 2, ".3gp", parameters[2]); 	    
			} else {
				handleAttachmentResponse(parameters[0]);
				 VippieApplication.getMessagesRepository().confirmMesssageSent("", parameters[1], false);
			}
		}   
	}
	
	/**
	 * Uploads the cropped image with type 0 and ".jpg" as "image/jpeg". The result is handled the
	 * same way as audio.
	 */
	private class ImageAttachmentSender extends
			AsyncTask<String, Void, String[]> {
		@Override
		protected String[] doInBackground(String... params) {
			String attachmentId = AttachmentManager
					.parseAttachmentIdFromPath(params[0]);
			String messageBody = AttachmentManager.buildAttMessage(
					Long.parseLong(attachmentId), 0, ".jpg");
			com.jalvatra.messages.Message message = MessageRepositoryHelper.addOutgoingAttachmentToRepository(mAddress, messageBody, params[1],
					0, false, com.jalvatra.messages.Message.createOnOutgoingMessageConfirmationId());

			String response = VippieApplication.getSipManager().getAttachmentManager().sendFile(params[0], params[1], "image/jpeg");

			String[] result = new String[] {response, message.getConfirmationId(), message.getVippieConfirmationId()};
			return  result;
		}

		@Override
		protected void onPostExecute(String[] parameters) {
			super.onPostExecute(null);
			 
			 if (parameters[0].length() > 3) {
				 Log.d("Messages activity: sending sms with image attachment");
				 sendAttachmentMessage(parameters[0], parameters[1], 0,".jpg", parameters[2]);
			 } else {
				 handleAttachmentResponse(parameters[0]);
				 VippieApplication.getMessagesRepository().confirmMesssageSent("", parameters[1], false);
			 }
		}   
	}
	
	/**
	 * Parses the address lazily, as an XmppUri for type 1 and as a SipUri for anything else, and
	 * keeps it until onNewIntent clears it.
	 */
	private com.jalvatra.util.Uri getCurrentUri() {
		if (mCurrentUri == null) {
			switch (mMessagesType) {
				case 1:
					mCurrentUri = XmppUri.parse(mAddress);
					break;
				default:
					mCurrentUri = setCurrentHostIfNeeded(SipUri.parse(mAddress));
					break;
			}
		}
		return mCurrentUri;
	}

    /**
     * Returns uri as given.
     */
    private SipUri setCurrentHostIfNeeded(SipUri uri) {
    	return uri;
    }

	/**
	 * The scheme of the current uri picks the presence source. SIP presence is read only for known
	 * Vippie numbers. setSipPresence then also runs for any such address. All title updates are
	 * posted to mHandler, because listener callbacks may arrive off the main thread.
	 */
	private void updatePresenceStatus() {
	    Log.d("MessagesActivity update presence called");
	    com.jalvatra.util.Uri currentUri = getCurrentUri();
	    if (currentUri != null) {
			if ("xmpp".equals(currentUri.getScheme())) {
			    updateXmppPresenceStatus((XmppUri) currentUri);
			}
			if ("sip".equals(currentUri.getScheme())) {
				if(VippieApplication.getSipManager().getSipContactsSynchronizationManager().isVippieNumber(mAddress)){
					updateSipPresenceStatus((SipUri) currentUri);
				}
			}
			if(mAddress != null){
				if(VippieApplication.getSipManager().getSipContactsSynchronizationManager().isVippieNumber(mAddress)){
					setSipPresence(mAddress);
				}
			}

		}
    }

	/**
	 * The presence uri is built from the Vippie login for the number and the server that
	 * SipServersManager assigns to that login. Both the icon and the text are posted to the title.
	 */
	private void setSipPresence(String contactAddress) {
		Log.v("MessagesActivity :setSipPresence of "+contactAddress);
		ISipPresenceManager mgr = VippieApplication.getSipManager().getPresenceManager();
		SipContactsSynchronizationManager cmgr = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
		
		if(contactAddress != null){
			String login = cmgr.getVippieLoginForNumber(contactAddress);
			SipUri sipUri = SipUri.create(login, SipServersManager.getServerForLogin(login), "", "");
			if(sipUri != null) {
		   		ISipPresenceManager.PresenceInfo info = mgr.getPresenceInfo(sipUri);
		   		
		   		Log.d("Regualr Contact entry: sipuri: "+sipUri.toString() + "presence status: "+info.getPresenceStatus());
				int iconResId = info.getSipPresenceIconResource();
				android.os.Message msg = mHandler.obtainMessage(MSG_UPDATE_PRESENCE_ICON, iconResId, 0);
				mHandler.sendMessage(msg);
				msg = mHandler.obtainMessage(MSG_UPDATE_PRESENCE_TEXT, info.getPresenceText());
				mHandler.sendMessage(msg);
			}
		}
	}
	
    /**
     * Reads the presence manager's info for this uri and posts its icon and text to the title.
     */
    private void updateSipPresenceStatus(SipUri uri) {
		ISipPresenceManager.PresenceInfo info =
			VippieApplication.getSipManager().getPresenceManager().getPresenceInfo(uri);
		Log.v(String.format("SipPresence %s - %s", uri, info));
		int iconResId = info.getSipPresenceIconResource();
		android.os.Message msg = mHandler.obtainMessage(MSG_UPDATE_PRESENCE_ICON, iconResId, 0);
		mHandler.sendMessage(msg);
		msg = mHandler.obtainMessage(MSG_UPDATE_PRESENCE_TEXT, info.getPresenceText());
		mHandler.sendMessage(msg);
    }
    
	/**
	 * XMPP presence updates only the icon. No presence text is posted for XMPP threads.
	 */
	private void updateXmppPresenceStatus(XmppUri uri) {
		XmppPresence presence = VippieApplication.getXmppManager().getContactsRepository().getPresence(uri.getUriString());
		int iconResId = XmppPresence.getIconForPresence(presence.getPresence());
		android.os.Message msg = mHandler.obtainMessage(MSG_UPDATE_PRESENCE_ICON, iconResId, 0);
		mHandler.sendMessage(msg);
    }
    
	/**
	 * A list dialog offering the same five attachment sources as the popup. The item position
	 * selects the action: 0 gallery, 1 audio, 2 camera, 3 video, 4 location.
	 */
	private void AttachemntChooseDialog() {
		String[] items = {getString(R.string.message_att_picture),
				   getString(R.string.message_att_audio_from_record),
				   getString(R.string.message_att_picture_from_camera),
				   getString(R.string.message_att_video_from_record),
				   getString(R.string.message_att_location)
				   };

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.message_att_title);

	    builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
	        public void onClick( DialogInterface dialog, int item ) {
		    switch(item){ 
		    case 0: // picture from gallery
			 startImageGaleryChooseIntent();
			break;  
			
		    case 1: // audio record
			startAudioRecordIntent();
			break;
			
		    case 2: // picture from camera
			startImageCaptureIntent();
			break;  
			
		    case 3: // video record
			startVideoRecordIntent();
			break;  
			
		    case 4: // location
			startLocationIntent();
		    }
		    }
	    });

	    AlertDialog dialog = builder.create();
	    dialog.show();
		}
	
	/**
	 * The map result comes back through PICK_LOCATION_FROM_MAPS as markers plus zoom.
	 */
	private void startLocationIntent() {
		Intent intent = new Intent(this, MapActivity.class);
		// extra param intent_markers is only for known, that we want markers on map 
		intent.putExtra("intent_markers", true);
		startActivityForResult(intent, PICK_LOCATION_FROM_MAPS);
	}

	/**
	 * The camera writes to one fixed file in the external storage root, so each capture overwrites
	 * the previous one. If no camera app exists, the exception is only printed.
	 */
	private void startImageCaptureIntent() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		mPhotoImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_sms_img.jpg"));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoImageUri);
		try {
			startActivityForResult(intent, PICK_IMAGE_FROM_CAMERA);
		} catch (ActivityNotFoundException e1) {
			e1.printStackTrace();
		}
	}
	
	private void startImageGaleryChooseIntent() {
		Intent intent = new Intent();
        try {
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_IMAGE_FROM_FILE);
		} catch (ActivityNotFoundException e1) {
			e1.printStackTrace();
		}				
	}
	
	/**
	 * Crops mPhotoImageUri into a new file named with a fresh local attachment id, so each sent
	 * image has its own file. The result arrives as CROP_FROM_CAMERA.
	 */
	private void startImageCropIntent() {
		Intent intent  = new Intent(this, CropImageActivity.class);
		 intent.setDataAndType(mPhotoImageUri, "image/jpeg");
		 setCropIntentDimensions(intent);
		 intent.putExtra("scale", true);
		mCropedImageUri = Uri.fromFile(new File("/sdcard/Vippie/attachments/", AttachmentManager.generateLocalAttId() + ".jpg"));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mCropedImageUri);
		startActivityForResult(intent, CROP_FROM_CAMERA);
	
	}
	
	/**
	 * 800 by 600 reduces to 4:3, which is the same ratio as aspect 8:6, so the crop frame and the
	 * output size agree. Subclasses can override this to change both.
	 */
	protected void setCropIntentDimensions(Intent intent) {

		// Dimensions of crop image.
		intent.putExtra("outputX", 800);
		intent.putExtra("outputY", 600);
		
		// Aspect ratio (W/H) of crop image.
		intent.putExtra("aspectX", 8);
		intent.putExtra("aspectY", 6);
	}

	/**
	 * The recorder gets a 30 duration limit and a target path under a new local attachment id. It
	 * returns that path in the "path" extra.
	 */
	private void startAudioRecordIntent() {
		Intent record = new Intent(getApplicationContext(), AudioRecordActivity.class);
		record.putExtra("durationLimit", 30);
		record.putExtra("fileSavePath", Uri.fromFile(new File("/sdcard/Vippie/attachments/",
				AttachmentManager.generateLocalAttId() + ".3gp")).getPath());
		startActivityForResult(record, PICK_AUDIO_FROM_RECORD);			
	}
	
	/**
	 * MediaStore's duration limit is in seconds, so recordings stop at 10 seconds.
	 */
	private void startVideoRecordIntent() {
		Intent record = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		record.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
		startActivityForResult(record, PICK_VIDEO_FROM_RECORD);			
	}
	
	/**
	 * Only the response "999" produces user feedback. Other failure codes are silent here.
	 */
	private void handleAttachmentResponse(String response) {
	    if ("999".equals(response)) {
			Toast tost = Toast.makeText(mContext, "Problem with memory during attachment send", Toast.LENGTH_SHORT);
			tost.show();
	    }
	}

    /**
     * These AUDIO/VIDEO/IMAGE values (1, 2, 3) are separate from the numeric types given to
     * buildAttMessage, where image is 0, video 1 and audio 2.
     */
    private class MessageAttachment {
    	public final static int AUDIO = 1;
    	public final static int VIDEO = 2;
    	public final static int IMAGE = 3;
    	
    	private String mPath;
    	private int mType;

    	public MessageAttachment(String path, int type) {
    		mPath = path;
    		mType = type;
    	}

    	public String getPath() {
    		return mPath;
    	}

    	public void setUri(String path) {
    		this.mPath = path;
    	}

    	public int getType() {
    		return mType;
    	}	

    	public void setType(int type) {
    		mType = type;
    	}
    	
    }
     
	/**
	 * Connection changes refresh the list without counting as a row-count change, so they wait
	 * during touch scrolls.
	 */
	private class XmppListener extends XmppListenerStub {
	    @Override
	    public void onConnected(XmppAccount account) {
		notifyDataSetChanged(false);
	    }

	    @Override
	    public void onDisconnected(XmppAccount account) {
		notifyDataSetChanged(false);
	    }
	}
	
	/**
	 * Contact changes refresh the list, and any presence change recomputes the title presence.
	 */
	private class XmppContactsListener implements IXmppContactsRepository.IXmppContactsRepositoryListener {
	    @Override
	    public void onContactsChanged(IXmppContactsRepository repository) { }

	    @Override
	    public void onContactChanged(IXmppContactsRepository repository, XmppContact contact) {
		notifyDataSetChanged(false);
	    }

	    @Override
	    public void onPresenceChanged(IXmppContactsRepository repository, XmppContact contact,
		    XmppPresence presence) {
		updatePresenceStatus();
	    }
	    
	    @Override
	    public void onPresencesChanged(IXmppContactsRepository repository) {
		updatePresenceStatus();
	    }

	    @Override
	    public void onVCardChanged(XmppContactsRepository xmppContactsRepository, XmppContact contact,
		    XmppVCard vCard) { }

    }
	
	/**
	 * Any single or bulk SIP presence change recomputes the title presence. Permission and alc
	 * callbacks are ignored.
	 */
	private class SipPresenceListener implements ISipPresenceManager.ISipPresenceListener {

		@Override
		public void onPresenceChanged(SipUri from, int status, String statusText) {
			updatePresenceStatus();
		}
	
		@Override
		public void onAllPresencesChanged() {
			updatePresenceStatus();
		}
		
		@Override
		public void onPresenceSubscriptionRequestPermissionChanged(SipUri from, int permission) {
		}
		@Override
		public void onPresenceHasAlc(SipUri from, String alc) {
		}
		
	}

    /**
     * Re-enabling flushes a notification that was requested while notifications were off.
     */
    private synchronized void setDataChangeNotificationsEnabled(boolean enabled) {
    	mDataSetChangedNotificationEnabled = enabled;
    	if (enabled && mDataSetChangedNotificationRequested) {
    		notifyDataSetChanged(false);
    	}
    }

	/**
	 * Worked example: during a touch scroll, a progress update calls this with false, so only the
	 * request flag is set. At idle, setDataChangeNotificationsEnabled(true) calls it again and the
	 * adapter is notified once. A call with true, after a fetch, notifies at once.
	 */
	private synchronized void notifyDataSetChanged(boolean entriesCountChanged) {
    	if (!entriesCountChanged && !mDataSetChangedNotificationEnabled) {
    		mDataSetChangedNotificationRequested = true;
    	} else {
    		mDataSetChangedNotificationRequested = false;
    		mListAdapter.notifyDataSetChanged();
    	}    	
	}

    /**
     * Upload progress is routed through mHandler so the adapter is notified on the main thread.
     */
    @Override
    public void onProgressChanged(Long id, int progress) {
		scheduleNotifyDataSetChangedOnMainThread();
    }

	private void scheduleNotifyDataSetChangedOnMainThread() {
		mHandler.sendEmptyMessage(MSG_NOTIFY_DATA_SET_CHANGED);
	}

	/**
	 * Replaces the current selection, or inserts at the cursor when nothing is selected. min and
	 * max are used because the selection start can be after its end. A trailing space keeps the
	 * next typed text apart from the emoticon string.
	 */
	@Override
	public void onEmotIconPicked(EmotIcons.Entry emotIcon) {
		Log.v("MessagesActivity onEmotIconPicked: " + emotIcon);
		
		int start = mMessageEditText.getSelectionStart();
        int end = mMessageEditText.getSelectionEnd();
        String emotString = emotIcon.emotString() + " " ;
        
        // replace the selection with the emoticon
        mMessageEditText.getText().replace(Math.min(start, end), Math.max(start, end), 
        		emotString, 0, emotString.length());
		
	}

	/**
	 * The toggle button's icon is switched together with the picker's visibility.
	 */
	private void setEmotIconsPickerVisible(boolean visible) {
		mEmotIconsPicker.setVisibility( visible ? View.VISIBLE : View.GONE);
		updateEmotIconsPickerButtonState(visible);
	}
	
	private void updateEmotIconsPickerButtonState(boolean visible) {
		int i = visible ? R.drawable.ic_emot_picker_off : R.drawable.ic_emot_picker_on;
		mMessageToggleEmotIconsPicker.setImageResource(i);
	}

	private boolean isEmotIconsPickerVisible() {
		return mEmotIconsPicker.getVisibility() == View.VISIBLE;
	}
	
 	/**
 	 * Queries the MediaStore DATA column for the uri to get a file path. The cursor is taken out
 	 * of activity management and closed here in finally. Any failure is logged and returns the
 	 * empty default.
 	 */
 	public String getPath(Uri uri) {
 	    String filePath = "";
 	    Cursor cursor = null;
	    try {
 		Log.d("MessagesActivity: checking attachment path: " + uri);
 		String[] projection = { MediaStore.Images.Media.DATA };
 		cursor = managedQuery(uri, projection, null, null, null);
 		stopManagingCursor(cursor);
 		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
 		cursor.moveToFirst();
 			
 		filePath = cursor.getString(column_index);
 		Log.d("MessagesActivity: checking attachment path resutl : " + filePath);

 	    } catch (Exception e) {
			Log.e("MessagesActivity: error obtaining attachment path ", e);
		    } finally {
		    	if (cursor != null) {
		    		cursor.close();
		    	}
		    }
 		return filePath;
 	}
 	
	/**
	 * Adds a "sip" or "xmpp" prefix when needed, according to mMessagesType. Other types return
	 * the address unchanged.
	 */
	private String appendAddressHandleDispatcherPrefix(String address) {
		switch (mMessagesType) {
		case 0:
			address = AddressHandleDispatcher.appendPrefixIfNeeded("sip", address);
			break;
		case 1:
			address = AddressHandleDispatcher.appendPrefixIfNeeded("xmpp", address);
			break;
		}
		return address;
	};

    /**
     * The account must be configured and then connected. Each missing step shows its own toast and
     * the message is not sent.
     */
    private void tryToSendAsXmppMessage(String address, String message) {
		IXmppManager manager = VippieApplication.getXmppManager();
		if (!manager.isAccountSet()) {
			showXmppAccountNotConfiguredError();
		} else if (!manager.isRegistered()) {
			showXmppAccountNotConnectedError();
		} else {
			VippieApplication.getXmppMessageSender().send(address, message);
		}
	}

    private void showXmppAccountNotConnectedError() {
		int errorMsgResId = R.string.xmpp_not_registered_error;
		Toast toast = Toast.makeText(this, errorMsgResId, Toast.LENGTH_LONG);
		toast.show();
    }

    private void showXmppAccountNotConfiguredError() {
		int errorMsgResId = R.string.xmpp_message_send_account_not_set_error;
		Toast toast = Toast.makeText(this, errorMsgResId, Toast.LENGTH_LONG);
		toast.show();
    }

	private void tryToResendAsXmppMessage(String address, com.jalvatra.messages.Message message) {
		IXmppManager manager = VippieApplication.getXmppManager();
		if (!manager.isAccountSet()) {
			showXmppAccountNotConfiguredError();
		} else if (!manager.isRegistered()) {
			showXmppAccountNotConnectedError();
		} else {
			VippieApplication.getXmppMessageSender().resend(message);
		}
	}

	// Popup menus section
	protected void showMessagesThreadActions(final Context context, final ImageButton threadActions) {
		// The popup is rebuilt on each open, so its contact-dependent buttons match the current
		// mContact. It is shown 140 pixels right of the button's centre and 60dp below its top,
		// and a touch outside dismisses it.
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = layoutInflater.inflate(R.layout.messages_thread_actions_popup, null);
		
		mMessageThreadActionsPw = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setThreadActionChooseListeners(context, mMessageThreadActionsPw, layout, isContact());
		setCustomPopupAtributes(mMessageThreadActionsPw);
		
		
		mMessageThreadActionsPw.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismissThreadActionChoosePopup();
			        return false;
				}
				return false;
			}
		});
		
		// Set absolute pixel location of popup.
		Rect rect = new Rect(); 
		threadActions.getGlobalVisibleRect(rect);
		
		int x = rect.centerX();
		int y = rect.top;
		int yMin = UIHelper.getDpAsPx(mContext, 60);
		
		Log.d("Contacts: clicked at x,y: " + x + " , " + y );
		mMessageThreadActionsPw.showAtLocation(threadActions, Gravity.NO_GRAVITY, x + 140, y + yMin);
	}

	/**
	 * A contact with id -1 is treated as not saved in the address book, so the popup offers add
	 * instead of info.
	 */
	protected boolean isContact() {
		return mContact != null && mContact.getId() != -1L;
	}

	private void dismissThreadActionChoosePopup() {
		mMessageThreadActionsPw.dismiss();
	}

	private void setThreadActionChooseListeners(Context context, PopupWindow threadActionsPw,
			View layout, boolean isContact) {
		
	    // Both call buttons take the user part of provideUriToSend, which may set mLogin. They
	    // pass mode 1 for audio and 2 for video. Each action dismisses the popup after running.
	    ImageView callAudio = (ImageView) layout.findViewById(R.id.messages_thread_actions_call);
	    ImageView callVideo = (ImageView) layout.findViewById(R.id.messages_thread_actions_video);
	    ImageView contactInfo = (ImageView) layout.findViewById(R.id.messages_thread_actions_info);
	    ImageView addContact= (ImageView) layout.findViewById(R.id.messages_thread_actions_add);
	    ImageView clearThread = (ImageView) layout.findViewById(R.id.messages_thread_actions_clear);

		callAudio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String address = provideUriToSend().getUser();
				makeCall( address, 1 );
				mMessageThreadActionsPw.dismiss();
			}
		});
		
		callVideo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String address = provideUriToSend().getUser();
		    	makeCall( address, 2);
				mMessageThreadActionsPw.dismiss();
			}
	    });
		
		clearThread.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteMessages();
				mMessageThreadActionsPw.dismiss();
			}
		});
		
		if (isContact) {
			addContact.setVisibility(View.GONE);
			contactInfo.setVisibility(View.VISIBLE);	
			contactInfo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					contactDetails(mContact);
					mMessageThreadActionsPw.dismiss();
				}
				
			});
		} else {
			contactInfo.setVisibility(View.GONE);
			addContact.setVisibility(View.VISIBLE);	
			addContact.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					contactAdd(mAddress);
					mMessageThreadActionsPw.dismiss();
					
				}
			});
	
		}

    }
	
	/**
	 * Shown 140 pixels left of the button's centre and 60dp above its top. A touch outside
	 * dismisses it, and subclasses can react to the dismissal.
	 */
	protected void showAttachmentsActions(Context context, ImageView attachmentsActions) {
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = layoutInflater.inflate(R.layout.messages_attachment_popup, null);

		mAttachmentsActionsPw = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setAttachmentChooseListeners(context, mAttachmentsActionsPw, layout);
		setCustomPopupAtributes(mAttachmentsActionsPw);

		mAttachmentsActionsPw.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismissAttachmentsActionsPopup();
			        return false;
				}
				return false;
			}
		});

		mAttachmentsActionsPw.setOnDismissListener(provideOnAttachmentsPopupDismissListener());
		
		// Set absolute pixel location of popup. 
		Rect rect = new Rect();
		attachmentsActions.getGlobalVisibleRect(rect);

		int x = rect.centerX();
		int y = rect.top;
		int yMin = 	UIHelper.getDpAsPx(mContext, 60);
		
		Log.d("Contacts: clicked at x,y: " + x + " , " + y );
		mAttachmentsActionsPw.showAtLocation(attachmentsActions, Gravity.NO_GRAVITY, x - 140, y - yMin);
	}

	/**
	 * Focusable and outside-touchable, with a background drawable. PopupWindow needs the
	 * background before outside touches and back can dismiss it on many platform versions.
	 */
	private void setCustomPopupAtributes(PopupWindow pw) {
		pw.setFocusable(true);
		pw.setTouchable(true);
		pw.setAnimationStyle(R.style.attachments_animation);
		
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setOutsideTouchable(true);
	}

	/**
	 * Returns a no-op listener; subclasses can override it to react when the attachment popup
	 * closes.
	 */
	protected PopupWindow.OnDismissListener provideOnAttachmentsPopupDismissListener() {
		return new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		};
	}
	 
	protected void dismissAttachmentsActionsPopup() {
			mAttachmentsActionsPw.dismiss();
	}
    
    /**
     * Gallery, camera and location are always active. Audio and video start recording only when
     * attachments are not locked; otherwise both show the not-allowed toast and leave the popup
     * open.
     */
    private void setAttachmentChooseListeners(Context context, PopupWindow pw, View layout) {
	    ImageView galleryAt = (ImageView) layout.findViewById(R.id.messages_attachment_gallery);
	    ImageView audioRecordAt = (ImageView) layout.findViewById(R.id.messages_attachment_record_audio);
	    ImageView fotoAt = (ImageView) layout.findViewById(R.id.messages_attachment_photo);
	    ImageView videoRecordAt = (ImageView) layout.findViewById(R.id.messages_attachment_record_video);
	    ImageButton button = (ImageButton) layout.findViewById(R.id.messages_attachment_send_locations);
	    
	    
	    galleryAt.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    Log.d("Attachment: gallery");
		    startImageGaleryChooseIntent();
		    dismissAttachmentsActionsPopup();
		}
	    });

	    if (!mLockedAttachments) {
		    audioRecordAt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    Log.d("Attachment: audio");
			    startAudioRecordIntent();
			    dismissAttachmentsActionsPopup();
			}
		    });

		    videoRecordAt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    Log.d("Attachment: video");
			    startVideoRecordIntent();
			    dismissAttachmentsActionsPopup();
			}
		    });
	    } else {
		View.OnClickListener notAllowed = new View.OnClickListener() {
		    public void onClick(View v) {
			Toast tost = Toast.makeText(mContext, R.string.message_att_not_allowed, Toast.LENGTH_SHORT);
			tost.show();
		    }
		};
		audioRecordAt.setOnClickListener(notAllowed);
		videoRecordAt.setOnClickListener(notAllowed);
	    }

	    fotoAt.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    Log.d("Attachment: foto");
		    startImageCaptureIntent();
		    dismissAttachmentsActionsPopup();
		}
	    });

	    button.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    Log.d("Attachment: location");
		    startLocationIntent();
		    dismissAttachmentsActionsPopup();
		}
	    });


    }

	/**
	 * The state is the text between the typing_state tags; 14 is the length of the opening tag.
	 * Example: TYPING_START gives "start". It is applied only when the sender's display name
	 * equals mAddress. Any other value resets the title and stops the indicator. A body without
	 * the tags throws and is only logged.
	 */
	@Override
	public void onSipInfo(String displayname, String xml) {
		 Log.d("MessagesActivity: " + xml);
		try {
			String state = xml.substring(xml.indexOf("<typing_state>")+14,
					xml.indexOf("</typing_state>"));
			
			
			
			if (displayname != null && displayname.equals(mAddress)) {
				if ("start".equals(state)) {
					mActivityTitle.setTitle(mName + " " + mContext.getString(R.string.message_typing));
					mActivityTitle.startTyping();
				} else {
					mActivityTitle.setTitle(mName);
					mActivityTitle.stopTyping();
				}
			}

		    } catch (Exception e) {
			Log.e("MessagesActivity: ", e);
		    }
	}
	/**
	 * Requests a visible soft input for the window. A failure is logged and the keyboard stays
	 * hidden.
	 */
	protected void showKeyboard() {
	    try {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	    } catch (Exception e) {
		Log.e("Problem showing keyboard, will not show", e);
	    }
	    
	}	
}
