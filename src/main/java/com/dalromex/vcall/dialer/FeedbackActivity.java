/*
 * Collects free-text feedback and posts it, with the account credentials and device details, to a
 * fixed web endpoint. Tapping send checks the stored profile email first: if it is empty, a dialog
 * asks for one and registers it through MyProfileManager, and the feedback goes out only once the
 * server answers "200". The network post runs on its own thread, and its result toasts are posted
 * back through mHandler. The activity finishes as soon as sending starts, without waiting for the
 * reply.
 */
package com.dalromex.vcall.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieActivity;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.dialer.widget.buttons.DialpadButton;
import com.dalromex.vcall.features.profile.MyProfileManager;
import com.dalromex.vcall.http.FastPostHttp;
import com.dalromex.vcall.util.StringUtils;
import com.dalromex.vcall.util.UserEmailFetcher;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackActivity extends VippieActivity {
	private EditText mFeedback;
	private TextView mCaractersLeft;
	private ImageButton mSendButton;
	/**
	 * Created with the activity, so it is bound to the thread that builds it; doFeedback's worker
	 * posts its result toasts through it.
	 */
	Handler mHandler = new Handler();
	private Context mContext;
	/**
	 * POST target used by doFeedback for every feedback submission.
	 */
	private static final String WS_FEEDBACK_LINK = "https://feedback.service.example/feedback.ashx";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help_feedback);
		mContext = this;
		
		mFeedback = (EditText) findViewById(R.id.feedback_text); 
		mCaractersLeft = (TextView) findViewById(R.id.feedback_caracters_left);
		mSendButton = (ImageButton) findViewById(R.id.feedback_send);
		
		mSendButton.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						handleFeedback();
					}
				}
				);
		
		DialpadButton.setVippieLikeFont(mFeedback);
	}
	
	private void handleFeedback(){
		// An empty stored email means no profile email is known yet, so the user is asked for one
		// before anything is sent.
		String my_email = VippieApplication.getSettings().getEditor().get("my_profile_email").getValue();
		if ("".equals(my_email)){
			showSendFeedbackAlert();
		} else {
			sendFeedback();
		}
		
	}
	
	private void showSendFeedbackAlert(){
		
		 AlertDialog.Builder alert = new AlertDialog.Builder(this);

		 alert.setTitle(R.string.feedback_email_alert_title);
		 alert.setMessage(R.string.feedback_email_alert_text);
		
		 // Set an EditText view to get user input 
		 final EditText input = getEditTextWithEmail(mContext);
		 alert.setView(input);
		
		 alert.setPositiveButton(R.string.feedback_email_alert_ok,
				 new DialogInterface.OnClickListener() { 
			 
			 		public void onClick(DialogInterface dialog, int whichButton) {
			 			String email = input.getText().toString(); 
		            
			 			// Feedback is sent only after the server accepts the email; on failure an
			 			// error toast shows and the activity stays open with the typed text.
			 			boolean status = sendEmailToWA(email);
			 			if (status) {
			 				sendFeedback();
			 			} else {
							showErrorMsg();
						}
			        
			 		} 
		});
		
		 alert.setNegativeButton(R.string.feedback_email_alert_cancel,
				 new DialogInterface.OnClickListener() { 
			 
			 		// Cancel does nothing more, so no feedback is sent and the activity stays
			 		// open.
			 		public void onClick(DialogInterface dialog, int whichButton) {
			 		} 
		});
		
		alert.show();
	
	}
	
	/**
	 * Static so other screens can reuse it; it pre-fills the field with whatever UserEmailFetcher
	 * finds on the device and sets the email keyboard variant.
	 */
	public static EditText getEditTextWithEmail(Context context) {
		String email = UserEmailFetcher.getEmail(context);
		EditText input = new EditText(context);
		input.setText(email);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		return input;
	}
	
	/**
	 * Lets code running off the UI thread show the success toast by routing it through mHandler.
	 */
	protected void showOkMsgFromThread() {
		mHandler.post(new Runnable(){
			public void run() {
				showOkMsg();
			}
		});
	}
	
	protected void showOkMsg(){
		Toast toast = Toast.makeText(mContext, getString(R.string.feedback_sent_ok), Toast.LENGTH_LONG);
		toast.show();
	}
	
	protected void showErrorMsg(){
		Toast toast = Toast.makeText(mContext, getString(R.string.feedback_email_sent_error), Toast.LENGTH_LONG);
		toast.show();
	}
	
	protected void showFeedbackErrorMsg(){
		Toast toast = Toast.makeText(mContext, getString(R.string.feedback_sent_error), Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Returns true only when setEmail's result, turned into text with String.valueOf, is exactly
	 * "200"; an int 200 becomes "200" and passes. Only then is the email saved into settings. Any
	 * exception is swallowed and yields false.
	 */
	protected boolean sendEmailToWA(String email) {
		MyProfileManager profileMgr = new MyProfileManager();
		boolean value = false;
		
		try {
			String response = String.valueOf(profileMgr.setEmail(email));

			if ("200".equals(response)) {
				profileMgr.saveEmailIntoSettings(email);
				value = true;
				
			} 

		} catch (Exception e) {
		}
		
		return value;
	}

	/**
	 * Null or empty text skips the network call. finish runs in both cases, without waiting for
	 * doFeedback's thread, so the result toast can appear after the screen has closed.
	 */
	private void sendFeedback() {
		String text = mFeedback.getText().toString();

		if (!StringUtils.isNullOrEmpty(text)) {
			doFeedback(text);
		}
		finish();
	}
	
	public void doFeedback(final String feedbackText) {
		Thread setEmailThread = new Thread() {

			public void run() {
				Settings settings = VippieApplication.getSettings();
				// The capacity of 2 is only a starting size; the list grows to hold all seven
				// pairs added below.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
				nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
				// The OS field is the fixed value "and"; the next fields carry the OS release,
				// device name and app version.
				nameValuePairs.add(new BasicNameValuePair("os", "and"));
				nameValuePairs.add(new BasicNameValuePair("osvn", Build.VERSION.RELEASE));
				nameValuePairs.add(new BasicNameValuePair("d", android.os.Build.DEVICE));
				nameValuePairs.add(new BasicNameValuePair("vvn", VippieApplication.getAppVersion()));
				nameValuePairs.add(new BasicNameValuePair("msg", feedbackText));
				
				FastPostHttp http = new FastPostHttp();
				try {
					String response = http.request(nameValuePairs, WS_FEEDBACK_LINK);
					
					// Only the exact string "200" counts as success; any other reply shows the
					// error toast, while an exception is only logged and shows no toast.
					if ("200".equals(response)) {
						showOkMsgFromThread();
					} else {
						// Toasts must be shown on the UI thread
						mHandler.post(new Runnable() {
							public void run() {
								showFeedbackErrorMsg();
							}
						});
					}
					
					Log.d("FeedbackActivity: feedback send response" + response);
				} catch (Exception e) {
					Log.e("Error setting voicemail attachmend send email ", e);
				}
			}

		};
		// The thread is started and never joined, so this method returns at once.
		setEmailThread.start();
	}

}
