/*
 * Shows the phone's contacts and XMPP contacts in one searchable list and decides what a tap does
 * from the mode passed in the start intent. A tap can open details, return a picked number to the
 * caller, hand share data to a popup, or continue a call transfer. Contacts are gathered on a
 * low-priority background thread by the two loaders. The finished array is posted to the
 * main-thread Handler, which swaps it into the list and returns the previous entries to the shared
 * pool. Repository, presence, sync and avatar callbacks either post a reload or ask for a delayed
 * redraw. Redraws are held back while the user drags the list and run once it stops.
 */
package com.dalromex.vcall.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieActivity;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.avatar.AvatarManager;
import com.dalromex.vcall.features.avatar.IAvatarListener;
import com.dalromex.vcall.features.search.UserAddActivity;
import com.dalromex.vcall.service.xmpp.IXmppContactsRepository;
import com.dalromex.vcall.service.xmpp.XmppContact;
import com.dalromex.vcall.service.xmpp.XmppException;
import com.dalromex.vcall.service.xmpp.XmppPresence;
import com.dalromex.vcall.service.xmpp.XmppVCard;
import com.dalromex.vcall.service.xmpp.core.XmppContactsRepository;
import com.dalromex.vcall.sip.IOnSyncContactsListener;
import com.dalromex.vcall.ui.UIHelper;
import com.dalromex.vcall.util.IImageRepository;
import com.dalromex.vcall.util.ShareActionHelper;
import com.dalromex.vcall.util.StringUtils;
import com.dalromex.vcall.util.VersionManager;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity registers itself with the contacts repository and the sync manager in onCreate and
 * unregisters in onDestroy. The avatar listener is added in onResume and removed in onPause, so
 * avatar callbacks arrive only while the screen is in the foreground.
 */
