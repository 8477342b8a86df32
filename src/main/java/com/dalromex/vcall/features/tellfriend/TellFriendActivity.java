/*
 * Invite screen that binds four share buttons to TellFriendUtils, loads a localized promo text
 * from the server, and shows or lets the user pick who recommended them. Both server requests
 * start in onCreate, and every UI change from their callbacks is posted through mHandler, because
 * the callbacks are not assumed to run on the UI thread. Tapping the who-invites row opens a
 * contact picker for a phone number. The picked number comes back through onActivityResult, is
 * normalized and passed to RecomendationProvider, and the provider's set response triggers a fresh
 * recommender query that updates the text and disables the row.
 */
package com.dalromex.vcall.features.tellfriend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieActivity;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.contacts.ContactsActivity;
import com.dalromex.vcall.contacts.ContactsActivityPopup;
import com.dalromex.vcall.features.recomend.IRecomendationProvider;
import com.dalromex.vcall.features.recomend.RecomendationProvider;
import com.dalromex.vcall.features.resources.IResourceProvider;
import com.dalromex.vcall.features.resources.ResourceGeter;
import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

/**
 * Screen introducing all possible ways of tell friend about Vippie
 * 
 */
public class TellFriendActivity extends VippieActivity {
	
	/**
	 * Request code for the contact picker, matched again in onActivityResult.
	 */
	private static final int PICK_RECOMMENDER_NUMBER = 1;
	
	/**
	 * Created while the activity is constructed, so it posts to the main looper; callbacks use it
	 * to touch views.
	 */
	Handler mHandler = new Handler();
	
	private TellFriendUtils mTFUtils;
	
	// invite section
	private ImageButton mInviteSms;
	private ImageButton mInviteEmail;
	private ImageButton mInviteFacebook;
	private ImageButton mInviteTwitter;
	
	private TextView mUrlDolars;
	private ViewSwitcher mUrlDolarsSwitcher;

	private TextView mInvitedBy;
	private TextView mInviteAndCall;


	// whoInvites section
	// about recomendation
	private RecomendationProvider mRecomendationProvider = new RecomendationProvider();
	
