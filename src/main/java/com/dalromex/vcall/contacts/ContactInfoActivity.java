/*
 * Shows one contact, or a bare number, as a swipeable set of phone-number pages with per-number
 * actions: free Vippie call, video and message, native call and SMS, share, invite, and call and
 * SMS rate checks. The start intent sets the mode, which panels are shown, and whether grouped
 * call-log entries and voicemail appear. onCreate binds the views and reads the panel bits. Each
 * onResume reloads the contact, rebuilds NumbersListAdapter and registers the rate, presence,
 * avatar and call-log listeners, which onPause removes again. Many callback results are posted
 * through mHandler, the activity's main-thread Handler, before views are touched.
 */
package com.dalromex.vcall.contacts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieActivity;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.callslog.CallsLogAlternativeListAdapter;
import com.dalromex.vcall.callslog.CallsLogListAdapter;
import com.dalromex.vcall.contacts.ContactsActivity.Mode;
import com.dalromex.vcall.contacts.add.PhoneBookAdd;
import com.dalromex.vcall.contacts.add.PhoneBookAddHandlerFactory;
import com.dalromex.vcall.dialer.NewCallingActivity;
import com.dalromex.vcall.features.avatar.IAvatarListener;
import com.dalromex.vcall.features.balance.IBalanceHandler;
import com.dalromex.vcall.features.checkrate.ICheckRateHandler;
import com.dalromex.vcall.features.checkrate.ICheckRateHandler.ICheckRateListener;
import com.dalromex.vcall.features.checkrate.ICheckRateHandler.RateInfo;
import com.dalromex.vcall.features.voicemail.IVoicemailAdapter;
import com.dalromex.vcall.features.voicemail.VoicemailList;
import com.dalromex.vcall.features.voicemail.VoicemailListAdapter;
import com.dalromex.vcall.features.voicemail.VoicemailXmlParser.VoiceMessage;
import com.dalromex.vcall.messages.MessagesActivity;
import com.dalromex.vcall.settings.AndroidSettings;
import com.dalromex.vcall.sip.IOnSyncContactsListener;
import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.dalromex.vcall.sip.SipServersManager;
import com.dalromex.vcall.util.IImageRepository.IImageRepositoryCallback;
import com.dalromex.vcall.util.ShareActionHelper;
import com.dalromex.vcall.util.StringUtils;
import com.dalromex.vcall.widget.LinearListView;
import com.dalromex.vcall.widget.viewflow.CircleFlowIndicator;
import com.dalromex.vcall.widget.viewflow.ViewFlow;
import com.dalromex.vcall.widget.viewflow.ViewFlow.ViewSwitchListener;
import com.jalvatra.callslog.CallsLog;
import com.jalvatra.callslog.CallsLog.OnCallLogChangeListener;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Contact.Phone;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.ISipPresenceManager.ISipPresenceListener;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Listens to contact sync, rate checks, presence and call-log changes. Only the rate,
 * presence-change and call-log callbacks do any work; the other listener methods are empty.
 */
