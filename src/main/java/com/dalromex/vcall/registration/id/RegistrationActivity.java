/*
 * Collects a user id, password, password confirmation and email, checks them on the UI thread, and
 * passes valid input to RegistrationHandler, which runs the request on its own thread. Results
 * come back through an anonymous IRegistrationStateProvider. Error outcomes become long toasts
 * posted through mHandler. start and onEnd open and cancel one shared progress dialog through
 * runOnUiThread. The waiting-for-activation outcome opens a dialog whose OK button moves to
 * LoginActivity with the entered credentials.
 */
package com.dalromex.vcall.registration.id;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.vcall.R;
import com.dalromex.vcall.registration.BaseRegistrationActivity;
import com.dalromex.vcall.util.EmailValidator;
import com.dalromex.vcall.util.VippieUserUtil;
import com.dalromex.vcall.widget.DefocusableEditText;

public class RegistrationActivity extends BaseRegistrationActivity {

	private static final int MIN_USERNAME_LENGTH = 6;
	private static final int MIN_PASSWORD_LENGTH = 6;

	private DefocusableEditText mUsername;
	private DefocusableEditText mPassword;
	private DefocusableEditText mPasswordConf;
	private DefocusableEditText mEmail;

	private LinearLayout mRegisterBtn;

	/**
	 * Created once in onCreate and used by the register button's listener, so it is set before any
	 * click can reach that listener.
	 */
	private RegistrationHandler mRegistrationHandler;

    private TextView modeText;
    private TextView email;

	/**
	 * Gives the base class the layout id for this screen.
	 */
	@Override
	protected int getLayoutID() {
		return R.layout.registration_activity_id_register;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupLoginComponent();
		setupRegistrationHandler();
	}