	private Context mContext;
	private LinearLayout mWhoInvites;
	private TextView mWhoInvitesText;
	private ImageView mWhoInvitesIcon;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.tell_friend);
		mTFUtils = new TellFriendUtils(this);
		
		mInviteSms = (ImageButton) findViewById(R.id.tell_sms);
		mInviteEmail = (ImageButton) findViewById(R.id.tell_mail);
		mInviteFacebook = (ImageButton) findViewById(R.id.tell_facebook);
		mInviteTwitter = (ImageButton) findViewById(R.id.tell_twitter);
		mUrlDolars = (TextView) findViewById(R.id.tell_url_get_dolars);
		mUrlDolarsSwitcher = (ViewSwitcher) findViewById(R.id.tell_get_dolars_switcher);
		mInvitedBy = (TextView) findViewById(R.id.tell_invite_by_vippie);
		mInviteAndCall = (TextView) findViewById(R.id.tell_invite_and_call);
		mWhoInvites = (LinearLayout) findViewById(R.id.tell_who_invites);
		mWhoInvitesIcon = (ImageView) findViewById(R.id.tell_who_invites_icon);		
		mWhoInvitesText = (TextView) findViewById(R.id.tell_who_invites_text);
		// Kept for the who-invites click listener, where this would refer to the listener rather
		// than the activity.
		mContext = this;
						
		// Both requests start before the listeners are set up, but their UI updates are posted, so
		// they run only after onCreate returns.
		getServerProvidedContent();
		setupCustomTexts();
		setupButtonsListeners();
	}
	  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled pick is ignored, and unknown request codes fall through to the superclass.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case PICK_RECOMMENDER_NUMBER:
					onRecomenderNumberPicked(data);
					break;
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);	
	    }
	
	/**
	 * Get a phone number and add it as a recomender number
	 * @param data
	 */
	private void onRecomenderNumberPicked(Intent data) {
		// The picker returns its choice as a Uri under the "uri" extra. After prepareNumber, a
		// value that isVippieId accepts is sent as a username, and any other value as a phone
		// number.
		Uri uri = data.getParcelableExtra("uri");
		if (uri != null) {
		String phoneNumber = uri.getUriString();
		phoneNumber = SipContactsSynchronizationManager.prepareNumber(phoneNumber);
		Log.d("Tell friend activity: number picked and prepared: " + phoneNumber);
		if (SipContactsSynchronizationManager.isVippieId(phoneNumber)) {
			this.mRecomendationProvider.setRecomenderFromUsername(phoneNumber);
		} else {
			this.mRecomendationProvider.setRecomenderFromPhonenumber(phoneNumber);
		}
		} else {
			Log.w("No contact in activity result!");
		}
	}

	/**
	 * Starting all other downloading requests
	 */
	private void getServerProvidedContent() {
		// setup "get extra dolars" option
		getUrlDolarsText();
		// get recomender if any
		getRecomenderData();
	}

	/**
	 * Disable picking a recomender once one is known
	 */
	private void disableWhoInvitesOnCLick() {
		// Posted because it is called from provider callbacks. Removing the listener and hiding
		// the icon stops the row from opening the picker again.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mWhoInvites.setOnClickListener(null);
				mWhoInvites.setClickable(false);
				mWhoInvitesIcon.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	private void getRecomenderData() {
		IRecomendationProvider recProvider = new IRecomendationProvider() {
			
			@Override
			public void onWhoRecomendsResponse(final String type, final String value) {
				// An empty type or value means no recommender is known, so the row stays
				// clickable. Only "pn" sets the text, using the contact's display name; "un"
				// leaves the text as is, and both disable the row.
				if ((!"".equals(type))&&(!"".equals(value))) {   
					mHandler.post(new Runnable() {
						public void run() {
							String whoInvites;
							if("pn".equals(type)) {
								// it is number type
								String displayName = VippieApplication.getDisplayName(value);								
								whoInvites = getString(R.string.tell_you_were_invited) 
										+ " " + displayName;
								mWhoInvitesText.setText(whoInvites);
							} else if ("un".equals(type)) {
								// its vippie id
							}
							disableWhoInvitesOnCLick();
						}
					});
				}
			}

			@Override
			public void onRecomenderSetResponse(String message) {
				Log.d("TellFriendActivity: onRecomenderSetResponse: " + message);
				// After a recommender is set, getRecomenderData registers a new callback and
				// queries again, so the text and the row state follow the new value. It is posted
				// so the query starts from the main thread.
				mHandler.post(new Runnable() {
					public void run() {
						getRecomenderData();
					}
				});				
			}

			@Override
			public void onRecomenderAlreadySet(String message) {
				// Needs no post of its own, since disableWhoInvitesOnCLick already posts its work.
				disableWhoInvitesOnCLick();
			}
		};
		// The callback must be registered before getRecomender, so that the response has a
		// receiver.
		this.mRecomendationProvider.setRecomendationProvider(recProvider);
		this.mRecomendationProvider.getRecomender();
	}

	/**
	 * Get "get extra dolars" webpage, update ui when
	 * there is any resorce
	 * 
	 */
	private void getUrlDolarsText() {
		IResourceProvider resProvider;
		resProvider = new IResourceProvider() {

			@Override
			public void onResource(final String message) {
				// Sets the text, then advances the ViewSwitcher by one child; each onResource call
				// advances it again.
				mHandler.post(new Runnable() {

					public void run() {
						mUrlDolars.setText(message);
						mUrlDolarsSwitcher.showNext();
					}
				});
			}
		};
		Context context = getApplicationContext();
		ResourceGeter rGet = new ResourceGeter();
		rGet.setResourceProvider(resProvider);
		// Requests resource "tf" for the current locale, for example "en_US" sent as "en-US".
		rGet.provideStringResource("tf", prepareLocaleString(context.getResources().getConfiguration().locale.toString()));
		}
	
	public static String prepareLocaleString(String loc) {
		// Replaces every underscore, not only the first.
		return loc.replace("_", "-");
	}


	/**
	 * Setting strings to dynamically changing app name
	 */
	private void setupCustomTexts() {
		// The app name is inserted into both format strings at run time, so the texts follow
		// whatever app_name holds.
		mInvitedBy.setText(String.format(getString(R.string.tell_invite_to_vippie), getString(R.string.app_name)));
		mInviteAndCall.setText(String.format(getString(R.string.tell_invite_and_call), getString(R.string.app_name)));
	}
	
	/**
	 * Setup on click methods according to which social tool is going to be used
	 */
	private void setupButtonsListeners() {
		mInviteSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTFUtils.tellBySms();
			}
		});

		mInviteEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTFUtils.tellByEmail();
			}
		});

		mInviteFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTFUtils.tellByFacebook();
			}
		});
		mInviteTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTFUtils.tellByTwitter();
			}
		});
		
		mWhoInvites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// REORDER_TO_FRONT brings an existing picker instance in the task to the front
				// instead of starting another one. Filter and mode are set on the intent before it
				// is started, so the picker returns a single phone number through the "uri" extra.
				Intent i = new Intent(mContext, ContactsActivityPopup.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				ContactsActivity.setTypeFilter(i, 1);
				// start ContactsActivityPopup, choose one
				// number contact and provide it to host activity
				ContactsActivity.setMode(ContactsActivity.Mode.PICK_PHONE_NUMBER, i);
				startActivityForResult(i, PICK_RECOMMENDER_NUMBER);
			}
		});
		
		mUrlDolars.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

}