public class ContactInfoActivity extends VippieActivity implements IOnSyncContactsListener, ICheckRateListener,
		ISipPresenceListener, OnCallLogChangeListener {
	/**
	 * Long id of a saved contact. When it is absent or negative, load() falls back to a repository
	 * lookup by the call-log display name.
	 */
	public static final String EXTRA_CONTACT_ID = "EXTRA_CONTACT_ID";

	public static final String EXTRA_CONTACT_SIP_URI = "EXTRA_CONTACT_SIP_URI";
	/**
	 * When true, init() reads the call-log extras below, the call-log section is shown and the
	 * numbers flow is hidden.
	 */
	public static final String EXTRA_SHOW_CALL_LOG = "extra_show_call_log";
	public static final String EXTRA_SHOW_VOICEMAIL = "extra_show_voicemail";
	/**
	 * Long array of call-log entry ids. trimEntriesToGrouped keeps only fetched entries whose id
	 * appears here.
	 */
	public static final String EXTRA_CALL_LOG_IDS = "extra_call_log_ids";
	public static final String EXTRA_CALL_LOG_LOGIN = "extra_call_log_login";
	public static final String EXTRA_CALL_LOG_DISPLAYNAME = "extra_call_log_displayname";

	/**
	 * Number used to build an unsaved Contact when no saved contact is found. If it is absent,
	 * load() returns early.
	 */
	public static final String EXTRA_NOT_A_CONTACT_NUMBER = "EXTRA_NOT_A_CONTACT_NUMBER";
	/**
	 * Presence text that setPresenceTextValue ignores, so the previous text stays on screen.
	 */
	private static final String EMPTY_PRESENCE_TEXT = "?";
	private static final String INTENT_EXTRA_PANELS = "panels";
	/**
	 * Request codes for onActivityResult. Only REQUEST_INSERT and the phone-book pick code change
	 * state there.
	 */
	public static final int REQUEST_INSERT = 0;
	public static final int REQUEST_VIEW = 1;

	public static final int REQUEST_EDIT = 3;

	/**
	 * Each panel flag is a single bit, and flags are ORed into the int given to
	 * setVisiblePanelsInStartIntent. For example, PANEL_INVITE | PANEL_MESSAGE = 130 shows the
	 * invite section and the free-message buttons, and setPanelsVisibility hides the other panels
	 * it handles.
	 */
	public static final int PANEL_AVATAR = 1;
	public static final int PANEL_INVITE = 2;

	public static final int PANEL_CALL_LOG_INCOMING = 4;

	public static final int PANEL_CALL_LOG_OUTGOING = 8;
	public static final int PANEL_NUMBERS = 16;

	public static final int PANEL_NATIVE_NUMBERS = 32;

	public static final int PANEL_VOICE_MAIL = 64;

	public static final int PANEL_MESSAGE = 128;
	public static final int PANEL_BOTTOM_BUTTONS_BAR = 256;

	/**
	 * All 31 non-sign bits are set, the same as Integer.MAX_VALUE, which is the default when the
	 * panels extra is missing.
	 */
	public static final int PANELS_ALL = 0x7FFFFFFF;

	private static final int[] mBottomBarBbuttons = { R.id.btn_left, R.id.btn_right, };

	/**
	 * Message codes for mHandler. The icon message carries a drawable resource id in arg1.
	 */
	private static final int MSG_UPDATE_TITLE_PRESENCE_ICON = 4;

	private static final int MSG_UPDATE_TITLE_PRESENCE_STATUS = 5;

	private static final int MSG_UPDATE_PRESENCE_TEXT = 6;

	private static final int MSG_UPDATE_NUMBERS_LIST = 7;

	/**
	 * Request code handed to PhoneBookAdd.performAdd. The result is passed back to
	 * mPhoneBookAddHandler in onActivityResult.
	 */
	private static final int REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 4;

	/**
	 * Adapter over the contact's phones for the ViewFlow. It sorts Vippie numbers first and
	 * filters out type-1 entries on every access. It reads the mode flags from the owning activity
	 * once, at construction, and holds rate-check state shared by all rows.
	 */
	private static class NumbersListAdapter extends BaseAdapter {

		private ContactInfoActivity mContextActivity;
		private LayoutInflater mLayoutInflater;

		private List<Phone> mPhones;
		private Context mContext;

		private ICheckRateHandler mCheckRateHandler;
		/**
		 * Rates keyed by the prepared number without the "int" prefix. setObtainedRate fills it
		 * and the check-rate setup reads it while binding rows.
		 */
		public HashMap<String, RateInfo> mRatesMap = new HashMap<String, RateInfo>();

		/**
		 * These flags are adapter-wide, not per row. Once any row's check is tapped, every row
		 * whose number has a stored rate shows its price. resetRatesCheck clears them on pause and
		 * when the page changes.
		 */
		private boolean mIsCheckingCallRate = false;
		private boolean mIsCheckingSmsRate = false;

		private boolean mIsTransferMode = false;

		private boolean mIsContactsPopupMode = false;
		
		private boolean mShowFreeMessageButton = true;
		
		private IBalanceHandler mBalanceHandler; 
		

		/**
		 * Must be built after onCreate has read the panel bits, because PANEL_MESSAGE decides
		 * whether the free-message button shows. The given list is sorted in place. The context is
		 * cast to ContactInfoActivity, so it must be one.
		 */
		public NumbersListAdapter(Context context, List<Phone> phones) {
			this.mPhones = phones;
			sort(this.mPhones);
			this.mLayoutInflater = LayoutInflater.from(context);
			mCheckRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
			mContext = context;
			mContextActivity = (ContactInfoActivity) mContext;
			mIsTransferMode = mContextActivity.isTransferMode();
			mIsContactsPopupMode = mContextActivity.isNumberPickMode();

			mShowFreeMessageButton = mContextActivity.isPanelVisible(PANEL_MESSAGE);
			mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
		}

		public void resetRatesCheck() {
			this.mIsCheckingCallRate = false;
			this.mIsCheckingSmsRate = false;
		}

		private void sort(List<Phone> phones) {
			Collections.sort(phones, new PhonesComparator());
		}

		/**
		 * Builds a fresh copy on each call, so getCount, getItem and the activity's current-number
		 * lookups all see the same positions. Stepping i back after a removal keeps the next
		 * element from being skipped: with types [1,1,3] both leading entries are dropped.
		 */
		public List<Phone> filteredContacts() {
			ArrayList<Phone> temp = new ArrayList<Phone>();
			temp.addAll(mPhones);
			for (int i = 0; i < temp.size(); i++) {
				// drop SIP URI entries
				if (temp.get(i).getType() == 1) {
					temp.remove(i);
					i--;
				}
			}
			return temp;
		}

		@Override
		public int getCount() {
			return this.filteredContacts().size();
		}

		@Override
		public Object getItem(int position) {
			return this.filteredContacts().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * New and recycled rows are both fully rebound through handleContactView, because a
		 * recycled holder still carries the previous phone's listeners and visibility. Popup mode
		 * hides rows after the rebind, so the rebind cannot undo the hiding.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Phone phone = (Phone) getItem(position);

			ViewHolder holder;
			if (convertView == null) {
				convertView = this.mLayoutInflater.inflate(R.layout.contact_info_number_row_new, null);
				convertView.setFocusable(true);
				holder = new ViewHolder();
				setupHolderViewsIds(convertView, holder);
				handleContactView(holder, phone, convertView);
				convertView.setTag(holder);
			}

			else {
				holder = (ViewHolder) convertView.getTag();
				handleContactView(holder, phone, convertView);
			}

			if (mIsContactsPopupMode) {
				setNumberChooseFieldsVisibility(holder);
			}
			return convertView;
		}

		private void setupHolderViewsIds(View convertView, ViewHolder holder) {
			holder.type = (TextView) convertView.findViewById(R.id.contacts_info_numbers_type);
			holder.number = (TextView) convertView.findViewById(R.id.contacts_info_numbers_number);
			holder.mFreeCall = (ImageButton) convertView.findViewById(R.id.vippie_freecall);
			holder.mFreeVideo = (ImageButton) convertView.findViewById(R.id.vippie_freevid);
			holder.mFreeText = (ImageButton) convertView.findViewById(R.id.vippie_freesms);
			holder.mPlatform = (ImageView) convertView.findViewById(R.id.contact_info_platform);
			holder.mShareImage = (ImageView) convertView.findViewById(R.id.vippie_share_image);

			holder.mShareRow = (LinearLayout) convertView.findViewById(R.id.vippie_share_row);
			holder.mFreeCallRow = (LinearLayout) convertView.findViewById(R.id.vippie_freecall_row);
			holder.mFreeSmsRow = (LinearLayout) convertView.findViewById(R.id.vippie_freesms_row);
			holder.mCheckrateCall = (ViewSwitcher) convertView.findViewById(R.id.call_checkrate_check);
			holder.mCheckrateSms = (ViewSwitcher) convertView.findViewById(R.id.sms_checkrate_check);
			holder.mCallRate = (TextView) convertView.findViewById(R.id.call_rate);
			holder.mSmsRate = (TextView) convertView.findViewById(R.id.sms_rate);
			holder.mNativeCall = (ImageButton) convertView.findViewById(R.id.contact_int_call);
			holder.mNativeCallRow = (LinearLayout) convertView.findViewById(R.id.contact_int_call_row);
			holder.mSendSms = (ImageButton) convertView.findViewById(R.id.contact_int_sms);
			holder.mSendIntSmsRow = (LinearLayout) convertView.findViewById(R.id.contact_int_sms_row);
			holder.mAddToFav = (ImageButton) convertView.findViewById(R.id.contact_add_to_fav);
			holder.mAddToFavRow = (LinearLayout) convertView.findViewById(R.id.contact_add_to_fav_row);
		}

		/**
		 * Chooses the row layout from the prepared number. A Vippie number gets the share row in
		 * share mode, or the free actions otherwise; any other number gets native actions only.
		 * Native listeners, rate checkers and the number text are set on every row.
		 */
		private void handleContactView(ViewHolder holder, Phone phone, View convertView) {
			SipContactsSynchronizationManager cmgr = VippieApplication.getSipManager()
					.getSipContactsSynchronizationManager();
			String number = SipContactsSynchronizationManager.prepareNumber(phone.getUri().getUriString());
			if (cmgr.isVippieNumber(number)) {
				if (mContextActivity.isShareMode()) {
					handleShareContactView(holder, convertView, number);
				} else {
					setFieldVisibility(false, holder.mShareRow);
					handleVippieNumberContactView(holder, phone, convertView, cmgr, number);
				}
			} else {
				handleNonVippieNumberContactView(holder, phone, convertView);
				setFieldVisibility(false, holder.mShareRow);

			}
			handleCommonContactViewFields(holder, phone);
		}

		private void handleShareContactView(ViewHolder holder, View convertView, final String number) {
			setShareFieldVisibility(holder);
			holder.mShareImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startShareMessagesActivity(number);
				}
			});

		}

		/**
		 * Opens the messages screen in share mode with the number and its Vippie login. It copies
		 * the share payload from this activity's start intent, then finishes so Back does not
		 * return here.
		 */
		public void startShareMessagesActivity(String number) {
			Intent intent = new Intent(mContextActivity, MessagesActivity.class);
			SipContactsSynchronizationManager scsm = new SipContactsSynchronizationManager(mContextActivity);
			String login = scsm.getVippieLoginForNumber(number);
			intent.putExtra("EXTRA_ADDRESS", number);
			intent.putExtra("EXTRA_LOGIN", login);
			ContactsActivity.setMode(Mode.PICK_PHONE_NUMBER_FOR_SHARE, intent);
			ShareActionHelper.extractDataFromStartIntent(mContextActivity.getIntent(), intent);
			mContextActivity.startActivity(intent);
			mContextActivity.finish();
		}

		public void handleCommonContactViewFields(ViewHolder holder, Phone phone) {
			setNativeCallOnClickListener(holder, phone);
			setNativeSmsOnClickListener(holder, phone);
			setupCheckrate(holder, phone);
			holder.number.setText(phone.getUri().getUriString());
		}

		private void handleNonVippieNumberContactView(ViewHolder holder, Phone phone, View convertView) {
			holder.type.setText(getPhoneTypeResorce(phone.getType()));
			setNativeFildsVisibility(holder, true);
			setPresence(false, holder, phone);
			setPlatform(false, holder, phone);
			setVippieFildsVisibility(holder, false);
			convertView.setVisibility(View.VISIBLE);
		}

		/**
		 * Video is disabled for BlackBerry numbers. Native rows appear only when the phone reports
		 * itself as callable.
		 */
		private void handleVippieNumberContactView(ViewHolder holder, Phone phone, View convertView,
				SipContactsSynchronizationManager cmgr, String number) {
			holder.type.setText(getPhoneTypeResorce(phone.getType()));
			if (cmgr.isBlackBerryNumber(number)) {
				holder.mFreeVideo.setEnabled(false);
			} else {
				holder.mFreeVideo.setEnabled(true);
			}
			handleNativeNumberRows(holder, phone);
			setFreeActionsOnCLickListeners(holder, phone);
			setPresence(true, holder, phone);
			setPlatform(true, holder, phone);
			setVippieFildsVisibility(holder, true);
			convertView.setVisibility(View.VISIBLE);
		}

		private void handleNativeNumberRows(ViewHolder holder, Phone phone) {
			setNativeFildsVisibility(holder, phone.isCallablePhone());
		}

		private void setupCheckrate(ViewHolder holder, Phone phone) {
			String number = SipContactsSynchronizationManager.prepareNumber(phone.getUri().getUriString());
			setupCallCheckrate(holder, number);
			setupSmsCheckrate(holder, number);
		}

		/**
		 * Has two states. If a check was started and a rate for this number is stored, the
		 * switcher is hidden and "$" plus the rate is shown. Otherwise the switcher shows child 0,
		 * and a tap flips it to child 1, sets the flag and sends the request. The answer later
		 * reaches onCheckRate, which stores it and rebinds, so the row then lands in the first
		 * branch.
		 */
		private void setupCallCheckrate(final ViewHolder holder, final String number) {

			if (this.mIsCheckingCallRate && this.mRatesMap.containsKey(number)) {
				holder.mCheckrateCall.setDisplayedChild(0);
				holder.mCheckrateCall.setVisibility(View.GONE);
				holder.mCheckrateCall.invalidate();
				holder.mCallRate.setText("$" + this.mRatesMap.get(number).mRate);
				holder.mCallRate.setVisibility(View.VISIBLE);
				holder.mCallRate.invalidate();

			} else {
				holder.mCheckrateCall.setDisplayedChild(0);
				holder.mCheckrateCall.setVisibility(View.VISIBLE);
				holder.mCallRate.setVisibility(View.GONE);
				holder.mCheckrateCall.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d("Checkrate clicked");
						holder.mCheckrateCall.setDisplayedChild(1);
						NumbersListAdapter.this.mIsCheckingCallRate = true;
						checkRate(number);
					}
				});
			}

		}

		/**
		 * Uses the same two-state flow as the call check but shows mSmsRate. Both checks read
		 * mRatesMap, so one stored reply fills either column once that column's flag is set.
		 */
		private void setupSmsCheckrate(final ViewHolder holder, final String number) {
			if (this.mIsCheckingSmsRate && this.mRatesMap.containsKey(number)) {
				holder.mCheckrateSms.setDisplayedChild(0);
				holder.mCheckrateSms.setVisibility(View.GONE);
				holder.mCheckrateSms.invalidate();
				holder.mSmsRate.setText("$" + this.mRatesMap.get(number).mSmsRate);
				holder.mSmsRate.setVisibility(View.VISIBLE);
				holder.mSmsRate.invalidate();
			} else {
				holder.mCheckrateSms.setDisplayedChild(0);
				holder.mCheckrateSms.setVisibility(View.VISIBLE);
				holder.mSmsRate.setVisibility(View.GONE);
				holder.mCheckrateSms.invalidate();
				holder.mCheckrateSms.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d("Checkrate clicked");
						holder.mCheckrateSms.setDisplayedChild(1);
						NumbersListAdapter.this.mIsCheckingSmsRate = true;
						checkRate(number);
					}
				});
			}

		}

		/**
		 * A null or empty prefix sends nothing. Exceptions from the handler are logged and the
		 * list is rebound, so the switcher returns to child 0.
		 */
		protected final void checkRate(String prefix) {
			if (prefix != null && prefix.length() != 0) {
				try {
					// Sends the stored account user name and password with the prefix. The
					// activity registered itself on this rate handler in load(), which is how
					// replies come back to onCheckRate and onError.
					AndroidSettings s = VippieApplication.getSettings();
					this.mCheckRateHandler.check(s.getUserName(), s.getPassword(), prefix);
				} catch (Exception ex) {
					Log.e(ex);
					mContextActivity.notifyListDataChanged();
				}
				Log.d("Checkrae message sent");
			}

		}

		private void setNativeFildsVisibility(ViewHolder holder, boolean state) {
			if (state) {
				setFieldVisibility(true, holder.mNativeCallRow);
				setFieldVisibility(true, holder.mSendIntSmsRow);
			} else {
				setFieldVisibility(false, holder.mNativeCallRow);
				setFieldVisibility(false, holder.mSendIntSmsRow);
			}

		}

		/**
		 * Ends a transfer pick: the chosen URI goes back to the caller as the "uri" extra with
		 * RESULT_OK, and the screen closes.
		 */
		private void returnForTransfer(Uri uri) {
			Log.v(String.format("Returning uri: %s", uri));

			Intent intent = new Intent();
			intent.putExtra("uri", uri);

			mContextActivity.setResult(RESULT_OK, intent);
			mContextActivity.finish();
		}

		/**
		 * Hands the number string to NewCallingActivity under a custom action and closes this
		 * screen.
		 */
		private void transferToNumber(Uri uri) {
			final Intent intent = new Intent(mContext, NewCallingActivity.class).setAction(
					"ACTION_GET_NUMBER").putExtra("NUMBER", uri.getUriString());
			((ContactInfoActivity) mContext).startActivity(intent);
			((ContactInfoActivity) mContext).finish();
		}

		private void setVippieFildsVisibility(ViewHolder holder, boolean state) {
			if (state) {
				setFieldVisibility(true, holder.mFreeSmsRow);
				setFieldVisibility(true, holder.mFreeCallRow);
			} else {
				setFieldVisibility(false, holder.mFreeSmsRow);
				setFieldVisibility(false, holder.mFreeCallRow);
			}
		}

		/**
		 * Number-pick and share modes hide the free SMS, native SMS and favourite rows; call rows
		 * stay visible.
		 */
		protected void setNumberChooseFieldsVisibility(ViewHolder holder) {
			setFieldVisibility(false, holder.mFreeSmsRow);
			setFieldVisibility(false, holder.mSendIntSmsRow);
			setFieldVisibility(false, holder.mAddToFavRow);
		}

		public void setShareFieldVisibility(ViewHolder holder) {
			setFieldVisibility(true, holder.mShareRow);
			setFieldVisibility(true, holder.mShareImage);
			setNumberChooseFieldsVisibility(holder);
			setVippieFildsVisibility(holder, false);
			setNativeFildsVisibility(holder, false);
		}

		/**
		 * Null views are skipped, so a row layout that lacks one of these rows still binds.
		 */
		private void setFieldVisibility(boolean state, View view) {
			if (view != null) {
				if (state) {
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			}

		}

		/**
		 * The message button shows only when the PANEL_MESSAGE bit was set. The call and SMS
		 * listeners go on both the button and its row, so tapping anywhere on the row does the
		 * same thing.
		 */
		private void setFreeActionsOnCLickListeners(final ViewHolder holder, final Phone phone) {
			holder.mFreeText.setVisibility(mShowFreeMessageButton ? View.VISIBLE : View.GONE);
		
			View.OnClickListener freeCallListener = getFreeCallListener(phone);
			holder.mFreeCall.setOnClickListener(freeCallListener);
			holder.mFreeCallRow.setOnClickListener(freeCallListener);

			holder.mFreeVideo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String number = SipContactsSynchronizationManager.prepareNumber(phone.getUri().getUriString());
					Log.d("Call video na :" + number);
					// video call
					VippieApplication.makeCall(mContext, SipUri.create(number, "", number, ""), 2);

				}
			});

			View.OnClickListener freeSmsListener = getFreeSmsListener(phone);
			holder.mFreeText.setOnClickListener(freeSmsListener);
			holder.mFreeSmsRow.setOnClickListener(freeSmsListener);

		}

		private View.OnClickListener getFreeSmsListener(final Phone phone) {
			return new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String number = SipContactsSynchronizationManager.prepareNumber(phone.getUri().getUriString());
					Log.d("Sms na :" + number);
					// message
					VippieApplication.handleNumber(mContext, SipUri.create(number, "", number, ""), 2);
				}
			};
		}

		/**
		 * In transfer mode the URI is turned into a Vippie call, given its destination host and
		 * returned to the caller. Otherwise an audio call starts to the plain prepared number.
		 */
		private View.OnClickListener getFreeCallListener(final Phone phone) {
			return new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String number = SipContactsSynchronizationManager.prepareNumber(phone.getUri().getUriString());
					SipUri sipuri = SipUri.create(number, "", number, "");
					if (mIsTransferMode) {
						sipuri = VippieApplication.changeToVippieCall(sipuri);
						sipuri = VippieApplication.getProperDestinationHost(sipuri);
						Log.d("ContactInfoActivity: transfer to voip: " + sipuri.toString());
						returnForTransfer(sipuri);
					} else {
						// audio call
						VippieApplication.makeCall(mContext, SipUri.create(number, "", number, ""), 1);

					}
				}
			};
		}

		private void setNativeCallOnClickListener(ViewHolder holder, final Phone phone) {
			View.OnClickListener nativeCallListener = getNativeCallOnClickListener(phone);
			holder.mNativeCall.setOnClickListener(nativeCallListener);
			holder.mNativeCallRow.setOnClickListener(nativeCallListener);
		}

		private void setNativeSmsOnClickListener(ViewHolder holder, final Phone phone) {
			View.OnClickListener nativeSmsListener = getNativeSmsOnClickListener(phone);
			holder.mSendSms.setOnClickListener(nativeSmsListener);
			holder.mSendIntSmsRow.setOnClickListener(nativeSmsListener);
		}

		/**
		 * Native SMS goes through the messaging path with an "int"-prefixed login. For example,
		 * prepared number 48600 becomes login int48600 with display name 48600.
		 */
		private View.OnClickListener getNativeSmsOnClickListener(final Phone phone) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String number = phone.getUri().getUriString();
					number = SipContactsSynchronizationManager.prepareNumber(number);
					SipUri toUri = SipUri.create("int" + number, "", number, "");
					VippieApplication.sendMessageWithLogin(mContext, toUri);
				}
			};
		}

		/**
		 * Builds the URI from the phone's user part with "int" prefixed, keeping the original host
		 * and params. Transfer mode returns it to the caller; otherwise a GSM call starts.
		 */
		private View.OnClickListener getNativeCallOnClickListener(final Phone phone) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = phone.getUri();
					String number = SipContactsSynchronizationManager.prepareNumber(uri.getUser());
					SipUri sipuri = SipUri.create("int" + number, uri.getHost(), number,
							uri.getParams());

					if (mIsTransferMode) {
						sipuri = VippieApplication.getProperDestinationHost(sipuri);
						Log.d("ContactInfoActivity: transfer to gsm: " + sipuri.toString());
						returnForTransfer(sipuri);
					} else {
						VippieApplication.makeGsmCall(mContext, sipuri);
					}

				}
			};
		}

		/**
		 * Maps the phone type code to a label resource. Codes outside 1 to 5, such as 0 or 7, fall
		 * through to the "other" label.
		 */
		private int getPhoneTypeResorce(int type) {
			int resId;
			switch (type) {
			case 2:
				resId = R.string.phone_type_home;
				break;
			case 3:
				resId = R.string.phone_type_mobile;
				break;
			case 4:
				resId = R.string.phone_type_work;
				break;
			case 5:
				resId = R.string.phone_type_xmpp;
				break;
			case 1:
				resId = R.string.phone_type_sip_uri;
				break;
			default:
				resId = R.string.phone_type_other;
				break;
			}
			return resId;
		}

		/**
		 * Maps a platform code to an icon. Any code other than the four listed returns 0.
		 */
		private int getPlatformResorce(String platform) {
			return platform.equals("and") ? R.drawable.platform_android : platform.equals("ios") ? R.drawable.platform_iphone
					: platform.equals("bb") ? R.drawable.platform_bb
							: platform.equals("sym") ? R.drawable.platform_symbian : 0;
		}

		/**
		 * For Vippie rows, resolves the login's SIP URI on its server and logs the presence
		 * status. The holder's views are not changed here.
		 */
		private void setPresence(boolean state, ViewHolder holder, Phone phone) {
			if (state) {
				ISipPresenceManager mgr = VippieApplication.getSipManager().getPresenceManager();
				SipContactsSynchronizationManager cmgr = VippieApplication.getSipManager()
						.getSipContactsSynchronizationManager();
				String number = phone.getUri().getUriString();
				if (number != null) {
					number = SipContactsSynchronizationManager.prepareNumber(number);
					String login = cmgr.getVippieLoginForNumber(number);
					SipUri sipUri = SipUri.create(login, SipServersManager.getServerForLogin(login), "", "");
					if (sipUri != null) {
						ISipPresenceManager.PresenceInfo info = mgr.getPresenceInfo(sipUri);
						info.getSipPresenceIconResource();
						Log.d("ContactInfoActivity: sipuri: " + sipUri.toString() + "presence status: "
								+ info.getPresenceStatus());
					}
				}
			}
		}

		/**
		 * When the platform icon is shown, the number is centred. Without the icon, the number is
		 * right-aligned and vertically centred.
		 */
		private void setPlatform(boolean state, ViewHolder holder, Phone phone) {
			if (state) {
				SipContactsSynchronizationManager cmgr = VippieApplication.getSipManager()
						.getSipContactsSynchronizationManager();
				String number = SipContactsSynchronizationManager.prepareNumber(phone.getUri().getUriString());
				String platform = cmgr.getPlatformForNumber(number);
				int iconRes = getPlatformResorce(platform);
				holder.mPlatform.setImageResource(iconRes);
				holder.mPlatform.setVisibility(View.VISIBLE);
				holder.number.setGravity(Gravity.CENTER);

			} else {
				holder.mPlatform.setVisibility(View.GONE);
				holder.number.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			}
		}

		/**
		 * Removes the first "int" from the reply's prefix, for example int48600 becomes 48600, so
		 * the key matches the prepared number that rows look up. A null reply is ignored.
		 */
		public void setObtainedRate(RateInfo info) {
			if (info != null) {
				// strip the "int" prefix
				String number = info.mPrefix.replaceFirst("int", "");
				this.mRatesMap.put(number, info);
			}
		}

		private static final DecimalFormat VALUE_TOP_BALANCE = new DecimalFormat("0.00");

		/**
		 * Input that cannot be parsed is logged and formatted as 0, giving "$0.00". The input
		 * "3.456" gives "$3.46".
		 */
		private String trimBalanceToFormat(String balance) {
			double bal = 0;
			try {
				bal = Double.parseDouble(balance);
			} catch (NumberFormatException e) {
				Log.w("Cannot parse balance:" + balance);
			}
			return "$" + VALUE_TOP_BALANCE.format(bal);
		}

		/**
		 * Sorts Vippie numbers first. If the first phone is Vippie the result is -1; else if the
		 * second is Vippie it is 1; otherwise 0. Collections.sort is stable, so phones ranked
		 * equal keep their original order.
		 */
		private static class PhonesComparator implements Comparator<Contact.Phone> {
			@Override
			public int compare(Phone phone1, Phone phone2) {
				String number1 = SipContactsSynchronizationManager.prepareNumber(phone1.getUri().getUriString());
				String number2 = SipContactsSynchronizationManager.prepareNumber(phone2.getUri().getUriString());
				int result = VippieApplication.getSipManager().getSipContactsSynchronizationManager()
						.isVippieNumber(number1) ? -1 : VippieApplication.getSipManager()
						.getSipContactsSynchronizationManager().isVippieNumber(number2) ? 1 : 0;
				return result;
			}
		}

		/**
		 * Cached row views, stored as the row's tag and refilled on every bind.
		 */
		private class ViewHolder {
			TextView type;
			TextView number;

			TextView info;
			LinearLayout mFreeCallRow;
			LinearLayout mFreeSmsRow;
			ImageButton mFreeCall;
			ImageButton mFreeVideo;
			ImageButton mFreeText;
			ImageButton mNativeCall;
			LinearLayout mNativeCallRow;
			ViewSwitcher mCheckrateSms;
			ViewSwitcher mCheckrateCall;
			TextView mCallRate;
			TextView mSmsRate;
			LinearLayout mVippieActions;
			ImageButton mSendSms;
			LinearLayout mSendIntSmsRow;
			ImageButton mAddToFav;
			LinearLayout mAddToFavRow;
			ImageView mPlatform;
			ImageView mShareImage;
			LinearLayout mShareRow;

		}

	}

	private Context mContext;
	/**
	 * Read from the start intent in onCreate. It decides transfer, share and pick behaviour for
	 * the rows and the bottom buttons.
	 */
	protected Mode mActivityMode = Mode.NORMAL;

	/**
	 * Panel bitmask. It stays fully set until onCreate reads the start intent.
	 */
	private int mVisiblePanels = Integer.MAX_VALUE;

	/**
	 * Callers set the panel bitmask here before starting the activity. A missing extra means every
	 * panel is shown.
	 */
	public static void setVisiblePanelsInStartIntent(Intent startIntent, int panels) {
		startIntent.putExtra(INTENT_EXTRA_PANELS, panels);
	}

	private void setVisiblePanelsFromStartIntent(Intent startIntent) {
		mVisiblePanels = startIntent.getIntExtra(INTENT_EXTRA_PANELS, Integer.MAX_VALUE);
	}

	private ImageView mImage;
	private CallsLog mCallLog;
	private FrameLayout mImageSection;
	private ImageButton mInvite;
	private ImageButton mEditContact;
	private ImageButton mEditCallog;
	private ImageButton mAddContact;
	private TextView mInviteText;
	private TextView mName;
	private TextView mPresenceText;
	private ImageView mPresenceIcon;
	private ViewFlow mNumbersView;
	private LinearLayout mInviteSection;
	private LinearLayout mCallSection;
	private LinearLayout mCallLogSection;
	private NumbersListAdapter mNumbersAdapter;
	private LinearListView mIncomingCallsView;
	private LinearListView mOutgoingCallsView;
	private LinearListView mVoicemailView;
	private CircleFlowIndicator mVFIndicator;

	private Contact mContact;
	private boolean mIsCallLogPresent;
	private boolean mIsVoicemailListPresent;
	private long[] mCallLogIds;
	private String mLogin;
	private String mDisplayname;

	private CallsLogEntry[] mIncomingEntries;
	private CallsLogListAdapter mIncomingCallsAdapter;
	private LinearLayout mIncomingCallsSection;
	private CallsLogEntry[] mOutgoingEntries;
	private CallsLogListAdapter mOutgoingCallsAdapter;
	private LinearLayout mOutgoingCallsSection;
	private LinearLayout mPresenceSection;

	private ICheckRateHandler mRateHandler;
	/**
	 * Set by setEditMode. While it is true, cancel() returns to view mode instead of finishing,
	 * unless mStartedForEdit is set; load() resets mStartedForEdit to false.
	 */
	private boolean mEditing;

	private boolean mStartedForEdit;
	private IAvatarListener mAvatarListener;
	private boolean mShowingAvatar = false;
	/**
	 * Created with the activity on the main thread, so its messages and posted runnables run
	 * there. It handles the icon, presence-text and list-refresh codes; any other code is ignored.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_TITLE_PRESENCE_ICON:
				mPresenceIcon.setImageResource(msg.arg1);
				break;
			case MSG_UPDATE_PRESENCE_TEXT:
				setPresenceText();
				break;
			case MSG_UPDATE_NUMBERS_LIST:
				mNumbersAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
	/**
	 * One shared callback for asynchronous avatar loads. It is marked destroyed in onDestroy, so
	 * images that arrive later are dropped.
	 */
	private final ImageReadyCallback mImageReadyCallback = new ImageReadyCallback();
	private PhoneBookAdd mPhoneBookAddHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getContentViewResId());
		mActivityMode = Mode.getModeFromIntent(getIntent());

		mContext = this;
		init();
		setVisiblePanelsFromStartIntent(getIntent());
		setPanelsVisibility();
		registerAvatarListener();
	}

	protected int getContentViewResId() {
		return R.layout.contact_info;
	}

	public boolean isTransferMode() {
		return mActivityMode == Mode.PICK_PHONE_NUMBER_FOR_TRANSFER;
	}

	public boolean isShareMode() {
		return mActivityMode == Mode.PICK_PHONE_NUMBER_FOR_SHARE;
	}

	/**
	 * Share mode is not included here; the share path hides the same rows itself through
	 * setShareFieldVisibility.
	 */
	public boolean isNumberPickMode() {
		final boolean result = mActivityMode == Mode.PICK_PHONE_NUMBER_FOR_TRANSFER
				|| mActivityMode == Mode.PICK_PHONE_NUMBER_FOR_ADD;
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAvatarListener != null) {
			VippieApplication.getSipManager().getAvatarsManager().addAvatarListener(mAvatarListener);
		}
		load();
		loadContact();
		try {
			VippieApplication.getSipManager().getPresenceManager().addPresenceListener(this);
			if (mIsCallLogPresent) {
				loadCalls();
				mCallLogSection.setVisibility(View.VISIBLE);
			} else {
				mCallLogSection.setVisibility(View.GONE);
			}
			if (mIsVoicemailListPresent) {
				loadVoicemail();
			}

		} catch (Exception ex) {
			Log.e("Contact info activity: problem loading sth", ex);
			finish();
		}
	}

	@Override
	protected void onPause() {
		if (this.mRateHandler != null)
			this.mRateHandler.unregisterListener(this);
		if (mAvatarListener != null) {
			VippieApplication.getSipManager().getAvatarsManager().removeAvatarListener(mAvatarListener);
		}
		VippieApplication.getSipManager().getPresenceManager().removePresenceListener(this);
		mNumbersAdapter.resetRatesCheck();
		if (mIsCallLogPresent) {
			mCallLog.unregisterListener(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterAvatarListener();
		mImageReadyCallback.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_INSERT: {
				mContact = VippieApplication.getContactsRepository().getLastAddedContact();
				break;
			}
			case REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD:
				// adding contact to phone book
				if (mPhoneBookAddHandler != null) {
					mPhoneBookAddHandler.handleContactPicked(this, resultCode, data);
				}
				break;
			}
			load();
			loadContact();
		} else if (requestCode == ContactInfoActivity.REQUEST_INSERT) {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
			// the call key is consumed
			break;
		case KeyEvent.KEYCODE_BACK:
			cancel();
			break;
		default:
			isHandled = super.onKeyDown(keyCode, event);
		}

		return isHandled;
	}

	/**
	 * Only a loaded contact with an id other than -1 can be edited. The repository supplies the
	 * edit intent.
	 */
	private void requestContactEdit() {
		if (mContact == null || mContact.getId() == -1)
			return;

		Intent intent = VippieApplication.getContactsRepository().requestEdit(mContact);
		startActivityForResult(intent, REQUEST_EDIT);

	}

	/**
	 * Reads the call-log extras only when EXTRA_SHOW_CALL_LOG is true. Otherwise mLogin stays
	 * null, and setInviteState and loadCallSections treat the contact as having no call-log login.
	 */
	private void init() {
		mIsCallLogPresent = getIntent().getBooleanExtra(EXTRA_SHOW_CALL_LOG, false);
		if (mIsCallLogPresent) {
			mCallLogIds = getIntent().getLongArrayExtra(EXTRA_CALL_LOG_IDS);
			mLogin = getIntent().getStringExtra(EXTRA_CALL_LOG_LOGIN);
			mDisplayname = getIntent().getStringExtra(EXTRA_CALL_LOG_DISPLAYNAME);
		}

		mIsVoicemailListPresent = getIntent().getBooleanExtra(EXTRA_SHOW_VOICEMAIL, false);

		mImage = (ImageView) findViewById(R.id.avatar_image);
		mImageSection = (FrameLayout) findViewById(R.id.contact_info_avatar_section);
		mPresenceIcon = (ImageView) findViewById(R.id.contacts_info_status_icon);
		mName = (TextView) findViewById(R.id.contact_info_name);
		mVFIndicator = (CircleFlowIndicator) findViewById(R.id.contact_viewflowindic);
		mNumbersView = (ViewFlow) findViewById(R.id.contact_numbers_list);
		mInvite = (ImageButton) findViewById(R.id.contact_info_invite_btn);
		mInviteText = (TextView) findViewById(R.id.contact_info_invite_text);
		mInviteSection = (LinearLayout) findViewById(R.id.contact_info_invite_section);
		mCallSection = (LinearLayout) findViewById(R.id.actions_row);

		// The invite text is a format string filled with the app name.
		String msg = String.format(getString(R.string.contact_invite_to_vippie), getString(R.string.app_name));
		mInviteText.setText(msg);
		mPresenceSection = (LinearLayout) findViewById(R.id.contact_info_presence_text_section);
		mPresenceText = (TextView) findViewById(R.id.contact_info_status);
		mIncomingCallsView = (LinearListView) findViewById(R.id.contact_callog_incoming);
		mOutgoingCallsView = (LinearListView) findViewById(R.id.contact_callog_outgoing);
		mVoicemailView = (LinearListView) findViewById(R.id.contact_voicemail);
		mCallLogSection = (LinearLayout) findViewById(R.id.contacts_call_log_section);
		mIncomingCallsSection = (LinearLayout) findViewById(R.id.contacts_call_log_section_incoming);
		mOutgoingCallsSection = (LinearLayout) findViewById(R.id.contacts_call_log_section_outgoing);
		mEditContact = (ImageButton) findViewById(R.id.contact_edit);
		mEditCallog = (ImageButton) findViewById(R.id.edit_calllog);
		mAddContact = (ImageButton) findViewById(R.id.contact_add);

	}

	/**
	 * Applies the bitmask to each view in the table and skips views missing from the layout.
	 * PANEL_AVATAR, PANEL_NUMBERS and PANEL_MESSAGE have no entry here; the adapter reads
	 * PANEL_MESSAGE through isPanelVisible.
	 */
	private void setPanelsVisibility() {
		Log.v("ContactInfoActivity setting panels visibility: " + mVisiblePanels);
		int[][] panels = { { PANEL_INVITE, R.id.contact_info_invite_section },
				{ PANEL_CALL_LOG_INCOMING, R.id.contacts_call_log_section_incoming },
				{ PANEL_CALL_LOG_OUTGOING, R.id.contacts_call_log_section_outgoing },
				{ PANEL_NATIVE_NUMBERS, R.id.panel_native_numbers }, { PANEL_VOICE_MAIL, R.id.panel_voicemail },
				{ PANEL_BOTTOM_BUTTONS_BAR, R.id.panel_bottom_bar }, };

		for (int i = 0; i < panels.length; i++) {
			View panel = findViewById(panels[i][1]);
			if (panel == null) {
				continue;
			}
			panel.setVisibility((mVisiblePanels & panels[i][0]) != 0 ? View.VISIBLE : View.GONE);
		}
	}

	public boolean isPanelVisible(int panel) {
		return (mVisiblePanels & panel) != 0;
	}

	/**
	 * Resolves the contact in this order: a saved id from the intent, a saved id found by call-log
	 * display name, then a temporary Contact from EXTRA_NOT_A_CONTACT_NUMBER. If no contact with a
	 * non-negative id is held and that extra is missing, it returns before the buttons and rate
	 * listener are set up. A contact with no phones calls finish(), but setup still runs for this
	 * pass.
	 */
	private void load() {
		mStartedForEdit = false;

		long id = getIdFromExtras();
		if (isSavedContactId(id)) {
			mContact = VippieApplication.getContactsRepository().fetch(id, true);
		}
		if (mContact == null || mContact.getId() < 0) {
			final String notAContactsNumber = getIntent().getStringExtra(EXTRA_NOT_A_CONTACT_NUMBER);
			if (notAContactsNumber == null)
				return;

			mContact = new Contact(notAContactsNumber, notAContactsNumber);
		}

		if (mContact.getPhonesCount() == 0) {
			finish();
		}

		VippieApplication.getSipManager().getSipContactsSynchronizationManager();
		setupBottomActionsButtons();

		mRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
		if (mRateHandler != null) {
			mRateHandler.registerListener(this);
		} else {
			Log.e("Dialpad: problem obtaining checkrateHandler");
		}

	}

	private long getIdFromExtraContacts() {
		return getIntent().getLongExtra(EXTRA_CONTACT_ID, -1);
	}

	/**
	 * Looks the contact up by display name. A missing extra searches with an empty name.
	 */
	private long getIdFromExtraCalllog() {
		String displayname = getIntent().getStringExtra(EXTRA_CALL_LOG_DISPLAYNAME);
		if (displayname == null) {
			displayname = "";
		}
		Contact contact = VippieApplication.getContactsRepository().fetch(displayname, true);
		long id = contact.getId();
		return id;
	}

	/**
	 * Both id sources use -1 for "not saved"; any id of 0 or more counts as saved.
	 */
	private boolean isSavedContactId(long id) {
		return id >= 0;
	}

	private boolean isSavedContact() {
		long id = getIdFromExtras();
		return isSavedContactId(id);
	}

	private long getIdFromExtras() {
		long id = getIdFromExtraContacts();
		if (id < 0) {
			id = getIdFromExtraCalllog();
		}
		return id;
	}

	/**
	 * In number-pick mode the bottom buttons are left as laid out. Otherwise a saved contact gets
	 * an edit button and an unsaved one an add button. The call-log edit button toggles the remove
	 * buttons on both call lists.
	 */
	private void setupBottomActionsButtons() {
		if (isNumberPickMode()) {
		} else {
			if (isSavedContact()) {
				mAddContact.setVisibility(View.GONE);
				mEditContact.setVisibility(View.VISIBLE);
				mEditContact.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						requestContactEdit();
					}
				});
			} else {
				mEditContact.setVisibility(View.GONE);
				mAddContact.setVisibility(View.VISIBLE);
				mAddContact.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						contactAdd(mContact.getDisplayName());
					}
				});
			}

			mEditCallog.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					switchRemoveBtnVisibility();
				}
			});
		}
	}

	/**
	 * Builds a one-phone contact from the given string. A Vippie id is stored unchanged as type 6.
	 * Anything else is stored as type 3 with "00" in front, so 48600 becomes 0048600. The outcome
	 * returns to onActivityResult under REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD.
	 */
	private void contactAdd(String number) {
		if (number != null) {
			AndroidContact contact = new AndroidContact();
			final boolean isVippie = SipContactsSynchronizationManager.isVippieId(number);
			final int type = isVippie ? 6 : 3;
			AndroidContact.addPhone(contact, isVippie ? number : "00" + number, type);
			mPhoneBookAddHandler = PhoneBookAddHandlerFactory.getPhoneBookAddHandler(contact);
			mPhoneBookAddHandler.performAdd(this, REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD);
		}
	}

	/**
	 * Swiping to another number reloads the avatar, invite state and presence for that number. It
	 * also clears the rate flags, so the new page starts with check buttons.
	 */
	private void setOnNumberChangedListener() {
		mNumbersView.setOnViewSwitchListener(new ViewSwitchListener() {

			@Override
			public void onSwitched(View view, int position) {
				ContactInfoActivity.this.loadAvatar();
				ContactInfoActivity.this.setupVippieFeatures();
				if (mNumbersAdapter != null)
					mNumbersAdapter.resetRatesCheck();
			}
		});

	}

	/**
	 * Opens an SMS composer through the mms-sms MIME type with the address and invite text filled
	 * in. If no activity can handle it, the exception is swallowed.
	 */
	private void invite(String number) {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);

		final String smsText = String.format(getString(R.string.contact_sms_invite_text), getString(R.string.app_name),
				getString(R.string.dialer_get_vippie));
		sendIntent.putExtra("address", number);
		sendIntent.putExtra("sms_body", smsText);
		sendIntent.setType("vnd.android-dir/mms-sms");
		try {
			startActivity(sendIntent);
		} catch (Exception ex) {
		}// Do nothing
	}

	/**
	 * The invite section shows only when the current number is not a Vippie number and there is no
	 * call-log login outside the "int" namespace.
	 */
	private void setInviteState() {

		SipContactsSynchronizationManager csmgr = VippieApplication.getSipManager()
				.getSipContactsSynchronizationManager();
		String number = getCurrentNumber();
		number = SipContactsSynchronizationManager.prepareNumber(number);
		boolean isVippie = csmgr.isVippieNumber(number) || checkInviteFromCallog(csmgr);

		setInviteState(!isVippie);
	}

	/**
	 * Depends only on mLogin: a login that does not start with "int" counts as Vippie.
	 */
	private boolean checkInviteFromCallog(SipContactsSynchronizationManager csmgr) {
		return mLogin != null && !mLogin.startsWith("int");
	}

	private void setInviteState(boolean state) {
		if (state) {
			mInviteSection.setVisibility(View.VISIBLE);
			View.OnClickListener inviteListener = provideInviteOnClickListener();
			mInvite.setOnClickListener(inviteListener);
			mInviteSection.setOnClickListener(inviteListener);
		} else {
			mInviteSection.setVisibility(View.GONE);
		}
	}

	private View.OnClickListener provideInviteOnClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inviteCurrentNumber();
			}
		};
	}

	private void inviteCurrentNumber() {
		String number = getCurrentNumber();
		invite(number);
	}

	/**
	 * When more than one number matches the action's types, a chooser dialog appears and the
	 * tapped index picks from numbers.getUri(). With one or no matching number, the current URI is
	 * used if there is one.
	 */
	private void selectAndInvitePhoneNumber(final Context context, final Contact contact) {
		if (contact == null) {
			Log.w("ContactInfoActivity selecAndInviteNumber error contact null");
		} else {
			final ContactNumbers numbers = new ContactNumbers();
			numbers.init(context, contact, 1);

			final int contactTypes = VippieApplication.getContactNumbersContactTypesForAction(2);
			final int count = ContactNumbers.getNumbersCount(contact, contactTypes);
			if (count > 1) {
				// show numbers dialog
				DialogInterface.OnClickListener selectedPhoneListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						final Uri uri = numbers.getUri()[item];
						String number = uri.getUriString();
						invite(number);

						// dismiss dialog
						dialog.dismiss();
					}
				};
				VippieApplication.showContactNumbersDialog(context, contact.getDisplayName(), numbers.getLabels(), selectedPhoneListener);
			} else {
				final Uri currentUri = ContactNumbers.getCurrentUri(contact, contactTypes);
				if (currentUri != null) {
					String number = currentUri.getUriString();
					invite(number);
				}
			}
		}
	}

	/**
	 * Uses the same selection as selectAndInvitePhoneNumber, but sends a native SMS through an
	 * "int"-prefixed login and keeps the URI params.
	 */
	private void selectAndSendSmsToGsm(final Context context, final Contact contact) {
		if (contact == null) {
			Log.w("ContactInfoActivity selectAndSendSmsToGsm error contact null");
		} else {
			final ContactNumbers numbers = new ContactNumbers();
			numbers.init(context, contact, 1);

			final int contactTypes = VippieApplication.getContactNumbersContactTypesForAction(2);
			final int count = ContactNumbers.getNumbersCount(contact, contactTypes);
			if (count > 1) {
				// show numbers dialog
				DialogInterface.OnClickListener selectedPhoneListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						final Uri uri = numbers.getUri()[item];
						String number = uri.getUriString();
						number = SipContactsSynchronizationManager.prepareNumber(number);
						SipUri toUri = SipUri.create("int" + number, "", number, uri.getParams());
						VippieApplication.sendMessageWithLogin(context, toUri);

						// dismiss dialog
						dialog.dismiss();
					}
				};
				VippieApplication.showContactNumbersDialog(context, contact.getDisplayName(), numbers.getLabels(), selectedPhoneListener);
			} else {
				final Uri currentUri = ContactNumbers.getCurrentUri(contact, contactTypes);
				if (currentUri != null) {
					String number = currentUri.getUriString();
					number = SipContactsSynchronizationManager.prepareNumber(number);
					SipUri toUri = SipUri.create("int" + number, "", number, currentUri.getParams());
					VippieApplication.sendMessageWithLogin(context, toUri);
				}
			}
		}
	}

	private void handlerSetPresenceText() {
		mHandler.sendEmptyMessage(MSG_UPDATE_PRESENCE_TEXT);
	}

	/**
	 * The hidden text uses INVISIBLE and keeps its space, while the icon and the section use GONE.
	 */
	private void setPresenceState(boolean state) {
		if (state) {
			mPresenceText.setVisibility(View.VISIBLE);
			mPresenceIcon.setVisibility(View.VISIBLE);
			mPresenceSection.setVisibility(View.VISIBLE);
		} else {
			mPresenceText.setVisibility(View.INVISIBLE);
			mPresenceIcon.setVisibility(View.GONE);
			mPresenceSection.setVisibility(View.GONE);
		}
	}

	private void setPresenceText() {
		String number = getCurrentNumber();
		number = SipContactsSynchronizationManager.prepareNumber(number);
		setPresenceTextForNumber(number);
	}

	/**
	 * Reads the view flow's index into the adapter's filtered phone list. An out-of-range index
	 * gives an empty string instead of throwing.
	 */
	private String getCurrentNumber() {
		String result;
		if (mNumbersView != null) {
			int index = mNumbersView.getmCurrentAdapterIndex();
			List<Phone> phones = mNumbersAdapter.filteredContacts();
			result = (index < phones.size()) ? phones.get(index).getUri()
					.getUriString() : "";
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Uses the same index rule as getCurrentNumber but returns null instead of an empty string.
	 */
	private Phone getCurrentPhone() {
		Phone result = null;
		if (mNumbersView != null) {
			int index = mNumbersView.getmCurrentAdapterIndex();
			List<Phone> phones = mNumbersAdapter.filteredContacts();
			if (index < phones.size()) {
				result = phones.get(index);
			}
		}
		return result;
	}

	/**
	 * Only Vippie numbers show presence. The text comes from the presence info of the login's URI
	 * on the login's server.
	 */
	private void setPresenceTextForNumber(String number) {
		if (number != null) {
			ISipPresenceManager pmgr = VippieApplication.getSipManager().getPresenceManager();
			SipContactsSynchronizationManager cmgr = VippieApplication.getSipManager()
					.getSipContactsSynchronizationManager();
			if (cmgr.isVippieNumber(number)) {
				setPresenceState(true);
				String login = cmgr.getVippieLoginForNumber(number);
				SipUri sipUri = SipUri.create(login, SipServersManager.getServerForLogin(login), "", "");
				if (sipUri != null) {
					ISipPresenceManager.PresenceInfo info = pmgr.getPresenceInfo(sipUri);
					String presenceText = info.getPresenceText();

					setPresenceTextValue(presenceText);
				}
			} else {
				setPresenceState(false);
			}
		}
	}

	private void setPresenceTextValue(String presenceText) {
		if (presenceText != null && !presenceText.equals(EMPTY_PRESENCE_TEXT)) {
			mPresenceText.setText(presenceText);
		}
	}

	private void setSipPresence() {
		String number = getCurrentNumber();
		number = SipContactsSynchronizationManager.prepareNumber(number);
		setPresenceForNumber(number);
	}

	/**
	 * The icon and the status are each sent as a message with the value in arg1. The icon reaches
	 * mPresenceIcon once mHandler processes that message.
	 */
	private void setPresenceForNumber(String number) {

		if (number != null) {
			ISipPresenceManager mgr = VippieApplication.getSipManager().getPresenceManager();
			SipContactsSynchronizationManager cmgr = VippieApplication.getSipManager()
					.getSipContactsSynchronizationManager();
			if (cmgr.isVippieNumber(number)) {
				setPresenceState(true);
				Log.v("ContactInfoActivity: setSipPresence of " + number);
				String login = cmgr.getVippieLoginForNumber(number);
				SipUri sipUri = SipUri.create(login, SipServersManager.getServerForLogin(login), "", "");
				if (sipUri != null) {
					ISipPresenceManager.PresenceInfo info = mgr.getPresenceInfo(sipUri);
					Log.d("ContactInfoActivity: sipuri: " + sipUri.toString() + "presence status: "
							+ info.getPresenceStatus());
					int iconRes = info.getSipPresenceIconResource();
					int presenceStatus = info.getPresenceStatus();
					Message msg = mHandler.obtainMessage(MSG_UPDATE_TITLE_PRESENCE_ICON, iconRes, 0);
					mHandler.sendMessage(msg);
					msg = mHandler.obtainMessage(MSG_UPDATE_TITLE_PRESENCE_STATUS, presenceStatus, 0);
					mHandler.sendMessage(msg);
				}
			} else {
				setPresenceState(false);
			}
		}
	}

	/**
	 * Posts a numbers-list refresh to the main thread.
	 */
	private void updateFreeNumbersList() {
		mHandler.sendEmptyMessage(MSG_UPDATE_NUMBERS_LIST);
	}

	/**
	 * Passes the URI to the app's general number handling with action code 0.
	 */
	private void defaultAction(Uri uri) {
		VippieApplication.handleNumber(this, uri, 0);
	}

	/**
	 * Hides the number pages and sets edit mode, which cancel() and details() check.
	 */
	private void setEditMode(SipUri sipUri) {
		mNumbersView.setVisibility(View.GONE);
		mEditing = true;

	}

	private void setViewMode() {
		mNumbersView.setVisibility(View.VISIBLE);
		mEditing = false;
	}

	private void setCallLogViewMode(int type, boolean state) {
		switch (type) {
		// incoming call log
		case 0:
			if (state) {
				mIncomingCallsSection.setVisibility(View.VISIBLE);
			} else {
				mIncomingCallsSection.setVisibility(View.GONE);
			}
			break;
		// outgoing call log
		case 1:
			if (state) {
				mOutgoingCallsSection.setVisibility(View.VISIBLE);
			} else {
				mOutgoingCallsSection.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Section visibility follows whether any entries survived grouping. trimEntriesToGrouped
	 * returns null when nothing matches, which hides the section.
	 */
	private void setupIncomingLog() {
		if (mIncomingEntries != null) {
			setCallLogViewMode(0, true);
		} else {
			setCallLogViewMode(0, false);
		}
	}

	private void setupOutgoingLog() {

		if (mOutgoingEntries != null) {
			setCallLogViewMode(1, true);
		} else {
			setCallLogViewMode(1, false);
		}
	}

	private void setVoicemailViewMode(boolean state) {
		if (state) 
		{
			mVoicemailView.setVisibility(View.VISIBLE);
		}
		else
		{
			mVoicemailView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Visibility depends only on whether the view exists, not on whether the list has items.
	 */
	private void setupVociemailList() {
		if (mVoicemailView != null) {
			setVoicemailViewMode(true);
		} else {
			setVoicemailViewMode(false);
		}
	}
	
	private boolean isEditing() {
		return mEditing;
	}

	/**
	 * Gives each row's remove button a listener bound to that row's entry.
	 */
	private View.OnClickListener removeEntry(final CallsLogEntry entry, final CallsLog callLog) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("ContactInfoActivity: on btn remove Entry");
				callLog.remove(entry);
			}
		};
	}

	/**
	 * Fetches incoming and outgoing entries for the call-log login, trims each to the grouped ids
	 * and attaches a list adapter only when something remains. Both adapters are created whenever
	 * a contact is loaded, because onCallLogChanged and the remove toggle use them. mCallLog must
	 * already be set by setUpCallLog.
	 */
	private void loadCalls() {
		if (mContact != null) {
			Log.d("ContactInfoActivity: loading callLog");
			mEditCallog.setVisibility(View.VISIBLE);

			// uploading from callog to listView incoming calls
			mIncomingCallsAdapter = new CallsLogAlternativeListAdapter(this) {
				@Override
				public void onItemButtonClick(CallsLogEntry entry) {
					Log.d("ContactInfoActivity: onItemButtonClick incoming");

				}

				@Override
				public View.OnClickListener onRemoveButtonClicked(final CallsLogEntry entry) {
					return ContactInfoActivity.this.removeEntry(entry, mCallLog);
				}
			};
			VippieApplication.getSipManager().getSipContactsSynchronizationManager();
			final String number = mLogin;

			Log.d("Contact info get logs for: " + number);
			// store incoming calls
			mIncomingEntries = mCallLog.fetchIncomingByNumber(number);
			if (mIncomingEntries != null) {
				mIncomingEntries = trimEntriesToGrouped(mIncomingEntries);
				mIncomingCallsAdapter.setEntries(mIncomingEntries);
				mIncomingCallsView.setAdapter(mIncomingCallsAdapter);
			}

			// uploading from callog to listView outgoing calls
			mOutgoingCallsAdapter = new CallsLogAlternativeListAdapter(ContactInfoActivity.this) {
				@Override
				public void onItemButtonClick(CallsLogEntry entry) {
					Log.d("ContactInfoActivity: onItemButtonClick outgoing");
				}

				@Override
				public View.OnClickListener onRemoveButtonClicked(final CallsLogEntry entry) {
					return ContactInfoActivity.this.removeEntry(entry, mCallLog);
				}
			};
			// store outgoing calls
			mOutgoingEntries = mCallLog.fetchOutgoingByNumber(number);
			Log.d("ContactInfoActivity: fetch outgoing mCallLog for: " + number);
			if (mOutgoingEntries != null) {
				mOutgoingEntries = trimEntriesToGrouped(mOutgoingEntries);
				mOutgoingCallsAdapter.setEntries(mOutgoingEntries);
				mOutgoingCallsView.setAdapter(mOutgoingCallsAdapter);
			}
		}
		setupIncomingLog();
		setupOutgoingLog();
	}

	/**
	 * Keeps the entries whose id is in mCallLogIds, in fetched order. For example, ids {5, 9} with
	 * fetched ids 3, 5, 9 give [5, 9]. No match, or an empty input, gives null rather than an
	 * empty array.
	 */
	private CallsLogEntry[] trimEntriesToGrouped(CallsLogEntry[] entries) {
		CallsLogEntry[] tempEntries = new CallsLogEntry[mCallLogIds.length];
		int tempEntriesCount = 0;

		if (entries.length > 0) {
			for (int i = 0; i < entries.length; i++) {
				if (isIdInCallLogIds(entries[i].getId())) {
					tempEntries[tempEntriesCount] = entries[i];
					tempEntriesCount++;
				}
			}
			if (tempEntriesCount > 0) {
				CallsLogEntry[] entrys = new CallsLogEntry[tempEntriesCount];
				for (int i = 0; i < tempEntriesCount; i++) {
					entrys[i] = tempEntries[i];
				}
				return entrys;
			}
		}
		return null;
	}

	/**
	 * Linear scan over the grouped ids; the boxed id is unboxed for each comparison.
	 */
	private boolean isIdInCallLogIds(Long id) {
		boolean found = false;
		for (int i = 0; i < mCallLogIds.length; i++) {
			if (mCallLogIds[i] == id) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Finds the contact's Vippie number among its phones and lists the voicemail for it. The
	 * delete callback does nothing.
	 */
	private void loadVoicemail() {
		if (mContact != null) {
			Log.d("ContactInfoActivity: loading Voicemail");
			SipContactsSynchronizationManager csmgr = VippieApplication.getSipManager()
					.getSipContactsSynchronizationManager();
			String number = csmgr.containsVippieNumber(mContact.getPhones());
			ArrayList<VoiceMessage> list = new ArrayList<VoiceMessage>();
			list = VoicemailList.getVoicemailByDisplayName(number);
			VoicemailListAdapter adapter =
					new VoicemailListAdapter(this, R.layout.voicemail_list_row, list, new IVoicemailAdapter() {

						@Override
						public void onMessageToDelete(String id) {
						}
					});
			mVoicemailView.setAdapter(adapter);
		}
		
		setupVociemailList();
	}

	/**
	 * The order matters. loadNumbersSection creates the adapter that getCurrentPhone and
	 * getCurrentNumber read in loadAvatar and setupVippieFeatures. setUpCallLog sets mCallLog
	 * before onResume calls loadCalls.
	 */
	private void loadContact() {
		if (mContact != null) {
			mName.setText(mContact.getDisplayName());
			loadCallSections(mIsCallLogPresent);
			loadNumbersSection(mIsCallLogPresent);
			loadAvatar();
			setupVippieFeatures();
			setUpCallLog(mIsCallLogPresent);
			setOnNumberChangedListener();
		}
	}

	private void setUpCallLog(boolean mIsCallLogPresent) {
		mCallLog = VippieApplication.getCallLog();
		if (mIsCallLogPresent) {
			mCallLog.registerListener(this);
		}
	}

	/**
	 * Call-log actions need both a login and a display name. Logins starting with "int" get native
	 * SMS and GSM call buttons; other logins get free message, audio and video buttons.
	 */
	private void loadCallSections(boolean isCallLogPresent) {
		if (isCallLogPresent && mLogin != null && mDisplayname !=null) {
			mCallSection.setVisibility(View.VISIBLE);
			if (!mLogin.startsWith("int")) {
				ImageButton free_sms = (ImageButton) findViewById(R.id.freesms);
				ImageButton free_call = (ImageButton) findViewById(R.id.freecall);
				ImageButton free_vid = (ImageButton) findViewById(R.id.freevid);
				setupFreeCallsLogButtons(free_sms, free_call, free_vid, mLogin, mDisplayname);
			} else {
				ImageButton int_sms = (ImageButton) findViewById(R.id.int_sms);
				ImageButton int_call = (ImageButton) findViewById(R.id.int_call);
				setupIntCallsLogButtons(int_sms, int_call, mLogin, mDisplayname);
			}
		} else {
			mCallSection.setVisibility(View.GONE);
		}
	}

	/**
	 * The buttons stay as laid out when either string is null or empty.
	 */
	private void setupFreeCallsLogButtons(ImageButton free_sms, ImageButton free_call, ImageButton free_vid,
			final String login, final String displayname) {
		if (!StringUtils.isNullOrEmpty(login) && !StringUtils.isNullOrEmpty(displayname)) {
			free_sms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					SipUri toUri = SipUri.create(login, "", displayname, "");
					VippieApplication.sendMessageWithLogin(mContext, toUri);
				}
			});
			free_sms.setVisibility(View.VISIBLE);

			free_call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// audio call
					VippieApplication.makeCall(mContext, SipUri.create(login, "", displayname, ""), 1);
				}
			});
			free_call.setVisibility(View.VISIBLE);

			free_vid.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// video call
					VippieApplication.makeCall(mContext, SipUri.create(login, "", displayname, ""), 2);
				}
			});
			free_vid.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only the login is required here; the display name may be empty.
	 */
	private void setupIntCallsLogButtons(ImageButton int_sms, ImageButton int_call, final String login, final String displayname) {
		if (!StringUtils.isNullOrEmpty(login)) {
			int_sms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SipUri toUri = SipUri.create(login, "", displayname, "");
					VippieApplication.sendMessageWithLogin(mContext, toUri);
				}
			});
			int_sms.setVisibility(View.VISIBLE);

			int_call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SipUri sipuri = SipUri.create(login, "", displayname, "");
					VippieApplication.makeGsmCall(mContext, sipuri);
				}
			});
			int_call.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The adapter is always built, because onPause and the number lookups use it. It is attached
	 * to the flow only when there is no call log; otherwise the flow and its indicator are hidden.
	 */
	private void loadNumbersSection(boolean isCallLogPresent) {
		mNumbersAdapter = new NumbersListAdapter(this, mContact.getPhones());
		if (!isCallLogPresent) {
			Log.e("ContactInfoActivity: contact has " + mContact.getPhones().size());
			mNumbersView.setAdapter(mNumbersAdapter);
			mNumbersView.setFlowIndicator(mVFIndicator);
		} else {
			mNumbersView.setVisibility(View.GONE);
			mVFIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * The invite state, presence icon and presence text all follow the number currently shown.
	 */
	private void setupVippieFeatures() {
		setInviteState();
		setSipPresence();
		setPresenceText();
	}

	/**
	 * The repository may return a cached bitmap at once, which is then posted to the main thread.
	 * Otherwise the image arrives later through mImageReadyCallback.
	 */
	private void loadAvatar() {
		Phone phone = getCurrentPhone();
		if (phone != null) {
			Log.v("ContactInfoActivity load avatar for phone: " + phone.getUri());
			final Bitmap bitmap = VippieApplication.getContactsRepository().getContactPhoto(phone,
					mImageReadyCallback);
			if (bitmap != null) {
				mHandler.post(new Runnable() {
					public void run() {
						ContactInfoActivity.this.mImage.setImageBitmap(bitmap);
						ContactInfoActivity.this.mImage.setOnClickListener(prepareAvatarResizeListener());
					}
				});
			}
		}
	}

	private View.OnClickListener prepareAvatarResizeListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ContactInfoActivity.this.mImageSection != null) {
					mHandler.post(new Runnable() {
						public void run() {
							resizeAvatarToShow();
						}

						// toggles the avatar between double size and the standard size
						private void resizeAvatarToShow() {
							// For example, a 100x100 section becomes 200x200 on the first tap. The
							// next tap restores the sizes from the dimension resources, not by
							// halving.
							ViewGroup.LayoutParams params = ContactInfoActivity.this.mImageSection.getLayoutParams();
							if (!mShowingAvatar) {
								params.height = params.height * 2;
								params.width = params.width * 2;
							} else {
								params.height = getResources().getDimensionPixelSize(
										R.dimen.contact_info_avatar_container_height);
								params.width = getResources().getDimensionPixelSize(
										R.dimen.contact_info_avatar_container_width);
							}
							mShowingAvatar = !mShowingAvatar;
							ContactInfoActivity.this.mImageSection.setLayoutParams(params);
						}
					});
				}
			}
		};

	}

	/**
	 * Only full avatar downloads reload the picture; thumbnail and own-profile events are ignored.
	 * The listener is added here in onCreate, added again on each onResume, and removed in onPause
	 * and onDestroy.
	 */
	private void registerAvatarListener() {
		mAvatarListener = new IAvatarListener() {

			@Override
			public void onNewAvatarThumbnailDownloaded(String id) {

			}

			@Override
			public void onMyProfileAvatarDownloaded() {

			}

			@Override
			public void onNewAvatarDownloaded(String id) {
				Log.d("ContactInfoActivity: new avatar downlaoded " + id);
				loadAvatar();
			}
		};
		VippieApplication.getSipManager().getAvatarsManager().addAvatarListener(mAvatarListener);
	}

	private void unregisterAvatarListener() {
		VippieApplication.getSipManager().getAvatarsManager().removeAvatarListener(mAvatarListener);
	}

	/**
	 * Opens the repository's edit or view screen for the contact, depending on edit mode, with the
	 * matching request code.
	 */
	private void details() {
		Intent intent;
		if (isEditing()) {
			intent = VippieApplication.getContactsRepository().requestEdit(mContact);
		} else {
			intent = VippieApplication.getContactsRepository().requestView(mContact);
		}

		startActivityForResult(intent, isEditing() ? REQUEST_EDIT : REQUEST_VIEW);
	}

	private void edit() {
		this.setEditMode(mContact.getSipUri());
	}

	private void save() {
		VippieApplication.getContactsRepository().saveContact(mContact);

		finish();
	}

	/**
	 * While editing, a screen started for editing closes and otherwise returns to view mode. When
	 * not editing, the screen closes.
	 */
	private void cancel() {
		if (mEditing) {
			if (mStartedForEdit)
				finish();
			else {
				setViewMode();
			}
		} else
			finish();
	}

	public void onSynchronizedContactsChanged(String transactionId) {
	}

	/**
	 * May arrive off the main thread, so storing the rate and the refresh are posted. A rate with
	 * no text is not stored.
	 */
	@Override
	public void onCheckRate(RateInfo rateinfo) {
		Log.d("ContactInfoActivity: rate onChechrate");
		// The store and the refresh are posted in that order to the same main-thread handler, so
		// rows rebind only after the rate is in the map.
		if (!"".equals(rateinfo.mRate)) {
			final RateInfo info = rateinfo;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mNumbersAdapter.setObtainedRate(info);
				}
			});
			notifyListDataChanged();
		}
	}

	@Override
	public void onError() {
		Log.d("ContactInfoActivity: rate onError");
		notifyListDataChanged();
	}

	@Override
	public void onPresenceChanged(SipUri contact, int presence, String substatus) {
		setSipPresence();
		handlerSetPresenceText();
		updateFreeNumbersList();
	}

	@Override
	public void onAllPresencesChanged() {

	}

	@Override
	public void onPresenceSubscriptionRequestPermissionChanged(SipUri uri, int permission) {

	}

	@Override
	public void onPresenceHasAlc(SipUri uri, String alc) {
	}

	@Override
	public void onSipContactsSyncInited() {
	}

	/**
	 * Posts the refresh so it runs on the main thread after any rate store posted earlier.
	 */
	private void notifyListDataChanged() {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mNumbersAdapter.notifyDataSetChanged();
				}
			});

		}
	}

	@Override
	public void onCallLogChanged() {
		Log.d("ContactInfoActivity: callog Changed!");
		mIncomingEntries = mCallLog.fetchIncomingByNumber(mLogin);
		if (mIncomingEntries != null) {

			Log.d("ContactInfoActivity: setup incomingEntries");
			if (mIncomingEntries.length > 0) {
				mIncomingEntries = trimEntriesToGrouped(mIncomingEntries);
			}
		}
		mIncomingCallsAdapter.setEntries(mIncomingEntries);

		mOutgoingEntries = mCallLog.fetchOutgoingByNumber(mLogin);
		if (mOutgoingEntries != null) {

			Log.d("ContactInfoActivity: setup outgoingEntries");
			if (mOutgoingEntries.length > 0) {
				mOutgoingEntries = trimEntriesToGrouped(mOutgoingEntries);
			}
		}
		mOutgoingCallsAdapter.setEntries(mOutgoingEntries);

		if (mIncomingEntries == null && mOutgoingEntries == null) {
			finish();
		}
		notifyCallAdapters();
	}

	private void notifyCallAdapters() {
		mIncomingCallsAdapter.notifyDataSetChanged();
		mOutgoingCallsAdapter.notifyDataSetChanged();
	}

	/**
	 * Flips remove-button visibility on both call lists and rebinds them. The casts hold because
	 * loadCalls creates both adapters as CallsLogAlternativeListAdapter.
	 */
	private void switchRemoveBtnVisibility() {

		((CallsLogAlternativeListAdapter) mIncomingCallsAdapter).changeRemoveBtnVisibility();
		((CallsLogAlternativeListAdapter) mOutgoingCallsAdapter).changeRemoveBtnVisibility();
		notifyCallAdapters();
	}

	/**
	 * Keeps only the latest bitmap and posts itself to mHandler. run() reads mBitmap when it
	 * executes, so a newer image that arrives first replaces the older one.
	 */
	private class ImageReadyCallback implements IImageRepositoryCallback<Contact.Phone>, Runnable {
		private Bitmap mBitmap;
		private boolean mDestroyed;

		@Override
		public void onImageReady(Phone phone, Bitmap bitmap) {
			if (mDestroyed || bitmap == null) {
				return;
			}
			mBitmap = bitmap;
			mHandler.post(this);
		}

		public void destroy() {
			mDestroyed = true;
		}

		public void run() {
			ContactInfoActivity.this.mImage.setImageBitmap(mBitmap);
			ContactInfoActivity.this.mImage.setOnClickListener(prepareAvatarResizeListener());
		}
	}
}