	private void setupLoginComponent() {


        // The mode text, the user-id hint and the email note are filled in at the end of this
        // method, after every view is looked up.
        modeText = (TextView)findViewById(R.id.registration_mode);

        email = (TextView)findViewById(R.id.registration_email);

		mUsername = (DefocusableEditText) findViewById(R.id.registration_user_login);
		mPassword = (DefocusableEditText) findViewById(R.id.registration_vippie_pass_value);
		mPasswordConf = (DefocusableEditText) findViewById(R.id.registration_vippie_pass_value_conf);
		mEmail = (DefocusableEditText) findViewById(R.id.registration_vippie_email_value);
		mRegisterBtn = (LinearLayout) findViewById(R.id.registration_vippie_button);

		// Nothing is sent unless all four fields pass validation. The keyboard is hidden first so
		// a toast for a failed check is not hidden behind it.
		mRegisterBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();
				String user = mUsername.getText().toString();
				String pass = mPassword.getText().toString();
				String passConf = mPasswordConf.getText().toString();
				String email = mEmail.getText().toString();
				// Validation stops at the first failure, so at most one toast appears. For
				// example, a bad user id together with mismatched passwords shows only the user-id
				// toast.
				if (areRegistrationParamsValid(user, pass, passConf, email)) {
					mRegistrationHandler.register(user, pass, email);
				}
			}
		});

        // Each of these three strings is a format pattern whose placeholder is filled with the app
        // name.
        modeText.setText(String.format(mContext.getString(R.string.registration_sign_id), mContext.getString(R.string.app_name)));
        mUsername.setHint(String.format(mContext.getString(R.string.registration_vippie_id_set), mContext.getString(R.string.app_name)));
        email.setText(String.format(mContext.getString(R.string.registration_activation_by_email), mContext.getString(R.string.app_name)));

    }

	/**
	 * Runs the checks in the order user, password, match, email. Because of &&, the later checks
	 * are skipped once one fails. Passing true makes each failing check show its own toast.
	 */
	protected boolean areRegistrationParamsValid(String user, String pass, String passConf, String email) {
		return isValidUser(user, true) && isValidPassword(pass, true) && arePasswordsMatching(pass, passConf, true)
				&& isValidEmail(email, true);
	}

	private void showInvalidToast(String message) {
		Toast tost = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
		tost.show();
	}


	/**
	 * The boolean-flag overloads wrap a plain check and show a toast only when it fails and the
	 * flag is true. With false they act as a silent check.
	 */
	private boolean isValidEmail(String email, boolean showToastError) {
		boolean valid;
		if (isValidEmail(email)) {
			valid = true;
		} else {
            if(showToastError) {
                showInvalidToast(getString(R.string.registration_invalid_email));
            }
			valid = false;
		}
		return valid;
	}

	private boolean isValidEmail(String email) {
		return EmailValidator.isValidEmail(email);
	}

	private boolean isValidPassword(String pass, boolean showToastError) {
		boolean valid;
		if (VippieUserUtil.isValidPassword(pass)) {
			valid = true;
		} else {
            if(showToastError) {
                showInvalidToast(getString(R.string.registration_password_bad));
            }
			valid = false;
		}
		return valid;
	}

	/**
	 * The comparison is exact and case-sensitive. pass must not be null, because equals is called
	 * on it.
	 */
	private boolean arePasswordsMatching(String pass, String passConf, boolean showToastError) {
		boolean valid;
		if (arePasswordsMatching(pass, passConf)) {
			valid = true;
		} else {
            if(showToastError) {
                showInvalidToast(getString(R.string.registration_password_not_match));
            }
			valid = false;
		}
		return valid;
	}

	private boolean arePasswordsMatching(String pass, String passConf) {
		return pass.equals(passConf);
	}

	private boolean isValidUser(String username, boolean showToastError) {
		boolean valid;
		if (isVippieIdValid(username)) {
			valid = true;
		} else {
            if(showToastError) {
                showInvalidToast(getString(R.string.registration_invalid_user));
            }
			valid = false;
		}
		return valid;
	}

	private boolean isVippieIdValid(String userName) {
		return VippieUserUtil.isVippieIdValid(userName);
	}

	/**
	 * Replaces this screen with the number-based registration activity. finish removes this one
	 * from the back stack.
	 */
	protected void startRegisterByNumber() {
		Intent intent = new Intent(this, com.dalromex.vcall.registration.number.RegistrationActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Sends the credentials as "user_id" and "user_password", plus the base class spinner's
	 * selected position as "country_position". It then finishes so that Back does not return here.
	 */
	protected void startLoginByVippie(String login, String password) {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("user_id", login);
		intent.putExtra("user_password", password);
		intent.putExtra("country_position", mCountriesSpinner.getSelectedItemPosition());
		startActivity(intent);
		finish();
	}

	/**
	 * The provider is built first because the handler takes it in its constructor.
	 */
	private void setupRegistrationHandler() {
		IRegistrationStateProvider stateProvider = createStateProvider();
		mRegistrationHandler = new RegistrationHandler(this, stateProvider);
	}

	private IRegistrationStateProvider createStateProvider() {
		return new IRegistrationStateProvider() {

			@Override
			public void onBadlyDeactivatedAccount() {
			}

			@Override
			public void seServerInternalError() {
			}

			// The handler calls these methods from its worker thread, so each one that shows a
			// toast posts a Runnable through mHandler instead of showing it directly.
			@Override
			public void onConnectionError() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext,
								getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}

			@Override
			public void onUnknownError() {
			}

			@Override
			public void onAccount(String login, String password, String countryCode, String vippieId) {
				// Hands the account to the base class's showAccountActivated, with an empty string
				// as the last argument.
				showAccountActivated( login, password, countryCode, vippieId, "");
			}

			@Override
			public void onWrongUserPass() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, getText(R.string.registration_wrong_user_pass), Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}

			@Override
			public void onUsedVippieId(String vippieId) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
                        String text = String.format(getString(R.string.registration_used_vippie_id), getString(R.string.app_name));
						Toast toast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}

			@Override
			public void onUsedEmail(String email) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, getText(R.string.registration_used_email), Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}

			@Override
			public void onWrongEmail(String email) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(mContext, getText(R.string.registration_incorrect_email), Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}

			// The parameters are final so the posted Runnable can capture them.
			@Override
			public void onWaitingForActivation(final String vippieId, final String pass) {

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						showAccountActivationInProgress(vippieId, pass);
					}
				});
			}

			@Override
			public void onNotActivated() {
			}

			// Shared by start and onEnd. Both read and write it only inside runOnUiThread, so
			// every access happens on the UI thread.
			private ProgressDialog mProgress;

			// Cancels the dialog if it is still showing, then clears the reference. If start never
			// ran, mProgress is null and only the reset happens.
			@Override
			public void onEnd() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mProgress != null && mProgress.isShowing()) {
							mProgress.cancel();
						}
						mProgress = null;
					}
				});
			}

			// Cancels any dialog still showing before opening a new one, so repeated start calls
			// leave a single dialog held in mProgress.
			@Override
			public void start() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mProgress != null && mProgress.isShowing()) {
							mProgress.cancel();
						}
						ProgressDialog dialog = ProgressDialog.show(getContext(), getText(R.string.profile_progress_title),
								getText(R.string.profile_progress_message));
						mProgress = dialog;
					}
				});
			}
		};
	}

	@Override
	protected String provideActivatedAccountText() {
		return getString(R.string.registration_logged_in);
	}

	/**
	 * Skipped while the activity is finishing so no dialog is attached to a closing window. The
	 * message is the same activation note shown on the form. OK starts login with the id and
	 * password that were just registered.
	 */
	protected void showAccountActivationInProgress(final String login, final String password) {
		if (! isFinishing()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String dialogText = String.format(getString(R.string.registration_activation_by_email), getString(R.string.app_name));
            builder.setTitle(R.string.app_name).setMessage(dialogText)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							startLoginByVippie(login, password);
						}
					});


			AlertDialog alert = builder.create();
			alert.show();
		}
	}

}
