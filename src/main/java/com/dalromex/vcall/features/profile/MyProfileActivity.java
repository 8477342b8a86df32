/*
 * On create, the views are bound, the row clicks wired and the avatar shown or requested, and the
 * rows are painted from settings before a profile read and a password check start. Every request
 * runs off the main thread through MyProfileManager or UserPasswordManager. Its result is posted
 * through mHandler, where mUserProfile or mPasswordSet is updated and updateViews repaints all
 * rows. The details and numbers screens get the profile under EXTRA_USER_PROFILE and hand it back
 * under the same key. onActivityResult saves it when it was edited.
 */
package com.dalromex.vcall.features.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieActivity;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.avatar.AvatarManager;
import com.dalromex.vcall.features.avatar.IAvatarListener;
import com.dalromex.vcall.features.profile.dialog.SetEmailDialog;
import com.dalromex.vcall.features.profile.dialog.SetPasswordDialog;
import com.dalromex.vcall.features.profile.dialog.SetVippieIdDialog;
import com.dalromex.vcall.settings.AndroidSettings;
import com.dalromex.vcall.util.ProgressDialogHelper;
import com.dalromex.vcall.util.StringUtils;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.util.Log;

import org.json.JSONObject;

/**
 * The user's own profile: avatar, status, ID (user name), number, password and e-mail, with the
 * personal details and the numbers on screens of their own. The profile is read from the server
 * when the screen opens; every change is sent on a worker thread and its result shown here.
 */
public class MyProfileActivity extends VippieActivity {

	/**
	 * Used both to send the profile to the child screens and to read it back in onActivityResult.
	 */
	private static final String EXTRA_USER_PROFILE = "extraUserProfile";
	private static final int REQUEST_DETAILS = 1;
	private static final int REQUEST_NUMBERS = 2;

	/**
	 * Only this mask is ever shown for a password, never the password itself.
	 */
	private static final String PASSWORD_MASK = "******";

	// reply codes of the profile web service
	private static final String RESPONSE_OK = "200";
	/**
	 * Compared with the int results of setProfile and setEmail; the ID reply is a string, checked
	 * against RESPONSE_OK or parsed by getUsernameErrorMessage.
	 */
	private static final int CODE_OK = 200;
	private static final int CODE_SERVER_ERROR = 405;
	private static final int CODE_USERNAME_USED = 408;
	private static final int CODE_EMAIL_USED = 409;
	private static final int CODE_INVALID_EMAIL_FORMAT = 410;
	private static final int CODE_SERVER_INTERNAL_ERROR = 500;

	/**
	 * The activity is built on the main thread, so this handler posts there; every worker result
	 * goes through it before views or fields are touched.
	 */
	private Handler mHandler = new Handler();
	private ProgressDialogHelper mProgressDialogHelper;
	/**
	 * One manager is shared by the read, the save and the e-mail and ID threads.
	 */
	private MyProfileManager mProfileManager = new MyProfileManager();
	private UserPasswordManager mPasswordManager;

	/**
	 * Null until the server has answered, and after a failed read.
	 */
	private UserProfile mUserProfile;
	/**
	 * Null until the server has said whether a password is set.
	 */
	private Boolean mPasswordSet;

	private ImageView mAvatar;
	private TextView mStatus;
	private TextView mVippieId;
	private TextView mNumber;
	private TextView mPassword;
	private TextView mEmail;
	private IAvatarListener mAvatarListener;

	/**
	 * Publishes the user's presence note, together with the time of the last avatar change so
	 * that contacts know when to fetch the avatar again. The note goes as typed, as it does on
	 * registration: receivers read the text as it stands (RlmiPresenceInfo escapes it itself).
	 */
	public static void publishNote(String note) {
		ISipManager sipManager = VippieApplication.getSipManager();
		String alc = sipManager.getAvatarsManager().getAvatarLastChange(VippieApplication.getSettings().getUserName());
		sipManager.getPresenceManager().publishMyPresence(ISipPresenceManager.PRESENCE_STATUS_ONLINE,
				MyProfileManager.prepareNoteMsg(alc != null ? alc : "", note));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_profile_activity);

