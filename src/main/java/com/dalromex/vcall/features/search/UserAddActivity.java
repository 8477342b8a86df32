/*
 * Searches accounts by the text the user types, then shows a single match, a list of candidates,
 * or an invite with call rates when nothing matches, and can save the result as a phone-book
 * contact. The search button or the keyboard's Done/Send key starts UserSearch, whose callback
 * object reports back through onEmail, onNumber, onVippieId and onUsersFound. The listeners and
 * that callback share the fields actState, user and word, and post view changes through mHandler.
 * UserAddStateHandler maps each state to which sections are visible. Saving goes through a
 * PhoneBookAdd handler, and its result returns in onActivityResult.
 */
package com.dalromex.vcall.features.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieActivity;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.contacts.AndroidContact;
import com.dalromex.vcall.contacts.add.PhoneBookAdd;
import com.dalromex.vcall.contacts.add.PhoneBookAddHandlerFactory;
import com.dalromex.vcall.features.checkrate.ICheckRateHandler;
import com.dalromex.vcall.features.checkrate.ICheckRateHandler.ICheckRateListener;
import com.dalromex.vcall.features.checkrate.ICheckRateHandler.RateInfo;
import com.dalromex.vcall.features.tellfriend.TellFriendUtils;
import com.dalromex.vcall.settings.AndroidSettings;
import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/*
 * Add a new contact activity
 */
public class UserAddActivity extends VippieActivity {

	/**
	 * Request code passed to performAdd; onActivityResult forwards only results carrying this
	 * code.
	 */
	public static final int REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 1;
	
	private EditText mSearchText;
	private TextView mSearchMsg;	
	private EditText mFirstName;
	private EditText mLastName;
	private LinearLayout mCountryRow;
	private TextView mCountry;
	private ImageView mFlag;	
	private Button mInviteBtn;	
	private Button mCreateContactBtn;
	private TextView mUser;
	private ImageView mUserAvatar;	

	private ImageButton mSearchBtn;	

	private ListView mSearchList;

	private SearchListAdapter mSearchListAdapter;
	private UserSearch mSearcher;
	Context mContext;