public class ContactsActivity extends VippieActivity implements ContactsRepository.ContactsChangeListener,
	IXmppContactsRepository.IXmppContactsRepositoryListener, IOnSyncContactsListener, IAvatarListener
{
	/**
	 * Each constant writes its own ordinal under the "mode" extra, and getModeFromIntent maps it
	 * back through values(). Reordering the constants therefore changes what intents that were
	 * already built mean.
	 */
	public enum Mode
	{
		NORMAL
		{
			@Override
			void setupStartIntent(Intent intent)
			{
				intent.putExtra(ACTIVITY_MODE_INTENT_KEY, NORMAL.ordinal());
			}
		},
		PICK_PHONE_NUMBER_FOR_SHARE
		{
			@Override
			void setupStartIntent(Intent intent)
			{
				intent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_PHONE_NUMBER_FOR_SHARE.ordinal());
			}
		},
		PICK_PHONE_NUMBER
		{
			@Override
			void setupStartIntent(Intent intent)
			{
				intent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_PHONE_NUMBER.ordinal());
			}
		},
		PICK_PHONE_NUMBER_FOR_ADD
		{
			@Override
			void setupStartIntent(Intent intent)
			{
				intent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_PHONE_NUMBER_FOR_ADD.ordinal());
			}
		},
		PICK_PHONE_NUMBER_FOR_TRANSFER
		{
			@Override
			void setupStartIntent(Intent intent)
			{
				intent.putExtra(ACTIVITY_MODE_INTENT_KEY, PICK_PHONE_NUMBER_FOR_TRANSFER.ordinal());
			}
		};
		
		private static final String ACTIVITY_MODE_INTENT_KEY = "mode";
		
		/**
		 * A null intent or a missing extra gives NORMAL. A stored 4 gives
		 * PICK_PHONE_NUMBER_FOR_TRANSFER. The stored value must be a valid ordinal from 0 to 4, or
		 * the values() lookup throws.
		 */
		public static Mode getModeFromIntent(Intent intent)
		{
			Mode mode = NORMAL; 
			if (intent != null)
			{
				int modeOrdinal = intent.getIntExtra(ACTIVITY_MODE_INTENT_KEY, NORMAL.ordinal());
				mode = values()[modeOrdinal];
			}
			return mode;
		}
		
		abstract void setupStartIntent(Intent intent);
	}
	
	/**
	 * These are read once by setTypeFilter in onCreate. VIPPIE turns the filter on and hides the
	 * bottom bar, ALL only hides the bar, and NONE or any other value shows the bar.
	 */
	public static final int TYPE_FILTER_NONE = 0;
	public static final int TYPE_FILTER_VIPPIE = 1;
	public static final int TYPE_FILTER_ALL = 2;
	
	/**
	 * Callers set this on the start intent before starting the activity. A missing extra reads
	 * back as 0, which is TYPE_FILTER_NONE.
	 */
	public static void setTypeFilter(Intent intent, int filter)
	{
		intent.putExtra(INTENT_EXTRA_TYPE_FILTER, filter);
	}
	
	private int mTypeFilter = TYPE_FILTER_NONE;
	
	public static final String INTENT_EXTRA_TYPE_FILTER = "filter";
	
	private void setOptionsFromIntent(Intent intent)
	{
		mTypeFilter = intent.getIntExtra(INTENT_EXTRA_TYPE_FILTER, 0);
	}

	public static final String INTENT_EXTRA_REQUEST_CODE = "request_code";
	
	public static void setMode(Mode mode, Intent startIntent)
	{
		mode.setupStartIntent(startIntent);
	}
	
	public boolean isTransferMode()
	{
		return (mActivityMode == Mode.PICK_PHONE_NUMBER_FOR_TRANSFER);
	}
	
	/**
	 * Share mode is not a pick mode here, so in share mode the add button stays visible and BACK
	 * takes the non-pick path in onKeyDown.
	 */
	public boolean isNumberPickMode()
	{
		return (mActivityMode == Mode.PICK_PHONE_NUMBER_FOR_TRANSFER
				|| mActivityMode == Mode.PICK_PHONE_NUMBER_FOR_ADD
				|| mActivityMode == Mode.PICK_PHONE_NUMBER);
	}
	
	/**
	 * This extra holds a bit mask of number types. When it is missing, initNumberTypesFilter uses
	 * Integer.MAX_VALUE, which has every bit set except the sign bit.
	 */
	public static final String EXTRA_CONTACT_NUMBER_TYPES_FILTER = "contact_number_types_filter";
	
	public static final int DISPLAY_MODE_NORMAL = 0;
	public static final int DISPLAY_MODE_POPUP = 1;
	
	public static final String INTENT_EXTRA_DISPLAY_MODE = "display_name";
	
	/**
	 * This is the delay in milliseconds before a requested redraw runs. Each new request removes
	 * the one still pending, so a burst of changes ends in a single redraw 1000 ms after the last
	 * one.
	 */
	private static final int LIST_RELOAD_DELAY = 1000; 
	
	public static final String KEY_URI = "uri";
	
	/**
	 * These are the message codes handled by mHandler. The background thread and listener
	 * callbacks go through these codes so that list changes happen on the main thread.
	 */
	private static final int MSG_SET_CONTACTS = 1;
	private static final int MSG_LOAD_CONTACTS = 2;
	private static final int MSG_RELOAD_CONTACTS = 3;
	private static final int MSG_NOTIFY_DATA_SET_CHANGED = 4;
	private static final int MSG_UPDATE_XMPP_CONTACT = 5;
	
	private static final int MENU_ID_ADD_CONTACT = 0;
	private static final int MENU_ID_ADD_XMPP_CONTACT = 1;
	private static final int MENU_ID_FILTER = 2;
	
	/**
	 * Both entry handlers share these context menu item ids, so both switch statements read the
	 * same numbers.
	 */
	private static final int MENU_ITEM_DETAILS = 1;
	private static final int MENU_ITEM_EDIT = 2;
	private static final int MENU_ITEM_DELETE = 3;
	private static final int MENU_ITEM_CALL = 4;
	private static final int MENU_ITEM_SEND_MESSAGE = 5;
	private static final int MENU_ITEM_ADD_XMPP_CONTACT_TO_PHONEBOOK = 6;
	
	/**
	 * These are the request codes matched in onActivityResult. The XMPP add and edit codes,
	 * further down, use 101 and 102, which keeps them apart from 0 to 2.
	 */
	private static final int REQUEST_CODE_ADD_CONTACT = 0;
	private static final int REQUEST_CODE_PICK_CONTACT_FOR_XMPP = 1;
	private static final int REQUEST_CODE_PICK_CONTACT_FOR_TRANSFER = 2;
	
	/**
	 * This is the delay in milliseconds after a sync change before the vippie filter is applied
	 * again.
	 */
	private static final int DELAYED_LIST_REFRESH = 300;
	
	private static final int FILTER_TYPE_ALL = 1;
	private static final int FILTER_TYPE_VIPPIE = 2;
	private static final int FILTER_TYPE_FAVORITES = 3;
	
	private static final int[] mTopBarButtons = new int[] {R.id.btn_vippie, R.id.btn_all};
	
	/**
	 * The Handler is built together with the activity on the main thread, so handleMessage always
	 * runs there, including for messages sent from the load thread.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// The new array replaces the one on screen. The old entries go back to the pool
				// before the field is overwritten, because otherwise the old array would be lost
				// without being released. The current search text is then applied again, since the
				// new contacts replaced the filtered set.
				case MSG_SET_CONTACTS:
				{
					mContactsList.setMessage(null);
					ContactEntry[] contacts = (ContactEntry[]) msg.obj;
					if (mUsedEntries != null)
					{
						mContactEntryPool.releaseEntries(mUsedEntries);
					}
					mUsedEntries = contacts;
					mContactsList.setContacts(contacts);
					mContactsList.setFilter(mFilter);
					break;
				}
				
				// LOAD shows the "loading" message. RELOAD keeps the current list visible while
				// new data loads in the background.
				case MSG_LOAD_CONTACTS:
				{
					loadContacts(true);
					break;
				}
				
				case MSG_RELOAD_CONTACTS:
				{
					loadContacts(false);
					break;
				}
				
				case MSG_NOTIFY_DATA_SET_CHANGED:
				{
					mContactsList.notifyDataSetChanged();
					break;
				}
				
				// The visitor replaces the matching XMPP entry's contact in place, and the list
				// redraws at once instead of through the delayed path.
				case MSG_UPDATE_XMPP_CONTACT:
				{
					XmppContact contact = (XmppContact) msg.obj;
					mContactsList.sendVisitor(new XmppContactUpdateVisitor(contact));
					mContactsList.notifyDataSetChanged();
					break;
				}
				
				default:
				{
					break;
				}
			}
		}
	};
	
	protected Mode mActivityMode = Mode.NORMAL;
	
	private ContactsList mContactsList;
	private EditText mSearchBox;
	
	private RegularContactEntryHandler mRegularContactEntryHandler = new RegularContactEntryHandler();
	private XmppContactEntryHandler mXmppContactEntryHandler = new XmppContactEntryHandler();
	/**
	 * Both loaders share this pool. Entries are requested from it on the load thread and released
	 * on the main thread when the next array arrives.
	 */
	private final ContactEntryPool mContactEntryPool = new ContactEntryPool();
	/**
	 * The loaders run in this order, so the regular phonebook entries are added to the list before
	 * the XMPP entries.
	 */
	private IContactsLoader[] mContactLoaders = new IContactsLoader[] {
		new RegularContactsLoader(mRegularContactEntryHandler, mContactEntryPool),
		new XmppContactsLoader(mXmppContactEntryHandler, mContactEntryPool)
	};
	
	private int mInitialNumberTypesFilter;
	/**
	 * The number-type mask currently in use. It is copied into each load thread when that thread
	 * starts, so changing it does not change a load already running.
	 */
	private int mNumberTypesFilter;
	
	private RegularContactImageReadyCallback mRegularContactImageReadyCallback = new RegularContactImageReadyCallback();
	
	/**
	 * Ensures that only the first onResume starts a load. Later changes arrive through the
	 * repository callbacks.
	 */
	private boolean mInitialContactsLoad;
	/**
	 * The entry array now on screen. It is returned to the pool when the next array replaces it.
	 */
	private ContactEntry[] mUsedEntries;
	private ISipPresenceManager.ISipPresenceListener mSipPresenceListener = new SipPresenceListener();
	private ContactsLoadThread mContactsLoadThread;
	
	private SearchBoxTextWatcher mSearchBoxTextWatcher = new SearchBoxTextWatcher();
	private ListScrollListener mListScrollListener = new ListScrollListener();
	
	/**
	 * This is false while the user drags the list. mDataSetChangedNotificationRequested then
	 * remembers a redraw that was asked for, so it can run once scrolling stops.
	 */
	private boolean mDataSetChangedNotificationEnabled;
	private boolean mDataSetChangedNotificationRequested;
	
	private String mFilter;
	
	// XMPP contact waiting for an existing phonebook contact to be picked
	private XmppContact mXmppContact;
	
	/**
	 * Records whether the vippie filter is on. refreshVippieFilterIfOn reads it after a sync
	 * change.
	 */
	private boolean mVippieFilter;
	
	private ImageButton mVippie;
	private ImageButton mAll;
	private ImageButton mAdd;
	private RelativeLayout mBottomBar;
	private RelativeLayout mActivityTitle;
	
	/**
	 * A new popup is built each time showMoreAddActions runs.
	 */
	private PopupWindow mMoreAddActionsPw;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// mTypeFilter must be set here, because setTypeFilter at the end of onCreate reads it.
		setOptionsFromIntent(this.getIntent());
		setContentView();
		
		//don't show keyboard automatically
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		mActivityMode = Mode.getModeFromIntent(getIntent());
		Log.v(String.format("Contact activity mode: %s", mActivityMode.name()));
		
		mSearchBox = (EditText) findViewById(R.id.contacts_search);
		mContactsList = (ContactsList) findViewById(R.id.contacts_list);
		
		mContactsList.setOnScrollListener(mListScrollListener);
		registerForContextMenu(mContactsList.getList());
		
		// Notifications start enabled, so redraws are not held back before the first scroll
		// happens.
		mDataSetChangedNotificationEnabled = true;
		
		mSearchBox.addTextChangedListener(mSearchBoxTextWatcher);
		
		VippieApplication.getContactsRepository().registerListener(this);
		VippieApplication.getSipManager().getPresenceManager().addPresenceListener(mSipPresenceListener);
		VippieApplication.getSipManager().getSipContactsSynchronizationManager().addContactListener(this);
		// This must come after mContactsList is found, because setNumberTypesFilter passes the
		// mask to the list.
		initNumberTypesFilter(getIntent());
		
		mVippie = (ImageButton) findViewById(R.id.contacts_filter_vippie);
		mAll = (ImageButton) findViewById(R.id.contacts_filter_all);
		mAdd = (ImageButton) findViewById(R.id.contacts_add);
		mBottomBar = (RelativeLayout) findViewById(R.id.contacts_bottom);   
		mActivityTitle = (RelativeLayout) findViewById(R.id.contacts_activity_title);
		
		if (mActivityMode == Mode.PICK_PHONE_NUMBER) {
			mActivityTitle.setVisibility(View.VISIBLE);
		}
		
		setupAddBtnVisibility();
		setBottomOnClickListeners();
		// The "all" button starts selected. setTypeFilter may then turn the vippie filter on, but
		// it hides the bar in that case.
		setBottomButtonSelected(R.id.contacts_filter_all);
		setTypeFilter();
	}
	
	/**
	 * The add button is hidden in the three number-pick modes and shown in NORMAL and share mode.
	 */
	private void setupAddBtnVisibility()
	{
		if (mAdd != null) {
			if (!isNumberPickMode()) {
				mAdd.setVisibility(View.VISIBLE);
			} else {
				mAdd.setVisibility(View.GONE);
			}
		}
	}
	
	private void setTypeFilter()
	{
		switch (mTypeFilter) {
			case TYPE_FILTER_VIPPIE:
				setVippieFilter(true);
				mBottomBar.setVisibility(View.GONE);
				break;
			case TYPE_FILTER_ALL:
				mBottomBar.setVisibility(View.GONE);
				break;
			case TYPE_FILTER_NONE:
			default:
				mBottomBar.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	
	private void setContentView()
	{
		setContentView(getContentViewResId());
	}

	/**
	 * Subclasses may return another layout. That layout must still contain views with the ids that
	 * onCreate looks up.
	 */
	protected int getContentViewResId()
	{
		return R.layout.contacts;
	}
	
	private void dismissMoreAddActionPopup()
	{
		mMoreAddActionsPw.dismiss();
	}
	
	/**
	 * Inflates the add-options popup, wires its two choices, and shows it at a fixed position. The
	 * x position is the window's right edge minus layoutWidth. The y position is the button's top
	 * minus the value getDpAsPx returns for 60.
	 */
	protected void showMoreAddActions(final Context context, ImageButton moreActions)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE); 
		View layout = inflater.inflate(R.layout.contact_add_options_popup, null);  
		mMoreAddActionsPw = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		setContactAddChooseListeners(context, mMoreAddActionsPw, layout);
		setCustomPopupAtributes(mMoreAddActionsPw);
		
		// A touch outside the popup dismisses it. The listener returns false so that the popup
		// still handles its own touches.
		mMoreAddActionsPw.setTouchInterceptor(new View.OnTouchListener() {
		        public boolean onTouch(View v, MotionEvent event) {
		             if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
		            	 dismissMoreAddActionPopup();
		             }
		             return false;
		        }
		});
		
		Rect windowRect = new Rect();
		getWindow().getDecorView().getGlobalVisibleRect(windowRect);
		int yMin = UIHelper.getDpAsPx(context, 60);
		Rect location = UIHelper.locateView(moreActions);
		int layoutWidth = UIHelper.getDpAsPx(context, layout.getWidth());
		
		// The popup is not shown once the activity is finishing.
		if (!isFinishing() && mMoreAddActionsPw != null) {
			mMoreAddActionsPw.showAtLocation(
					getWindow().getDecorView(), 
					Gravity.NO_GRAVITY,
					windowRect.right - layoutWidth,
					location.top - yMin);
		}
	}

	/**
	 * Android's PopupWindow needs a background drawable together with outside-touchable to react
	 * to touches outside itself, which is why an empty BitmapDrawable is set.
	 */
	private void setCustomPopupAtributes(PopupWindow pw)
	{
		pw.setFocusable(true);
		pw.setTouchable(true);
		pw.setAnimationStyle(R.style.attachments_animation);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setOutsideTouchable(true);
	}
	
	/**
	 * One image opens the phonebook's add-contact screen, and the other opens UserAddActivity.
	 */
	private void setContactAddChooseListeners(final Context context, PopupWindow pw, View layout)
	{
		ImageView addDirectlyToNative = (ImageView) layout.findViewById(R.id.contacts_activity_add_to_navite_phonebook);
		ImageView goToSearcher = (ImageView) layout.findViewById(R.id.contacts_activity_show_user_add_activity);
		
		addDirectlyToNative.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAddContactActivity();
			}
		});
		
		goToSearcher.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSearchContactActivity();
			}
		});
	}

	private void showSearchContactActivity() {
		Intent i = new Intent(this, UserAddActivity.class);
		startActivity(i);
	}
	
	/**
	 * A missing extra gives Integer.MAX_VALUE, so every number-type bit passes the mask.
	 */
	private void initNumberTypesFilter(Intent startIntent)
	{
		mInitialNumberTypesFilter = startIntent.getIntExtra(EXTRA_CONTACT_NUMBER_TYPES_FILTER, Integer.MAX_VALUE);
		setNumberTypesFilter(mInitialNumberTypesFilter);
	}
	
	/**
	 * This is synchronized with notifyDataSetChanged because callbacks on other threads read and
	 * write the same two flags. When notifications are turned back on and a redraw was asked for
	 * meanwhile, that redraw is scheduled now.
	 */
	private synchronized void setDataChangeNotificationsEnabled(boolean enabled)
	{
		mDataSetChangedNotificationEnabled = enabled;
		if (enabled && mDataSetChangedNotificationRequested)
		{
			notifyDataSetChanged(false);
		}
	}
	
	/**
	 * Passing true skips the scroll pause, because the number of entries changed. Otherwise, while
	 * paused, the call only marks a redraw as requested. For example, presence changes at 0, 200
	 * and 500 ms end in one redraw at 1500 ms.
	 */
	private synchronized void notifyDataSetChanged(boolean entriesCountChanged)
	{
		if (entriesCountChanged || mDataSetChangedNotificationEnabled)
		{
			mDataSetChangedNotificationRequested = false;
			mHandler.removeMessages(MSG_NOTIFY_DATA_SET_CHANGED);
			mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_DATA_SET_CHANGED, LIST_RELOAD_DELAY);	
		}
		else
		{
			mDataSetChangedNotificationRequested = true;
		}
	}
	
	
	/**
	 * The first resume loads contacts and shows the loading message. Every resume adds the avatar
	 * listener again, matching its removal in onPause.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		VippieApplication.getSipManager().getAvatarsManager().addAvatarListener(this);
		if (!mInitialContactsLoad) 
		{
			mInitialContactsLoad = true;
			loadContacts(true);
		}
		
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		VippieApplication.getSipManager().getAvatarsManager().removeAvatarListener(this);
	}
	
	/**
	 * The load thread is detached before the loaders are cleared. Its destroy clears the handler
	 * and loaders it holds, so a run that reaches them afterwards throws inside its try block and
	 * posts nothing.
	 */
	@Override
	protected void onDestroy()
	{
		unregisterForContextMenu(mContactsList.getList());
		
		cleanContactsLoadThread();
		
		mContactLoaders = null;
		
		mSearchBox.removeTextChangedListener(mSearchBoxTextWatcher);
		mSearchBox = null;
		
		mContactsList.setOnScrollListener(null);
		mListScrollListener = null;
		
		mRegularContactEntryHandler = null;
		mXmppContactEntryHandler = null;
		
		VippieApplication.getSipManager().getPresenceManager().removePresenceListener(mSipPresenceListener);
		VippieApplication.getSipManager().getSipContactsSynchronizationManager().removeContactListener(this);
		
		// Once marked destroyed, photo loads that finish late no longer ask for redraws.
		mRegularContactImageReadyCallback.destroy();
		mRegularContactImageReadyCallback = null;
		
		VippieApplication.getContactsRepository().unregisterListener(this);
		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK is handled. For the pick and XMPP add/edit codes, data must be non-null,
		// because it is read without a check.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case REQUEST_CODE_ADD_CONTACT:
				{
					// A sync check runs only when the repository reports a last added contact.
					Contact contact = VippieApplication.getContactsRepository().getLastAddedContact();
					if (contact != null)
					{
						VippieApplication.getSipManager().getSipContactsSynchronizationManager().checkForChanges();
					}
					break;
				}
				
				case REQUEST_CODE_PICK_CONTACT_FOR_XMPP:
				{
					if (resultCode == RESULT_OK)
					{
						Uri contactUri = data.getData();
						handleContactPickedForXmpp(contactUri);
					}
					
					break;
				}
				
				// XmppContactActivity returns the added or edited contact as the "contact"
				// parcelable extra.
				case REQUEST_CODE_ADD_XMPP_CONTACT:
				{
					XmppContact xmppContact = (XmppContact) data.getParcelableExtra("contact");
					Log.d(String.format("XMPP adding contact: %s", xmppContact));
					addXmppContact(xmppContact);
					break;
				}
				
				case REQUEST_CODE_EDIT_XMPP_CONTACT:
				{
					XmppContact xmppContact = (XmppContact) data.getParcelableExtra("contact");
					Log.d(String.format("XMPP edited contact: %s", xmppContact));
					editXmppContact(xmppContact);
					break;
				}
			}
			
		}
	}
	
	/**
	 * An XmppException with error code 7 shows the not-registered toast, and any other code shows
	 * the generic add error. Any other exception is only logged and shows no toast.
	 */
	private void addXmppContact(XmppContact xmppContact)
	{
		try
		{
			VippieApplication.getXmppManager().addContact(xmppContact);
		}
		catch (XmppException e)
		{
			Log.w(e);
			if (e.getError().getErrorCode() == 7)
			{
				showToast(R.string.xmpp_not_registered_error);
			}
			else
			{
				showToast(R.string.contact_add_error);
			}
		}
		catch (Exception e)
		{
			Log.e(e);
		}
	}
	
	/**
	 * Uses the same error handling as addXmppContact, except that the fallback toast is the edit
	 * error.
	 */
	private void editXmppContact(XmppContact xmppContact)
	{
		try
		{
			VippieApplication.getXmppManager().editContact(xmppContact);
		}
		catch (XmppException e)
		{
			Log.w(e);
			if (e.getError().getErrorCode() == 7)
			{
				showToast(R.string.xmpp_not_registered_error);
			}
			else
			{
				showToast(R.string.contact_edit_error);
			}
		}
		catch (Exception e)
		{
			Log.e(e);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		
		boolean result = super.onCreateOptionsMenu(menu);
		
		return result;
	}
	
	/**
	 * Ids 0 and 1 open the add screens. Any other id goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case MENU_ID_ADD_CONTACT:
			{
				showAddContactActivity();
				break;
			}
			case MENU_ID_ADD_XMPP_CONTACT:
			{
				showAddXmppContactActivity();
				break;
			}
			default:
			{
				handled = super.onOptionsItemSelected(item);
				break;
			}
		}
		
		return handled;
	}
	
	/**
	 * mAdd is passed as the anchor whose position sets the popup's height on screen.
	 */
	private void showAddPopUp() {
		showMoreAddActions(getApplicationContext(), mAdd);
	}
	
	/**
	 * Replaces the whole mask and pushes it to the list. Contacts are not reloaded here.
	 */
	private void setNumberTypesFilter(int filter)
	{
		mNumberTypesFilter = filter;
		mContactsList.setNumberTypesFilter(filter);
	}
	
	/**
	 * Sets or clears the given bits. For example, mask 0110 with type 0010 disabled becomes 0100,
	 * and mask 0110 with type 0001 enabled becomes 0111.
	 */
	private void setNumberTypesFilter(int type, boolean enabled)
	{
		if (enabled)
		{
			mNumberTypesFilter |= type;
		}
		else
		{
			mNumberTypesFilter &= ~type;
		}
		mContactsList.setNumberTypesFilter(mNumberTypesFilter);
	}
	
	/**
	 * Menu info that is missing or not adapter-based stops here. Otherwise the long-pressed
	 * entry's own handler builds the menu, so phonebook and XMPP entries get different items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		hideKeyboard();
		AdapterView.AdapterContextMenuInfo info;
		try
		{
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			if (info == null)
			{
				return;
			}
		}
		catch (ClassCastException e)
		{
			Log.e(e);
			return;
		}
		
		ContactEntry contactEntry = (ContactEntry) mContactsList.getListAdapter().getItem(info.position);
		contactEntry.getContextMenuHandler().onCreateContextMenu(contactEntry, menu, v, menuInfo);
	}
	
	/**
	 * Options menu items carry no adapter info and go to the superclass. Context items go back to
	 * the handler of the entry at the same list position.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean result;
		if (info == null)
		{
			result = super.onMenuItemSelected(featureId, item);
		}
		else
		{
			ContactEntry contactEntry = (ContactEntry) mContactsList.getListAdapter().getItem(info.position);
			result = contactEntry.getContextMenuHandler().onMenuItemSelected(contactEntry, featureId, item);
		}
		
		return result;
	}
	
	/**
	 * The CALL key is consumed and does nothing. In non-pick modes, BACK returns false without
	 * calling the superclass in both onKeyDown and onKeyUp, so the Activity's own back handling is
	 * not reached from these methods. In pick modes, BACK finishes the activity and then also runs
	 * the superclass handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled;
		
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_CALL:
			{
				handled = true;
				break;
			}
			
			case KeyEvent.KEYCODE_BACK:
			{
				boolean pickMode =  isTransferMode() || isNumberPickMode();
				if (!pickMode)
				{
					handled = false;
					break;
				}
				finish();
				// falls through to the default handling
			}
			
			default:
			{
				handled = super.onKeyDown(keyCode, event);
				break;
			}
		}
		
		return handled;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean handled;
		
		switch (keyCode)
		{
			
			case KeyEvent.KEYCODE_BACK:
			{
				handled = false;
				break;
			}
			
			default:
			{
				handled = super.onKeyUp(keyCode, event);
				break;
			}
		}
		
		return handled;
	}
	
	//IContactsRepository callbacks and related
	
	@Override
	public void onContacsChanged()
	{
		// Repository callbacks may arrive on any thread. Posting RELOAD keeps loadContacts on the
		// main thread and leaves the current list shown while new data loads.
		mHandler.sendEmptyMessage(MSG_RELOAD_CONTACTS);
	}
	
	@Override
	public void onContactsChanged(IXmppContactsRepository repository)
	{
		mHandler.sendEmptyMessage(MSG_RELOAD_CONTACTS);
	}
	
	@Override
	public void onContactChanged(IXmppContactsRepository repository, XmppContact contact)
	{
		// The changed contact travels in the message, and the Handler applies it to the matching
		// entry.
		Message msg = mHandler.obtainMessage(MSG_UPDATE_XMPP_CONTACT, contact);
		mHandler.sendMessage(msg);
	}

	//xmpp
	
	@Override
	public void onPresenceChanged(IXmppContactsRepository repository, XmppContact contact, XmppPresence presence)
	{
		// Presence and vCard changes only ask for a delayed redraw. No entries are reloaded.
		notifyDataSetChanged(false);
	}
	
	@Override
	public void onPresencesChanged(IXmppContactsRepository repository)
	{
		notifyDataSetChanged(false);
	}
	
	@Override
	public void onVCardChanged(XmppContactsRepository xmppContactsRepository, XmppContact contact, XmppVCard vCard)
	{
		notifyDataSetChanged(false);
	}
	
	//actions for context menus 
	
	private void makeCall(Contact contact)
	{
		// makeCall and sendMessage differ only in the last argument passed to handleContact.
		VippieApplication.handleContact(this, contact, 1);
	}
	
	private void sendMessage(Contact contact)
	{
		VippieApplication.handleContact(this, contact, 2);
	}
	
	private void sendMessage(com.jalvatra.util.Uri uri)
	{
		VippieApplication.handleNumber(this, uri, 2);
	}
	
	/**
	 * The label order must match the switch below: index 0 creates a new contact and index 1 picks
	 * an existing one.
	 */
	private void addToPhonebook(XmppContact contact)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_add_to_phonebook);
		String[] labels = new String[] {
			getResources().getString(R.string.menu_create_new_contact),
			getResources().getString(R.string.menu_choose_existing_contact)
		};
		
		builder.setItems(labels, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which)
		        {
		        	case 0:
		        	{
		        		createNewContactInPhoneBook(contact);
		        		break;
		        	}
		        	case 1:
		        	{
		        		chooseExistingContactFromPhoneBook(contact);
		        		break;
		        	}
		        }
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * A blank name is left out, so the editor starts with no name. The IM handle is the contact's
	 * URI string. The screen is started without a result, so nothing comes back here.
	 */
	private void createNewContactInPhoneBook(XmppContact contact)
	{
		Intent intent = VippieApplication.getContactsRepository().requestAddNew();
		String name = contact.getName();
		ContactsRepository repo = VippieApplication.getContactsRepository();
		if (!StringUtils.isNullOrEmptyWhenTrimmed(name))
		{
			intent.putExtra(repo.getIntentInsertIdentifier("intent_insert_name"), name);
		}
		
		intent.putExtra(repo.getIntentInsertIdentifier("intent_insert_im_protocol"), 7);
		intent.putExtra(repo.getIntentInsertIdentifier("intent_insert_im_handle"), contact.getUri().getUriString());
		startActivity(intent);
	}
	
	/**
	 * The contact is kept in mXmppContact because the picked result arrives later in
	 * onActivityResult, and handleContactPickedForXmpp reads it there.
	 */
	private void chooseExistingContactFromPhoneBook(XmppContact contact)
	{
		mXmppContact = contact;
		Intent intent = VippieApplication.getContactsRepository().requestPick();
		startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT_FOR_XMPP);
	}
	
	/**
	 * Opens the phone's editor on the picked contact, with the IM protocol and handle prefilled.
	 */
	private void handleContactPickedForXmpp(Uri uri)
	{
		Intent intent = new Intent(Intent.ACTION_EDIT, uri);
		ContactsRepository repo = VippieApplication.getContactsRepository();
		intent.putExtra(repo.getIntentInsertIdentifier("intent_insert_im_protocol"), 7);
		intent.putExtra(repo.getIntentInsertIdentifier("intent_insert_im_handle"), mXmppContact.getUri().getUriString());
		startActivity(intent);
	}
	
	/**
	 * Labels and URIs come from one ContactNumbers object built with the same mask. The dialog
	 * index picks from getUri(), so the two arrays line up by position.
	 */
	private void selectAndHandlePhoneNumber(Context context, Contact contact)
	{
		final ContactNumbers numbers = new ContactNumbers();
		numbers.init(context, contact, mNumberTypesFilter);
		
		VippieApplication.showContactNumbersDialog(
			context, 
			contact.getDisplayName(), 
			numbers.getLabels(), 
			new DialogInterface.OnClickListener()
			{
			    @Override
			    public void onClick(DialogInterface dialog, int item)
			    {
			    	com.jalvatra.util.Uri uri = numbers.getUri()[item];
			        handlePhoneNumber(uri);
			        dialog.dismiss();
			    }
			} 
		);
	}
	
	/**
	 * Returns the URI under KEY_URI with RESULT_OK and then closes the picker.
	 */
	private void handlePhoneNumber(com.jalvatra.util.Uri uri)
	{
		Log.v(String.format("Returning uri: %s", uri));
		
		Intent intent = new Intent();
		intent.putExtra(KEY_URI, uri);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Passing true shows the "loading" message. Either way, any running load is replaced.
	 */
	private void loadContacts(boolean showMessage)
	{
		if (showMessage)
		{
			mContactsList.setMessage(R.string.msg_loading);
		}
		startContactsLoadThread();
	}
	
	private synchronized void cleanContactsLoadThread()
	{
		if (mContactsLoadThread != null)
		{
			mContactsLoadThread.destroy();
			mContactsLoadThread = null;
		}
	}
	
	/**
	 * This is synchronized with cleanContactsLoadThread, so only the newest thread keeps the
	 * handler and can post results. The current mask is captured here, and the low priority lets
	 * the UI thread run first.
	 */
	private synchronized void startContactsLoadThread()
	{
		cleanContactsLoadThread();
		
		mContactsLoadThread = new ContactsLoadThread(mHandler, mNumberTypesFilter, mContactLoaders);
		mContactsLoadThread.setPriority(Thread.MIN_PRIORITY);
		mContactsLoadThread.start();
	}
	
	/**
	 * The class is static so that it holds only the handler and loaders it was given, not the
	 * activity.
	 */
	private static class ContactsLoadThread extends Thread
	{
		private Handler mHandler;
		private int mNumberTypesFilter;
		private IContactsLoader[] mContactLoaders;
		
		public ContactsLoadThread(Handler handler, int numberTypeFilter, IContactsLoader[] contactLoaders)
		{
			mHandler = handler;
			mNumberTypesFilter = numberTypeFilter;
			mContactLoaders = contactLoaders;
		}
		
		/**
		 * This does not stop the thread. Clearing the fields makes any later use in run fail
		 * inside its try block.
		 */
		public void destroy()
		{
			mHandler = null;
			mContactLoaders = null;
		}
		
		/**
		 * Each loader adds to one shared list, and the combined array is posted once. Any
		 * exception drops the whole result, and the list already shown stays on screen.
		 */
		@Override
		public void run()
		{
			Log.v("Contacts loading thread started");
			
			List<ContactEntry> entries = new ArrayList<ContactEntry>();
			
			try
			{
				// This is null when destroy ran before loading began, and in that case nothing is
				// loaded or posted.
				if (mContactLoaders != null)
				{
					for (IContactsLoader loader : mContactLoaders)
					{
						loader.loadContacts(entries, mNumberTypesFilter);
					}
					
					ContactEntry[] contactEntries = new ContactEntry[entries.size()];
					entries.toArray(contactEntries);
					
					Message msg = mHandler.obtainMessage(MSG_SET_CONTACTS, contactEntries);
					mHandler.sendMessage(msg);
				}
			}
			catch (Exception e)
			{
				// loading errors (also after destroy()) are ignored
			}
		}
	}
	
	private void contactEdit(Contact contact)
	{	
		Intent intent = VippieApplication.getContactsRepository().requestEdit(contact);
		startActivity(intent);
	}
	
	/**
	 * Opens the popup with the contact id and name, copies the share data from this activity's
	 * start intent, and passes the current mode along.
	 */
	protected void shareExtraDataWithContact(Contact contact)
	{
		Intent intent = new Intent(this, ContactInfoActivityPopup.class);
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
		intent.putExtra("EXTRA_ADDRESS", contact.getDisplayName());
		ShareActionHelper.extractDataFromStartIntent(getIntent(), intent);
		mActivityMode.setupStartIntent(intent);
		startActivity(intent);
	}
	
	/**
	 * Finishes this screen so the details screen continues the transfer, carrying the same mode;
	 * the number picked there goes back to the screen that asked for it.
	 */
	protected void contactDetailsForTransfer(Contact contact)
	{
		Intent intent = new Intent(this, ContactInfoActivity.class);
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
		mActivityMode.setupStartIntent(intent);
		// Android does not allow FLAG_ACTIVITY_FORWARD_RESULT together with
		// startActivityForResult, so this screen starts the next one with plain startActivity.
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(intent);
		finish();
	}
	
	protected void contactDetails(Contact contact)
	{
		Intent intent = new Intent(this, ContactInfoActivity.class);
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
		startActivity(intent);
	}
	
	/**
	 * Request code 0 makes onActivityResult run a sync check when a contact was added.
	 */
	private void showAddContactActivity()
	{
		Intent intent = VippieApplication.getContactsRepository().requestAddNew();
		startActivityForResult(intent, REQUEST_CODE_ADD_CONTACT);
	}
	
	private static final int REQUEST_CODE_ADD_XMPP_CONTACT = 101;
	private static final int REQUEST_CODE_EDIT_XMPP_CONTACT = 102;
	
	/**
	 * XmppContactActivity is given the same request code that it is started with, so it knows
	 * whether it is adding or editing.
	 */
	private void showAddXmppContactActivity()
	{
		Intent intent = new Intent(this, XmppContactActivity.class);
		XmppContactActivity.setupStartIntent(intent, REQUEST_CODE_ADD_XMPP_CONTACT);
		startActivityForResult(intent, REQUEST_CODE_ADD_XMPP_CONTACT);
	}
	
	private void showEditXmppContactActivity(XmppContact contact)
	{
		Intent intent = new Intent(this, XmppContactActivity.class);
		XmppContactActivity.setupStartIntent(intent, REQUEST_CODE_EDIT_XMPP_CONTACT);
		intent.putExtra("contact", contact);
		startActivityForResult(intent, REQUEST_CODE_EDIT_XMPP_CONTACT);
	}
	
	/**
	 * The contact name is filled into the confirmation string. The cancel button has no listener
	 * and only closes the dialog.
	 */
	private void showContactDeleteConfirmationDialog(String contactName, DialogInterface.OnClickListener clickListener)
	{
		String question = prepareResourceString(R.string.contact_delete_confirmation_dialog_content, contactName);
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.contact_delete_confirmation_dialog_title)
			.setMessage(question)
			.setPositiveButton(R.string.button_delete, clickListener)
			.setNegativeButton(R.string.button_cancel, null)
			.show();
	}
	
	private String prepareResourceString(int resId, Object... args)
	{
		Resources resources = getResources();
		return resources.getString(resId, args);
	}
	
	private void showToast(int textResId)
	{
		Toast toast = Toast.makeText(this, textResId, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Handles phonebook entries: what a tap does, avatars, icons and the context menu. As an inner
	 * class, it reads the current mode and mask each time it is called.
	 */
	private class RegularContactEntryHandler implements IRegularContactEntryHandler, IContactEntryContextMenuHandler
	{
		@Override
		public void onContactButtonClick(Contact contact)
		{
			hideKeyboard();
			contactDetails(contact);
		}
		
		/**
		 * The callback passed here asks for a delayed redraw when the photo becomes ready, unless
		 * the activity has been destroyed.
		 */
		@Override
		public Bitmap getAvatarBitmap(Contact contact)
		{
			return VippieApplication.getContactsRepository().getContactPhoto(contact, mRegularContactImageReadyCallback);
		}
		
		@Override
		public int getIconForContact(Contact id)
		{
			return getDefaultIconForContact();
		}
		
		@Override
		public int getDefaultIconForContact()
		{
			return R.drawable.ic_list_contact;
		}
		
		@Override
		public boolean isAvatarSupported(Contact contact)
		{
			return true;
		}
		
		@Override
		public boolean isPresenceSupported(Contact contact)
		{
			return true;
		}
		
		@Override
		public int getIconButtonIconForContact(Contact contact)
		{
			return R.drawable.ic_list_details;
		}
		
		@Override
		public void onContactEntryClick(ContactEntry contactEntry)
		{
			RegularContactEntry entry = (RegularContactEntry) contactEntry;
			Contact contact = entry.getContact();
			defaultAction(contact);
		}

		/**
		 * Any mode without its own case, such as PICK_PHONE_NUMBER_FOR_ADD, opens the details
		 * screen just like NORMAL does.
		 */
		private void defaultAction(Contact contact)
		{
			if (contact == null)
			{
				Log.w("ContactsActivity ignoring default action - contact null");
			}
			else
			{
				switch (mActivityMode)
				{
					case NORMAL:
					default:
					{
						contactDetails(contact);
						break;
					}
					
					case PICK_PHONE_NUMBER:
					{
						handleContactPick(contact);
						break;
					}
					
					case PICK_PHONE_NUMBER_FOR_SHARE:
					{
						shareExtraDataWithContact(contact);
						break;
					}
					
					case PICK_PHONE_NUMBER_FOR_TRANSFER:
					{
						contactDetailsForTransfer(contact);
						break;
					}
				}
			}
		}
		
		/**
		 * With more than one number under the mask, the user chooses from a dialog. Otherwise the
		 * single URI is returned at once. The loader drops contacts with no matching number, so
		 * the else branch normally has exactly one.
		 */
		private void handleContactPick(Contact contact)
		{
			Log.v(String.format("Picked contact: %s", contact.getDisplayName()));
        	if (ContactNumbers.getNumbersCount(contact, mNumberTypesFilter) > 1)
        	{
        		selectAndHandlePhoneNumber(ContactsActivity.this, contact);
        	}
        	else
        	{
        		handlePhoneNumber(ContactNumbers.getCurrentUri(contact, mNumberTypesFilter));
        	}
		}
		
		/**
		 * The menu offers only edit and delete. Its header is the display name from the
		 * application helper.
		 */
		@Override
		public void onCreateContextMenu(ContactEntry contactEntry, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			RegularContactEntry entry = (RegularContactEntry) contactEntry;
			
			menu.setHeaderTitle(VippieApplication.getDisplayName(entry.getContact(), null));
			VippieApplication.getSipManager().getSipContactsSynchronizationManager();
			
			menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_edit);
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
			
		}
		
		/**
		 * Unknown ids go to the activity's superclass method directly. This skips
		 * ContactsActivity.onMenuItemSelected, which would only route back here.
		 */
		@Override
		public boolean onMenuItemSelected(ContactEntry contactEntry, int featureId, MenuItem item)
		{
			boolean handled = true;
			
			RegularContactEntry entry = (RegularContactEntry) contactEntry;
			final Contact contact = entry.getContact(); 
			switch (item.getItemId())
			{
				case MENU_ITEM_DETAILS:
				{
					contactDetails(contact);
					break;
				}
				
				case MENU_ITEM_EDIT:
				{
					contactEdit(contact);
					break;
				}
				
				case MENU_ITEM_DELETE:
				{
					showContactDeleteConfirmationDialog(contact);
					break;
				}
				
				case MENU_ITEM_CALL:
				{
					makeCall(contact);
					break;
				}
				
				case MENU_ITEM_SEND_MESSAGE:
				{
					sendMessage(contact);
					break;
				}
				
				default:
				{
					handled = ContactsActivity.super.onMenuItemSelected(featureId, item);
					break;
				}
			}
			
			return handled;
		}
		
		/**
		 * Deletion happens only on the positive button. A failed delete shows a toast.
		 */
		private void showContactDeleteConfirmationDialog(final Contact contact)
		{
			ContactsActivity.this.showContactDeleteConfirmationDialog(contact.getDisplayName(), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					boolean success = deleteContact(contact);
					if (!success)
					{
						showToast(R.string.contact_delete_error);
					}
				}
			});
		}
		
		/**
		 * Any exception from the repository is logged and counted as a failed delete.
		 */
		private boolean deleteContact(Contact contact)
		{
			boolean delete;
			try
			{
				delete = VippieApplication.getContactsRepository().delete(contact);
			}
			catch (Exception e)
			{
				Log.w(e);
				delete = false;
			}

			return delete;
		}
		
	}
	
	/**
	 * Handles XMPP entries. A tap either returns the contact's URI or opens messaging, and the
	 * context menu offers messaging, edit and delete.
	 */
	private class XmppContactEntryHandler implements IXmppContactEntryHandler, IContactEntryClickHandler, IContactEntryContextMenuHandler
	{
		@Override
		public void onContactEntryClick(ContactEntry contactEntry)
		{
			XmppContactEntry entry = (XmppContactEntry) contactEntry;
			
			hideKeyboard();
			defaultAction(entry.getContact());
		}
		
		/**
		 * Only PICK_PHONE_NUMBER returns the XMPP URI as the result. Every other mode, including
		 * transfer and share, sends a message to that URI.
		 */
		private void defaultAction(XmppContact contact)
		{
			switch (mActivityMode)
			{
				case PICK_PHONE_NUMBER:
				{
					handlePhoneNumber(contact.getUri());
					break;
				}
				
				default:
				{
					sendMessage(contact.getUri());
				}
			}
		}
		
		/**
		 * Send-message appears only when messaging is supported and the mode is NORMAL. Edit and
		 * delete always appear.
		 */
		@Override
		public void onCreateContextMenu(ContactEntry contactEntry, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			XmppContactEntry entry = (XmppContactEntry) contactEntry;
			
			menu.setHeaderTitle(entry.getContact().getName());
			if (VersionManager.isMessagesSupported() && mActivityMode == Mode.NORMAL)
			{
				menu.add(0, MENU_ITEM_SEND_MESSAGE, 0, R.string.menu_send_msg);
			}
			menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_edit);
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
		}
		
		@Override
		public boolean onMenuItemSelected(ContactEntry contactEntry, int featureId, MenuItem item)
		{
			boolean handled = true;
			
			XmppContactEntry entry = (XmppContactEntry) contactEntry;
			final XmppContact contact = entry.getContact();  
			switch (item.getItemId())
			{
				case MENU_ITEM_SEND_MESSAGE:
				{
					sendMessage(contact.getUri());
					break;
				}
				
				case MENU_ITEM_ADD_XMPP_CONTACT_TO_PHONEBOOK:
				{
					addToPhonebook(contact);
					break;
				}
				
				case MENU_ITEM_EDIT:
				{
					showEditXmppContactActivity(contact);
					break;
				}
				
				case MENU_ITEM_DELETE:
				{
					showContactDeleteConfirmationDialog(contact);
					break;
				}
				
				default:
				{
					handled = ContactsActivity.super.onMenuItemSelected(featureId, item);
					break;
				}
			}
			
			return handled;
		}
		
		private void showContactDeleteConfirmationDialog(final XmppContact contact)
		{
			// The confirmation text uses the contact's URI string as the name.
			ContactsActivity.this.showContactDeleteConfirmationDialog(contact.getUri().getUriString(), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					deleteXmppContact(contact);
				}
			});
			
		}
		
		/**
		 * Uses the same error-code-7 handling as the add and edit methods, with the delete error
		 * as the fallback toast.
		 */
		private void deleteXmppContact(XmppContact contact)
		{
			try
			{
				VippieApplication.getXmppManager().deleteContact(contact);
			}
			catch (XmppException e)
			{
				Log.w(e);
				if (e.getError().getErrorCode() == 7)
				{
					showToast(R.string.xmpp_not_registered_error);
				}
				else
				{
					showToast(R.string.contact_delete_error);
				}
			}
			catch (Exception e)
			{
				Log.e(e);
			}
		}
		
	}
	
	/**
	 * Wraps each XMPP contact in a pooled entry tied to the XMPP handler. It runs on the load
	 * thread.
	 */
	private static class XmppContactsLoader implements IContactsLoader
	{
		
		private ContactEntryPool mContactEntryPool;
		private XmppContactEntryHandler mContactEntryHandler;
		
		public XmppContactsLoader(XmppContactEntryHandler contactHandler, ContactEntryPool contactEntryPool)
		{
			mContactEntryPool = contactEntryPool;
			mContactEntryHandler = contactHandler;
		}
		
		@Override
		public void loadContacts(List<ContactEntry> entries, int numbersFilter)
		{
			XmppContact[] xmppContacts = retrieveXmppContacts(numbersFilter);
			createWrappers(xmppContacts, entries);
		}
		
		private XmppContact[] retrieveXmppContacts(int numbersFilter)
		{
			return new XmppContact[0];
		}
		
		private void createWrappers(XmppContact[] contacts, List<ContactEntry> entries)
		{
			for (int i = 0; i < contacts.length; ++i)
			{
				entries.add(mContactEntryPool.request(contacts[i], mContactEntryHandler));
			}
		}
		
	}
	
	/**
	 * Runs on the load thread. It fetches the phonebook, drops contacts with no number matching
	 * the mask, and wraps the rest in pooled entries tied to the regular handler.
	 */
	private static class RegularContactsLoader implements IContactsLoader
	{
		
		private ContactEntryPool mContactEntryPool;
		private RegularContactEntryHandler mContactEntryHandler;
		
		public RegularContactsLoader(RegularContactEntryHandler contactHandler, ContactEntryPool contactEntryPool)
		{
			mContactEntryPool = contactEntryPool;
			mContactEntryHandler = contactHandler;
		}
		
		@Override
		public void loadContacts(List<ContactEntry> entries, int numbersFilter)
		{
			Contact[] contacts = retrieveRegularContacts();
			
			Contact[] filtered = removeIrrelevantContacts(contacts, numbersFilter);
			createWrappers(filtered, entries);
		}
		
		private void createWrappers(Contact[] contacts, List<ContactEntry> entries)
		{
			for (int i = 0; i < contacts.length; ++i)
			{
				entries.add(mContactEntryPool.request(contacts[i], mContactEntryHandler));
			}
		}
		
		private Contact[] retrieveRegularContacts()
		{
			return VippieApplication.getContactsRepository().fetch();
		}
	
		/**
		 * Counts matching contacts first so the array has the exact size, then fills it in the
		 * original order. For example, 10 contacts with 3 that have no matching number give an
		 * array of 7.
		 */
		private Contact[] removeIrrelevantContacts(Contact[] contacts, int numbersFilter)
		{
			int size = 0;
			for (Contact c : contacts)
			{
				if (isContactRelevant(c, numbersFilter))
				{
					++size;
				}
			}
			
			Contact[] filteredContacts = new Contact[size];
			int count = 0;
			for (Contact c : contacts)
			{
				if (isContactRelevant(c, numbersFilter))
				{
					filteredContacts[count++] = c;
				}
			}

			return filteredContacts;
		}
		
		/**
		 * A contact counts as relevant when at least one of its numbers passes the mask.
		 */
		private boolean isContactRelevant(Contact contact, int numbersFilter)
		{
			return (ContactNumbers.getNumbersCount(contact, numbersFilter) > 0);
		}
	
	}
	
	/**
	 * onDestroy sets mDestroyed. Null bitmaps and late callbacks after that cause no redraw.
	 */
	private class RegularContactImageReadyCallback implements IImageRepository.IImageRepositoryCallback<Contact>
	{
		private boolean mDestroyed;
		
		@Override
		public void onImageReady(Contact id, Bitmap bitmap)
		{
			if (!mDestroyed && bitmap != null)
			{
				notifyDataSetChanged(false);
			}
		}
		
		public void destroy()
		{
			mDestroyed = true;
		}
		
	}
	
	/**
	 * Returns true only for the XMPP entry whose contact equals the update, after storing the new
	 * contact in it. It returns false for every other entry.
	 */
	private static class XmppContactUpdateVisitor implements ContactsList.IContactEntryVisitor
	{
		private XmppContact mContact;
		
		public XmppContactUpdateVisitor(XmppContact contact)
		{
			mContact = contact;
		}
		
		@Override
		public boolean onEntryVisited(ContactEntry entry)
		{
			if (entry instanceof XmppContactEntry)
			{
				XmppContactEntry e = (XmppContactEntry) entry;
				if (e.getContact().equals(mContact))
				{
					e.setContact(mContact);
					return true;
				}
			}
			
			return false;
		}
		
		
	}
	
	/**
	 * Presence changes ask for a delayed redraw. An avatar-change note on a presence can start an
	 * avatar check.
	 */
	private class SipPresenceListener implements ISipPresenceManager.ISipPresenceListener
	{
		
		@Override
		public void onPresenceChanged(SipUri uri, int presenceStatus, String presenceText)
		{
			notifyDataSetChanged(false);
		}
		
		@Override
		public void onPresenceSubscriptionRequestPermissionChanged(SipUri uri, int permission)
		{
			
		}
		
		@Override
		public void onAllPresencesChanged()
		{
			notifyDataSetChanged(false);
		}
		
		@Override
		public void onPresenceHasAlc(SipUri uri, String newAlc)
		{
			handleAvatarCheckIfneeded(uri, newAlc);
		}
		
		/**
		 * Both timestamps have "T" replaced with a space, so a value written with T and one
		 * written with a space compare equal. A check runs only when they differ and the new value
		 * is not empty. Any exception, such as a missing stored value, is only logged.
		 */
		private void handleAvatarCheckIfneeded(SipUri uri, String newAlc)
		{
			try
			{
				AvatarManager avMgr = VippieApplication.getSipManager().getAvatarsManager();
				String alc = avMgr.getAvatarLastChange(uri.getUser());   
				newAlc = newAlc.replace("T", " ");
				alc = alc.replace("T", " ");
				
				Log.d("ContactsActivity: onPresenceHasAlc: alc from note is " + newAlc + "last alc is " + alc);
				
				if (!alc.equals(newAlc) && !newAlc.equals(""))
				{
					Log.d("ContactsActivity: onPresenceHasAlc: check for new avatars");
					avMgr.check();
				}
				else
				{
					Log.d("ContactsActivity: onPresenceHasAlc: check for new avatars not needed"); 
				}
			}
			catch (Exception e)
			{
				Log.d("ContactsActivity: onPresenceHasAlc: error with alc= " + newAlc + " ", e);
			}
			
		}
		
	}
	
	private class SearchBoxTextWatcher implements TextWatcher
	{
		
		@Override
		public void afterTextChanged(Editable s)
		{
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			
		}
		
		/**
		 * An empty box clears the filter to null, and the list filters at once. A later reload
		 * applies mFilter again in MSG_SET_CONTACTS.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			if (s.length() == 0)
			{
				mFilter = null;
			}
			else
			{
				mFilter = s.toString();
			}
			mContactsList.setFilter(mFilter);
		}
		
	}
	
	private class ListScrollListener implements AbsListView.OnScrollListener
	{
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			
		}
		
		/**
		 * Dragging pauses redraws and hides the keyboard. Idle turns redraws back on and runs any
		 * that were requested. A fling matches no case, so the pause lasts until the list is idle.
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			switch (scrollState)
			{
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				{
					setDataChangeNotificationsEnabled(false);
					hideKeyboard();
					break;
				}
				
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				{
					setDataChangeNotificationsEnabled(true);
					break;
				}
			}
		}
		
	}
	
	/**
	 * The vippie and all buttons switch the filter and the selected state together, so the two
	 * stay in step.
	 */
	private void setBottomOnClickListeners() {
		mAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAddPopUp();
			}

		});
		
		mVippie.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setVippieFilter(true);
				setBottomButtonSelected(R.id.contacts_filter_vippie);

			}
		});
		
		mAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setVippieFilter(false);
				setBottomButtonSelected(R.id.contacts_filter_all);

			}
		});
	}
	
	/**
	 * Only the two known ids change the selection. Any other id leaves both buttons as they are.
	 */
	private void setBottomButtonSelected(int id) {
		switch(id) {
			case R.id.contacts_filter_vippie:
				mVippie.setSelected(true);
				mAll.setSelected(false);
				break;
			case R.id.contacts_filter_all:
				mVippie.setSelected(false);
				mAll.setSelected(true);
				break;
		}
	}
	
	private void setVippieFilterButtonsState(int view_id) {
		switch (view_id) {
			default:
				return;
		}
	}
	
	/**
	 * After the mode changes, the text filter is applied again, with an empty string when there is
	 * no search text, so the list filters again under the new mode.
	 */
	private void setVippieFilter(boolean isOn)
	{
		mVippieFilter = isOn;
		
		mContactsList.setVippieFilter(isOn);
		if (mFilter != null)
		{
			mContactsList.setFilter(mFilter);
		} 
		else 
		{
			mContactsList.setFilter("");
		}
	}
	
	private void refreshVippieFilterIfOn()
	{
		if (mVippieFilter)
		{
			mContactsList.setVippieFilter(mVippieFilter);
		}
	}

	/**
	 * A non-empty login starts an avatar check for that login and applies the vippie filter again
	 * after 300 ms. Every call then forces a redraw that skips the scroll pause, because the
	 * number of entries may have changed.
	 */
	@Override
	public void onSynchronizedContactsChanged(String login)
	{
		if(!login.equals("")){
			VippieApplication
					.getSipManager()
					.getAvatarsManager()
					.handleCheckByLogin(login);
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() 
				{
					refreshVippieFilterIfOn();		
				}
			}, DELAYED_LIST_REFRESH);
		}
		
		notifyDataSetChanged(true);
	}
	
	@Override
	public void onMyProfileAvatarDownloaded()
	{
		
		
	}
	
	@Override
	public void onNewAvatarDownloaded(String login) 
	{
		
		
	}

	/**
	 * A new thumbnail forces a redraw, even in the middle of a scroll.
	 */
	@Override
	public void onNewAvatarThumbnailDownloaded(String login)
	{
		Log.d("ContactsActivity: new avatar notification");
		notifyDataSetChanged(true);
	}
	
	@Override
	public void onSipContactsSyncInited()
	{
		
	}
	
	/**
	 * Lets outside code switch the list into its pick layout. The list itself does the work.
	 */
	public void setContactsViewForPick()
	{
		mContactsList.setContactsViewForPick();
		
	}
	
}