		mProgressDialogHelper = new ProgressDialogHelper(this);
		// mPasswordListener is a field initialiser, so it is already set when passed here.
		mPasswordManager = new UserPasswordManager(this, mPasswordListener);

		// The views must be bound first, since setupAvatar and updateViews write to them.
		initLayout();
		setupListeners();
		setupAvatar();
		// With no profile yet, this shows the settings values and the "not set" hint for the ID
		// and password.
		updateViews();

		// Both requests may run at once, and each one shows and dismisses the shared progress
		// dialog.
		loadProfile();
		mPasswordManager.checkForPasswordSet();
	}

	@Override
	protected void onDestroy() {
		// The listener exists only when no avatar was found at creation, so only then is there one
		// to remove.
		if (mAvatarListener != null) {
			VippieApplication.getSipManager().getAvatarsManager().removeAvatarListener(mAvatarListener);
		}
		// The dialog is closed even if a request started here has not ended yet.
		mProgressDialogHelper.forceDismissProgressDialog();
		super.onDestroy();
	}

	private void initLayout() {
		mAvatar = (ImageView) findViewById(R.id.avatar_image);
		mStatus = (TextView) findViewById(R.id.profile_status);
		mVippieId = (TextView) findViewById(R.id.profile_vippie_id_val);
		mNumber = (TextView) findViewById(R.id.profile_your_number_val);
		mPassword = (TextView) findViewById(R.id.profile_password_val);
		mEmail = (TextView) findViewById(R.id.profile_email_val);
	}

	private void setupListeners() {
		findViewById(R.id.profile_vippie_id).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// the ID can be chosen once only
				if (mUserProfile != null && StringUtils.isNullOrEmpty(mUserProfile.getUsername())) {
					showSetVippieIdDialog();
				}
			}
		});

		findViewById(R.id.profile_passwrod).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPasswordSet != null) {
					new SetPasswordDialog(MyProfileActivity.this, mPasswordSet, mPasswordManager).show();
				} else {
					// the first check failed, so ask again
					mPasswordManager.checkForPasswordSet();
				}
			}
		});

		findViewById(R.id.profile_email).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSetEmailDialog();
			}
		});

		findViewById(R.id.dids_details_section).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The result returns to onActivityResult under this request code.
				startForProfile(UserDidNumberActivity.class, REQUEST_NUMBERS);
			}
		});

		findViewById(R.id.profile_details_section).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startForProfile(DetailsActivity.class, REQUEST_DETAILS);
			}
		});
	}

	/**
	 * Both screens get the profile (null when it could not be read) and give it back edited.
	 */
	private void startForProfile(Class<?> activity, int requestCode) {
		Intent intent = new Intent(this, activity);
		intent.putExtra(EXTRA_USER_PROFILE, mUserProfile);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled screen or an empty result leaves the profile as it was, but the rows are
		// still repainted below.
		if (resultCode == RESULT_OK && data != null
				&& (requestCode == REQUEST_DETAILS || requestCode == REQUEST_NUMBERS)) {
			UserProfile profile = data.getParcelableExtra(EXTRA_USER_PROFILE);
			if (profile != null) {
				// The returned profile replaces the current one even when unedited, so the next
				// screen opened gets it.
				mUserProfile = profile;
				if (profile.isEdited()) {
					// A failed save only shows a toast, and the edited profile stays in memory and
					// on screen.
					saveProfile(profile);
				}
			}
		}
		// the number shown may have changed on the numbers screen
		updateViews();
	}

	private void setupAvatar() {
		Bitmap avatar = MyProfileManager.loadMyAvatarImageBitmap();
		if (avatar != null) {
			mAvatar.setImageBitmap(avatar);
		} else {
			mAvatarListener = new IAvatarListener() {

				@Override
				public void onNewAvatarThumbnailDownloaded(String userId) {
				}

				@Override
				public void onNewAvatarDownloaded(String userId) {
				}

				@Override
				public void onMyProfileAvatarDownloaded() {
					// No thread is assumed for the callback; the post moves the bitmap read and
					// view update onto the main thread.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Bitmap avatar = MyProfileManager.loadMyAvatarImageBitmap();
							if (avatar != null) {
								mAvatar.setImageBitmap(avatar);
							}
						}
					});
				}
			};
			AvatarManager avatarManager = VippieApplication.getSipManager().getAvatarsManager();
			// The listener is added before the request, so a download that finishes quickly is not
			// missed.
			avatarManager.addAvatarListener(mAvatarListener);
			avatarManager.getMyAvatar();
		}
	}

	/**
	 * Fills the rows from the profile and the settings; a value not known yet shows the "not set"
	 * hint.
	 */
	private void updateViews() {
		AndroidSettings settings = VippieApplication.getSettings();
		String notSet = getString(R.string.profile_not_set_hint);

		// Status and number come from settings, not from the profile, so they show even when the
		// read failed.
		mStatus.setText(settings.getSipPresenceStatus());

		String username = mUserProfile != null ? mUserProfile.getUsername() : null;
		mVippieId.setText(StringUtils.isNullOrEmpty(username) ? notSet : username);

		String number = settings.getDisplayName();
		mNumber.setText(StringUtils.isNullOrEmpty(number) ? notSet : number);

		// Boolean.TRUE.equals treats null (not answered yet) as not set.
		mPassword.setText(Boolean.TRUE.equals(mPasswordSet) ? PASSWORD_MASK : notSet);

		String email = mUserProfile != null ? mUserProfile.getEmail() : null;
		// An empty e-mail or the literal "NULL" falls back to the value stored in settings, so a
		// profile that was never read can still show one.
		if (StringUtils.isNullOrEmpty(email) || "NULL".equals(email)) {
			email = settings.getEditor().get("my_profile_email").getValue();
		}
		mEmail.setText(StringUtils.isNullOrEmpty(email) ? notSet : email);
	}

	private void loadProfile() {
		mProgressDialogHelper.showProgressDialog();
		new Thread() {
			public void run() {
				Settings settings = VippieApplication.getSettings();
				// A null answer means the read failed: mUserProfile stays null, the ID row stays
				// inert and the child screens get null.
				final JSONObject json = mProfileManager.getProfile(settings.getUserName(), settings.getPassword());
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (json != null) {
							mUserProfile = new UserProfile(json);
							updateViews();
						} else {
							Toast.makeText(MyProfileActivity.this, R.string.profile_problem_details, Toast.LENGTH_LONG).show();
						}
					}
				});
				// This dismissal runs on the worker right after the post, so it can happen before
				// the posted result is shown.
				mProgressDialogHelper.dismissProgressDialog();
			}
		}.start();
	}

	private void saveProfile(final UserProfile profile) {
		mProgressDialogHelper.showProgressDialog();
		new Thread() {
			public void run() {
				// 200 stays silent, 409 and 410 get their own e-mail toasts, and any other code
				// (405 or 500 included) shows the generic cancelled message.
				final int code = mProfileManager.setProfile(profile);
				Log.d("MyProfileActivity: profile saved with code " + code);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						switch (code) {
						case CODE_OK:
							break;
						case CODE_EMAIL_USED:
							showToast(R.string.profile_error_email_used);
							break;
						case CODE_INVALID_EMAIL_FORMAT:
							showToast(R.string.profile_error_email_wrong);
							break;
						default:
							showToast(R.string.profile_data_canceled);
							break;
						}
					}
				});
				mProgressDialogHelper.dismissProgressDialog();
			}
		}.start();
	}

	private void showSetEmailDialog() {
		final SetEmailDialog dialog = new SetEmailDialog(this);
		dialog.setOkBtnListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String email = dialog.getUserInputEmail();
				// The button is swapped for progress now and swapped back when the result is
				// posted, once on every outcome.
				dialog.switchVisibilityOfBtnAndProgress();
				new Thread() {
					public void run() {
						final int code = mProfileManager.setEmail(email);
						// Settings are written on the worker only on success, before the result is
						// posted.
						if (code == CODE_OK) {
							mProfileManager.saveEmailIntoSettings(email);
						}
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								dialog.switchVisibilityOfBtnAndProgress();
								switch (code) {
								case CODE_OK:
									// Without a loaded profile, updateViews still shows the new
									// address through the settings fallback.
									if (mUserProfile != null) {
										mUserProfile.setEmail(email);
									}
									updateViews();
									dialog.dismiss();
									break;
								case CODE_EMAIL_USED:
									dialog.setHintMsg(R.string.profile_error_email_used);
									break;
								case CODE_INVALID_EMAIL_FORMAT:
									dialog.setHintMsg(R.string.profile_error_email_wrong);
									break;
								default:
									dialog.setHintMsg(R.string.set_username_unexpected_error_try_again_later);
									break;
								}
							}
						});
					}
				}.start();
			}
		});
		dialog.show();
	}

	private void showSetVippieIdDialog() {
		final SetVippieIdDialog dialog = new SetVippieIdDialog(this);
		dialog.setOkBtnListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String name = dialog.getUserInputName();
				dialog.switchVisibilityOfBtnAndProgress();
				new Thread() {
					public void run() {
						String response = null;
						try {
							response = mProfileManager.setUsername(name);
						} catch (Exception e) {
							Log.e(e);
						}
						// A thrown exception or null reply becomes "", which
						// getUsernameErrorMessage maps to the unexpected-error hint; a reply such
						// as " 408\n" trims to "408".
						final String result = response != null ? response.trim() : "";
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								dialog.switchVisibilityOfBtnAndProgress();
								if (RESPONSE_OK.equals(result)) {
									// mUserProfile was non-null when the dialog opened and is
									// never set back to null, so this cannot dereference null.
									mUserProfile.setUsername(name);
									updateViews();
									dialog.dismiss();
								} else {
									dialog.setHintMsg(getUsernameErrorMessage(result));
								}
							}
						});
					}
				}.start();
			}
		});
		dialog.show();
	}

	private int getUsernameErrorMessage(String result) {
		// A reply that is not a number keeps code 0, which matches no case and falls to the
		// default.
		int code = 0;
		try {
			code = Integer.parseInt(result);
		} catch (NumberFormatException e) {
			// not a code: an unexpected reply
		}
		switch (code) {
		case CODE_USERNAME_USED:
			return R.string.set_username_already_in_use_please_choose_another;
		case CODE_SERVER_ERROR:
		case CODE_SERVER_INTERNAL_ERROR:
			return R.string.set_username_server_error_try_again_later;
		default:
			return R.string.set_username_unexpected_error_try_again_later;
		}
	}

	private void showToast(int stringRes) {
		Toast.makeText(this, stringRes, Toast.LENGTH_LONG).show();
	}

	/**
	 * Called on the password manager's worker thread; everything shown goes through the handler or
	 * the progress helper.
	 */
	private IUserPasswordManager mPasswordListener = new IUserPasswordManager() {

		@Override
		public void onPasswordExistResult(final boolean result) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// The result is also cached, so later clicks open the dialog instead of asking
					// again.
					mPasswordSet = result;
					updateViews();
				}
			});
		}

		@Override
		public void onPasswordErrorWrongOldPassword() {
			postToast(R.string.password_wrong_old_pass);
		}

		@Override
		public void onPasswordErrorNewPassEqualsOld() {
			postToast(R.string.new_password_equals_old_error);
		}

		@Override
		public void onPasswordErrorUnknown() {
			postToast(R.string.password_unknown_error);
		}

		@Override
		public void onPasswordChangedResult() {
			postToast(R.string.password_changed);
		}

		@Override
		public void onPasswordSetResult() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// A successful set marks the password as present without another check.
					mPasswordSet = true;
					updateViews();
					showToast(R.string.password_set_success);
				}
			});
		}

		@Override
		public void onCommunicationError() {
			postToast(R.string.password_communication_error);
		}

		@Override
		public void onRequestStart() {
			// the helper takes calls from any thread; a show posted here could run after this
			// request's dismissal and cancel it
			mProgressDialogHelper.showProgressDialog();
		}

		@Override
		public void onRequestEnd() {
			mProgressDialogHelper.dismissProgressDialog();
		}

		private void postToast(final int stringRes) {
			// Every toast from the worker callbacks goes through here, so none is made off the
			// main thread.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					showToast(stringRes);
				}
			});
		}
	};
}