	private LinearLayout mListSection;
	private LinearLayout mInviteSection;
	private LinearLayout mFoundSection;
	private PhoneBookAdd mPhoneBookAddHandler;
	/**
	 * Current screen state, written only by UserAddStateHandler.setState; the invite button,
	 * create button and back key branch on it.
	 */
	private int actState;
	/**
	 * User shown in the found section, set by a list click or by the first entry of an email,
	 * number or id result.
	 */
	private FoundUser user;
	private LinearLayout foundUserInfo;
	private TextView createNewTV;
	private Activity mActivity;
	private LinearLayout ratesRow;
	private TextView mobileRates;
	private TextView providerName;
	private ImageView providerFlag;
	/**
	 * Text of the last accepted search; filtrUsers matches against it and onVippieId reuses it for
	 * a second search.
	 */
	private String word;
	private IUserSearch userSearchCallback;
	/**
	 * Listener currently registered with the check-rate handler, kept so it can be unregistered on
	 * the next rate check and in onDestroy.
	 */
	private ICheckRateListener mCheckRateListener;
	UserAddStateHandler mStateHandler = new UserAddStateHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.add_activity);

		// setupUI must run first, because the listeners, the done action and setState all use the
		// views it looks up.
		setupUI();
		setupSearcher();
		setupListeners();
		setEditTextDoneAction();		
		
		// START has no case of its own, so the default branch hides all three sections and clears
		// the message.
		mStateHandler.setState(UserAddStateHandler.START);		
	}

	private void setEditTextDoneAction() {
		mSearchText.setOnEditorActionListener(new EditText.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Done or Send goes through the search button so the same length check applies;
				// returning true consumes the action, and other actions keep their default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_DONE || 
				        actionId == EditorInfo.IME_ACTION_SEND) {
					mSearchBtn.performClick();
					return true;
				}
				return false;
			}
		});
	}

	private void setupListeners() {
		
		 mSearchBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				word = mSearchText.getText().toString();
				// Input "ab" only shows the toast, while "abc" hides the keyboard, clears the old
				// results and starts a search.
				if(!StringUtils.isNullOrEmpty(word) && word.length() >= 3){
					mSearchText.clearFocus();
					hideKeyboard();
					mSearchListAdapter.clearAdapter();
					mSearcher.search(word);
				} else {
					Toast.makeText(mContext, "Please enter at least 3 characters", Toast.LENGTH_LONG).show();
				}

			}
		});
		
		mInviteBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Log.d("Invite Section pressed");
				TellFriendUtils mTFUtils = new TellFriendUtils((Activity) mContext);
				// The trimmed search text is used as the email address or phone number for the
				// state that was not found; in any other state the button does nothing.
				switch (actState) {
				case UserAddStateHandler.NOT_FOUND_EMAIL:
					mTFUtils.tellByEmail(mSearchText.getText().toString().trim());
					break;
				case UserAddStateHandler.NOT_FOUND_NUMBER:
					mTFUtils.tellBySms(mSearchText.getText().toString().trim());
					break;
				default:
					break;
				}
			}
		});
		
		mCreateContactBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// buildDisplayname falls back to the last name, so this check fails only when both
				// name fields are empty.
				if(!isProperContactName(mFirstName.getText().toString(), mLastName.getText().toString())){
					Toast tost = Toast.makeText(mContext, R.string.add_empty_name, Toast.LENGTH_SHORT);
					tost.show();
				} else {
					// For a number without an account, the searched number is used. Otherwise,
					// without a selected or matched user, the button does nothing even when the
					// name fields are filled.
					if(actState == UserAddStateHandler.NOT_FOUND_NUMBER){
						prototypeAdder(mFirstName.getText().toString(), mLastName.getText().toString(), SipContactsSynchronizationManager.prepareNumber(mSearchText.getText().toString()), null);
					} else if(user != null){
						prototypeAdder(mFirstName.getText().toString(), mLastName.getText().toString(), user.getPhoneNumber(), user.getUserName());
					}
				}
			}
		});
		
		mSearchList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {				
				// The adapter holds FoundUser entries. onFoundUserAdd posts its own update, which
				// fills the fields and sets FOUND_VIPPIE again after the state posted here.
				FoundUser fUser = (FoundUser) mSearchListAdapter.getItem(position);
				user = fUser;
				mStateHandler.setStateFromUiThread(UserAddStateHandler.FOUND_VIPPIE);							
				mSearcher.sheduleAvatarDownload(fUser);	
				userSearchCallback.onFoundUserAdd(fUser);				
			}
		});
	}
	
	/**
	 * The factory chooses a handler for the built contact, and performAdd gets this activity and
	 * the request code. The handler stays in a field so that onActivityResult can finish the add.
	 */
	private void prototypeAdder(String firstName, String lastName, String number, String vippieId){
		AndroidContact toAdd = buildAndroidContactForAdd(firstName, lastName, number, vippieId);
		mPhoneBookAddHandler = PhoneBookAddHandlerFactory
				.getPhoneBookAddHandler(toAdd);
		mPhoneBookAddHandler.performAdd(this,
				REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD);
	}
	
	private AndroidContact buildAndroidContactForAdd(String firstName, String lastName, String number, String vippieId) {
		AndroidContact toAdd = new AndroidContact();
		toAdd.setDisplayName(buildDisplayname(firstName, lastName));
		// The number gets a "00" prefix, so "48123" is stored as "0048123". The number and the id
		// are added as separate entries with type codes 3 and 6.
		if (!StringUtils.isNullOrEmpty(number)) {
			AndroidContact.addPhone(toAdd, "00" + number,
					3);
		}
		if (!StringUtils.isNullOrEmpty(vippieId)) {
			AndroidContact.addPhone(toAdd, vippieId, 6);
		}
		return toAdd;
	}
	
	/**
	 * First "Anna" and last "" give "Anna " with a trailing space, while first "" and last "Nowak"
	 * give "Nowak".
	 */
	private String buildDisplayname(String firstName, String lastName) {
		return (!StringUtils.isNullOrEmpty(firstName)) ? firstName + " "
				+ lastName : lastName;
	}
	
	protected boolean isProperContactName(String firstName, String lastName) {
		String displayname = buildDisplayname(firstName, lastName);
		return (!StringUtils.isNullOrEmpty(displayname));
	}
	
	/**
	 * The Handler is created with the activity instance and bound to that thread's looper; every
	 * callback below posts its view work through it.
	 */
	Handler mHandler = new Handler();
	private void setupSearcher() {
		userSearchCallback = new IUserSearch() {

			@Override
			public void onUsersFound(final ArrayList<FoundUser> foundUserList) {
				// The list is replaced and redrawn on the handler's thread, then switched to
				// NOT_FOUND_VIPPIEID, the only state that shows the list section.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mSearchListAdapter.setEntries(filtrUsers(foundUserList));
						mSearchListAdapter.notifyDataSetChanged();
						mStateHandler.setState(UserAddStateHandler.NOT_FOUND_VIPPIEID);
					}

					

					private ArrayList<FoundUser> filtrUsers(
							ArrayList<FoundUser> foundUserList) {
						ArrayList<FoundUser> result = new ArrayList<FoundUser>(foundUserList.size());
						for(FoundUser u : foundUserList){
							// String.contains is case-sensitive, so the word "ann" keeps "joanna"
							// but drops "Anna"; users with a blank user name are always dropped.
							if(!StringUtils.isNullOrEmptyWhenTrimmed(u.getUserName()) && u.getUserName().contains(word)){
								result.add(u);
							}
						}						
						return result;
					}

				});
			}
			
			@Override
			public void onError() {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {						
						Toast tost = Toast.makeText(mContext, "Error occured", Toast.LENGTH_LONG);
						tost.show();
					}
				});
			}

			@Override
			public void onUpdateView() {
				// Redraws the list rows and reloads the avatar of the user currently held in the
				// field.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mSearchListAdapter.notifyDataSetChanged();
						loadAvatar();
					}
				});
			}

			// Start and end of a search need no view changes here.
			@Override
			public void onStart() {
				
			}

			@Override
			public void onEnd() {				

			}
			
			@Override
			public void onEmail(ArrayList<FoundUser> foundUserList) {				
				// With any result, the first entry becomes the user. It is assigned on the calling
				// thread, and only the view work is posted. An empty list switches to the email
				// invite state.
				if(foundUserList.size() > 0){
					user = foundUserList.get(0);
					onFoundUserAdd(user);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast tost = Toast.makeText(mContext, "Email", Toast.LENGTH_LONG);
							tost.show();
						}
					});
				} else {					
					mStateHandler.setStateFromUiThread(UserAddStateHandler.NOT_FOUND_EMAIL);
				}
			}

			@Override
			public void onNumber(ArrayList<FoundUser> foundUserList) {
				
				if(foundUserList.size() > 0){					
					user = foundUserList.get(0);
					onFoundUserAdd(user);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast tost = Toast.makeText(mContext, "Phone number", Toast.LENGTH_LONG);
							tost.show();
						}
					});
				} else {

					// Both the state change and onNotFoundNumber post to the same handler, so the
					// views are cleared and the rate check started after the state is shown.
					mStateHandler.setStateFromUiThread(UserAddStateHandler.NOT_FOUND_NUMBER);
					onNotFoundNumber(mSearchText.getText().toString());
				}
			}

			@Override
			public void onVippieId(ArrayList<FoundUser> foundUserList) {
				
				if(foundUserList.size() > 0){
					user = foundUserList.get(0);
					onFoundUserAdd(user);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast tost = Toast.makeText(mContext, "Vippie id", Toast.LENGTH_LONG);
							tost.show();
						}
					});
				} else {
					// No exact id match triggers a second search over the same word with the "q"
					// argument. Its candidates arrive in onUsersFound, and the list state is shown
					// meanwhile.
					mSearcher.search(word, "q");					
					mStateHandler.setStateFromUiThread(UserAddStateHandler.NOT_FOUND_VIPPIEID);
				}
			}

			@Override
			public void onFoundUserAdd(final FoundUser user) {
				
					// All view updates run in the posted Runnable. The name, country and info
					// fields are filled before FOUND_VIPPIE is set.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							FoundUser foundUser = user;
							try {
								if (foundUser != null) {
									mFirstName.setText(user.getFirstName());
									mLastName.setText(user.getLastName());
									// Country and city are joined as "country, city".
									mCountry.setText(user.getCountry() + ", "
											+ user.getCity());
									mUser.setText(getUserInfoText(user));
									
									mStateHandler.setState(UserAddStateHandler.FOUND_VIPPIE);
									
									loadAvatar();
									if (!StringUtils.isNullOrEmpty(user.getCountry())) {
										// Country "PL" gives the asset "flags/pl.png". If that
										// asset is missing, an IOException leaves the flag empty.
										mFlag.setImageBitmap(getBitmapFromAsset((String.format("flags/%s.png", user.getCountry().toLowerCase(Locale.US)))));
										mCountryRow.setVisibility(View.VISIBLE);
									} else {
										mCountryRow.setVisibility(View.GONE);
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
								mFlag.setImageBitmap(null);
								mCountryRow.setVisibility(View.VISIBLE);
							}
						}

						
						// Email E and user name N give "E\nN"; either part is left out when empty,
						// so both empty gives "".
						private String getUserInfoText(FoundUser user) {
							StringBuilder sb = new StringBuilder();		
							String uMail = user.getEmail();
							String uName = user.getUserName();
							if(!StringUtils.isNullOrEmpty(uMail)){
								sb.append(uMail + "\n");
							}
							if(!StringUtils.isNullOrEmpty(uName)){
								sb.append(uName);
							}
							return sb.toString();
						}
					});
				
			}

			// Reads the user field, not a callback argument, and does nothing while no user is
			// set.
			private void loadAvatar() {
				Log.d("xxx User loadAvatar");
				if (user != null) {
					user.loadAvatar(mContext, mUserAvatar);
				}				
			}

			// If open throws, istr is still null and the close in finally fails. That failure is
			// swallowed, so the original IOException still reaches the caller.
			// BitmapFactory.decodeStream returns null for data it cannot decode.
			private Bitmap getBitmapFromAsset(String strName)
					throws IOException {
				AssetManager assetManager = mContext.getAssets();
				InputStream istr = null;
				Bitmap bitmap = null;
				try {
					istr = assetManager.open(strName);
					bitmap = BitmapFactory.decodeStream(istr);
				} finally {
					try {
						istr.close();
					} catch (Exception e) {
					}
				}
				return bitmap;
			}			
			
			// Clears the name, country and info fields and asks for call and SMS rates for the
			// searched number.
			private void onNotFoundNumber(final String number){
				mHandler.post(new Runnable() {					
					
					private void checkrate(String number) {
						ICheckRateHandler checkRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
						ICheckRateListener checkRateListener = new ICheckRateListener() {							
							@Override
							public void onError() {
								
							}
							@Override
							public void onCheckRate(final RateInfo rateinfo) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										// The rate result is posted again to reach the views. Rate
										// 0.02 and SMS rate 0.05 show as "Call -0.02$/minute\nSMS
										// -0.05$".
										providerName.setText(rateinfo.mDestination);
										mobileRates.setText("Call -"+rateinfo.mRate+"$/minute\nSMS -"+rateinfo.mSmsRate+"$");
										Log.d("Rateinfo: " + String.valueOf(rateinfo));										
									}
								});
							}
						};
						// The listener is registered before check() so the rate result has
						// somewhere to go. It replaces the one of the previous search.
						checkRateHandler.unregisterListener(mCheckRateListener);
						mCheckRateListener = checkRateListener;
						checkRateHandler.registerListener(checkRateListener );
						AndroidSettings settings = VippieApplication.getSettings();
						// The number gets an "int" prefix, so "48123" is checked as "int48123",
						// using the account name and password from settings.
						checkRateHandler.check(settings.getUserName(), settings.getPassword(), "int"+number);						
					}

					@Override
					public void run() {
						mFirstName.setText("");
						mLastName.setText("");
						mCountry.setText("");
						checkrate(number);
						mUser.setText("");
					}
				});
			}
			
		};
		// UserSearch receives the callback built above, so it must be created after that object.
		mSearcher = new UserSearch(userSearchCallback);		
	}
	
	private void setupUI() {
		mSearchText = (EditText) findViewById(R.id.search_text);
		mSearchMsg = (TextView) findViewById(R.id.search_msg);
		createNewTV = (TextView) findViewById(R.id.create_new_tv);
		mobileRates = (TextView) findViewById(R.id.rates);
		providerName = (TextView) findViewById(R.id.provider_name);
		providerFlag = (ImageView) findViewById(R.id.provider_flag);
		mSearchList = (ListView) findViewById(R.id.search_results_list);
		mSearchBtn = (ImageButton) findViewById(R.id.search_btn);
		mInviteBtn = (Button) findViewById(R.id.invite_btn);
		// Formats the app name into the invite label; the search hint below is built the same way.
		mInviteBtn.setText(String.format(getString(R.string.add_invite), getString(R.string.app_name)));
		mCreateContactBtn = (Button) findViewById(R.id.create);
		// The adapter uses mContext, which onCreate sets before calling setupUI.
		mSearchListAdapter = new SearchListAdapter(mContext, 1);
		mSearchList.setAdapter(mSearchListAdapter);
		mListSection = (LinearLayout) findViewById(R.id.list_section);
		mFoundSection = (LinearLayout) findViewById(R.id.found_section2);
		mInviteSection = (LinearLayout) findViewById(R.id.invite_section);
		ratesRow = (LinearLayout) findViewById(R.id.rates_section);
		mCountryRow = (LinearLayout) findViewById(R.id.country_row);
		foundUserInfo = (LinearLayout) findViewById(R.id.found_user_info);
		mFirstName = (EditText) findViewById(R.id.first_name_val);
		mLastName = (EditText) findViewById(R.id.last_name_val);
		mCountry = (TextView) findViewById(R.id.found_country);
		mFlag = (ImageView) findViewById(R.id.found_flag);
		mUser = (TextView) findViewById(R.id.user_info_tv);
		mUserAvatar = (ImageView) findViewById(R.id.user_avatar);
		
		mSearchText.setHint(String.format(mContext.getString(R.string.add_hint),
				 mContext.getString(R.string.app_name)));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the rate listener so that a late rate result does not update this activity's
		// views after destruction.
		VippieApplication.getFeaturesManager().getCheckRateHandler().unregisterListener(mCheckRateListener);

	}

	@Override
	public void onBackPressed() {
		// From the found view, back returns to the candidate list instead of closing the activity.
		if(actState == UserAddStateHandler.FOUND_VIPPIE){
			mStateHandler.setStateFromUiThread(UserAddStateHandler.NOT_FOUND_VIPPIEID);
		} else {
			super.onBackPressed();
		}		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled, and the null check covers a result that arrives
		// when no add was started here.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD:
				if (mPhoneBookAddHandler != null) {
					mPhoneBookAddHandler.handleContactPicked(this, resultCode,
							data);
				}
				break;
			}

		}
	}

	/**
	 * Switches the section, row and message visibility for each search state and records the state
	 * in actState.
	 */
	private class UserAddStateHandler {
		
		public static final int FOUND_VIPPIE = 2;
		public static final int NOT_FOUND_EMAIL = 3;
		public static final int NOT_FOUND_VIPPIEID = 4;
		public static final int NOT_FOUND_NUMBER = 5;
		public static final int START = 1;

		/**
		 * Touches views, so it must run on the handler's thread. Views that a state does not set
		 * keep their last visibility; for example, foundUserInfo hidden by NOT_FOUND_NUMBER stays
		 * hidden until FOUND_VIPPIE shows it.
		 */
		public void setState(int anInt) {
			actState = anInt;
			switch (anInt) {
			case FOUND_VIPPIE:
				mFoundSection.setVisibility(View.VISIBLE);
				mInviteSection.setVisibility(View.GONE);
				mListSection.setVisibility(View.GONE);
				ratesRow.setVisibility(View.GONE);
				mSearchMsg.setText(getString(R.string.add_found_free));
				foundUserInfo.setVisibility(View.VISIBLE);
				createNewTV.setVisibility(View.GONE);
				break;
			case NOT_FOUND_EMAIL:
				mFoundSection.setVisibility(View.GONE);
				mInviteSection.setVisibility(View.VISIBLE);
				mListSection.setVisibility(View.GONE);
				ratesRow.setVisibility(View.GONE);
				createNewTV.setVisibility(View.GONE);
				mSearchMsg.setText(String.format(getString(R.string.add_not_found_invite_email), getString(R.string.app_name)));
				break;
			case NOT_FOUND_VIPPIEID:
				Log.d("setting layout for not found vippie id");
				mFoundSection.setVisibility(View.GONE);
				mInviteSection.setVisibility(View.GONE);
				mListSection.setVisibility(View.VISIBLE);
				ratesRow.setVisibility(View.GONE);
				createNewTV.setVisibility(View.GONE);
				mSearchMsg.setText(getString(R.string.add_no_match));
				break;
			// Shows the found section with the user info hidden, together with the invite section,
			// rates row and create-new text, so a contact can be named for an unregistered number.
			case NOT_FOUND_NUMBER:
				createNewTV.setVisibility(View.VISIBLE);
				mFoundSection.setVisibility(View.VISIBLE);
				mInviteSection.setVisibility(View.VISIBLE);
				ratesRow.setVisibility(View.VISIBLE);
				foundUserInfo.setVisibility(View.GONE);
				mListSection.setVisibility(View.GONE);
				mSearchMsg.setText(String.format(getString(R.string.add_not_found_invite_number), getString(R.string.app_name)));
				break;
			default:
				mFoundSection.setVisibility(View.GONE);
				mInviteSection.setVisibility(View.GONE);
				mListSection.setVisibility(View.GONE);
				mSearchMsg.setText("");
				break;
			}
		}

		/**
		 * Posts setState to mHandler, so it can be called from any thread. When called on the UI
		 * thread, it waits until the current message finishes.
		 */
		public void setStateFromUiThread(final int anInt) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					setState(anInt);
				}
			});
		}
	}



}
