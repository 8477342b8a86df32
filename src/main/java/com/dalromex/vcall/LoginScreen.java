package com.dalromex.vcall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalromex.vcall.dialer.DialerActivity;
import com.dalromex.vcall.http.HttpAction;
import com.dalromex.vcall.http.HttpActionResponse;
import com.dalromex.vcall.http.HttpRequestAsyncTask;
import com.dalromex.vcall.http.IHttpAction;
import com.dalromex.vcall.settings.SettingsEditor;

/**
 * This Activity provides user a way to log-in to Vippie service by setting
 * his/her username and password. Has an option to create new account which is
 * handled by delegating to external activity/browser.
 *
 */
public class LoginScreen extends Activity {

	/**
	 * System ProgressDialog used to notify user that some long operation is in progress
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * Edit box to store/edit username
	 */
	private EditText mUsernameEdit;
	
	/**
	 * Edit box to store/edit password
	 */
	private EditText mPasswordEdit;
	
	/**
	 * Login button
	 */
	private Button mLoginButton;
	
	/**
	 * Create account button
	 */
	private Button mCreateAccButton;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_screen);
		initViews();
		initButtons();
	}
	
	/**
	 * Wire up UI elements.
	 */
	private void initViews() {
		mUsernameEdit = (EditText) this.findViewById(R.id.login_username);
		mPasswordEdit = (EditText) this.findViewById(R.id.login_password);
		
		// Any editor action on the password field hides the keyboard and starts a login. Returning
		// false also lets the platform run its default handling.
		mPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), 0);
				doLogin();
				return false;
			}
		});
    }
	
	/**
	 * Reference buttons from view and enable/disable them based on certain conditions. 
	 */
	private void initButtons() {
		mLoginButton = (Button) this.findViewById(R.id.login_button_continue);
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
		mCreateAccButton = (Button) this.findViewById(R.id.login_create_account);                
		if ("" != null && !"".equals("")) {
			mCreateAccButton.setVisibility(View.VISIBLE);
			mCreateAccButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(""));
					startActivity(i);
				}
			});
		} else {
			mCreateAccButton.setVisibility(View.GONE);
		}

                
		if (!"".equals("")) {
			mUsernameEdit.setText("");
			mUsernameEdit.setEnabled(false);
			mLoginButton.setVisibility(View.VISIBLE);
		}
		if (!"".equals("")) {
			mPasswordEdit.setText("");
			mPasswordEdit.setEnabled(false);
			mLoginButton.setVisibility(View.VISIBLE);
		}
	}
        
            /**
             * Perform a login operation. Either use the backend for login and obtain necessary
             * SIP details or just save current login details in settings.
             */
            private void doLogin() {
                if ("" != null && !"".equals("")) {
                    LoginAsyncTask task = new LoginAsyncTask(true);
                    task.execute();
                } else {
                    // Passing null is acceptable here, because doLoginSuccess never reads its
                    // response argument.
                    doLoginSuccess(null);
                }
            }

	/**
	 * Once successful login occurs, store username and password in {@code Settings}.
	 * <p>
	 * Finish this activity and launch main activity of the application.
	 * @param response response to action that successfully performed login
	 */
	private void doLoginSuccess(HttpActionResponse response) {
		// Both values are trimmed, the same way LoginAsyncTask trims them, so the stored
		// credentials match what was sent.
		SettingsEditor settigsEditor = VippieApplication.getSettings().getEditor();
		settigsEditor.get("settings_key_user_name").setValue(mUsernameEdit.getText().toString().trim());
		settigsEditor.get("settings_key_password").setValue(mPasswordEdit.getText().toString().trim());
		// Once first_run is false, Main starts increasing launch_counter on later starts.
		settigsEditor.get("settings_key_first_run").setValue(false);
		settigsEditor.commit();
		
		Intent intent = new Intent(this, DialerActivity.class);
                // CLEAR_TOP removes any activities above an existing DialerActivity. The finish()
                // below keeps Back from returning to this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction("ACTION_NO_SPLASH");
                startActivity(intent);
		finish();
	}
	
	/**
	 * Handle failed login.
	 * 
	 * @param response response to action that failed to perform login operation
	 */
	private void doLoginFailed(HttpActionResponse response) {
		// A non-zero resource id wins over the free-text reason. The response must not be null on
		// this path.
		if (response.getResultFailResId() != 0) {
			showPopUpDialog(R.string.regstate_error_title, response.getResultFailResId(), null, R.string.callback_message_ok);
		} else {
			showPopUpDialog(R.string.regstate_error_title, 0, response.getReasonFail(), R.string.callback_message_ok);
		}
	}

	/**
	 * Handle back button click. Move task to background to prevent exiting
	 * from the application.
	 */
	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}
        
	/**
	 * Show pop up dialog over login screen.
	 * 
	 * @param dialogTitleId strings.xml values to set dialog title
	 * @param dialogTextId values from strings.xml to be displayed in dialog box
	 * @param message custom text to be displayed instead of values from strings.xml
	 * @param dialogButtonTextId values from strings.xml to be displayed as button label
	 */
	private void showPopUpDialog(int dialogTitleId, int dialogTextId, String message, int dialogButtonTextId) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(dialogTitleId);
		// Zero means there is no string resource, so the free-text message is shown instead.
		if(dialogTextId != 0) {
			dialog.setMessage(dialogTextId);
		} else {
			dialog.setMessage(message);
		}
		// With a null listener, the button only dismisses the dialog.
		dialog.setPositiveButton(dialogButtonTextId, null);
		dialog.create().show();
	}
	
	/**
	 * Doing login asynchronously. Get response from vippie backend and perform repercussion actions
	 *
	 */
        public class LoginAsyncTask extends HttpRequestAsyncTask {
		
            /**
             * {@inheritDoc}
             */
            public LoginAsyncTask(boolean showProgressDialog) {
                super(showProgressDialog);
            }

            /**
             * The Login action is given username first, then password, both for the URL and for
             * the body.
             */
            @Override
            public IHttpAction getAction() {
                IHttpAction action = HttpAction.Login;
                String[] params = { mUsernameEdit.getText().toString().trim(), mPasswordEdit.getText().toString().trim() };

                action.setUrl(params);
                action.setRequestBody(params);
                return action;
            }

            @Override
            public void onResponseResult(HttpActionResponse response) {
                // On OK, results needs at least four entries. Entry 0 fills three settings, and
                // entries 1 to 3 are port values; fewer entries throw
                // ArrayIndexOutOfBoundsException.
                if(HttpActionResponse.Status.OK.equals(response.getStatus())) {
                    String[] results = response.getResults();
					
                    // Save provided details in settings so we can later handle proper re-login when
                    // application re-starts
                    SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
                    settingsEditor.get("settings_key_sip_server").setValue(results[0]);
                    settingsEditor.get("settings_key_sip_tunnel_remote_ip").setValue(results[0]);
                    settingsEditor.get("settings_key_sip_tunnel_local_id").setValue(results[0]);
                    settingsEditor.get("settings_key_sip_port").setValue(results[1]);
                    settingsEditor.get("settings_key_sip_tunnel_port").setValue(results[2]);
                    settingsEditor.get("settings_key_sip_tunnel_remote_port").setValue(results[3]);
                    // Server details are committed here, before doLoginSuccess commits the
                    // credentials in a separate edit.
                    settingsEditor.commit();
                    doLoginSuccess(response);
                } else {
                    doLoginFailed(response);
                }
            }
	};
}
