/*
 * Runs the voicemail screen. It shows counts of new, unheard and old messages from a process-wide
 * static list, opens the message lists and dials the greeting number. It also edits the voicemail
 * mode (toggle) and email. On create the screen shows its local widget values, then fetches the
 * server settings in a background task. On back press, local values that differ from that server
 * copy are sent in a second task, which then finishes the activity. Only one task runs at a time
 * through mCurrentAsyncTask. parse, setVoicemailType and deleteVoicemail change the static list.
 * Labels refresh on resume and 2 s after an MWI notification while the screen is resumed.
 */
package com.dalromex.vcall.features.voicemail;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieActivity;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.util.NotificationHelper;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipMwiManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.ArrayList;

public class MainVoicemailActivity extends VippieActivity {

	public static final int MSG_REFRESH_LABELS = 0;			// update label message event code
	protected static final long REFRESH_LABELS_DELAY = 2000;	// 2 seconds - update labels message timeout

	/**
	 * At most one settings task exists at a time; both start methods do nothing while this is
	 * non-null, and the task clears it when it ends or is cancelled.
	 */
	private VoicemailAsyncTask mCurrentAsyncTask;

	/**
	 * Baseline from the last successful retrieval; while it stays null, settingsChanged is false
	 * and back press never sends anything.
	 */
	private Voicemail.Settings mServerSettings;
	
	private ToggleButton mVoicemailToggleButton;
	private EditText mVoicemailEmail;

	/**
	 * A Handler built with no Looper argument binds to the thread that creates the activity, so
	 * setVoicemailsLabels runs on the UI thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what)
			{
				case MSG_REFRESH_LABELS:
					setVoicemailsLabels();
					break;
	
				default:
					break;		
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * A static field shared by the whole process rather than per activity; the counters and
	 * updates below read and change it by index.
	 */
	public static ArrayList<VoicemailXmlParser.VoiceMessage> VoiceMessagesList = new ArrayList<VoicemailXmlParser.VoiceMessage>();
	public static ArrayList<VoicemailXmlParser.VoiceMessage> getVoiceMessagesList() {
		return VoiceMessagesList;
	}
	
	/*
	 * If new voice message comes to device while app in foreground, update labels after a short delay.
	 * In other way (app in background) update labels when app goes to foreground.
	 */
	private ISipMwiManager.MwiManagerListener mSipMwiManagerListener = new ISipMwiManager.MwiManagerListener()
	{
		@Override
        public void onNewVoiceMessages(int new_messages, int old_messages)
		{
			// Each notification queues its own delayed refresh, so two notifications within 2 s
			// give two label updates.
			mHandler.sendEmptyMessageDelayed(MSG_REFRESH_LABELS, REFRESH_LABELS_DELAY);
		}

		@Override
        public void onMwiOpen(ISipMwiManager mwi_manager)
		{
			
		}
				
		@Override
        public void onMwiClose()
		{

		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);

    	setContentView(R.layout.voicemail_main_activity);
		
		// init voicemail toggle button
		mVoicemailToggleButton = (ToggleButton)findViewById(R.id.voicemail_toggle_btn);
        mVoicemailToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				Voicemail.Settings localSettings = getLocalVoicemailSettings();
				// Mode "0" means enabled and "-1" disabled, the same mapping as
				// getLocalVoicemailSettings; updateViews then shows or hides the main panel to
				// match.
				localSettings.mode = isChecked ? "0" : "-1";
				updateViews(localSettings);
			}
		});
        // Starts unchecked; the listener above runs only if this changes the current state.
        mVoicemailToggleButton.setChecked(false);
		
		//
		// initialize unheard messages button
		//
		LinearLayout new_unheard_messages = (LinearLayout)findViewById(R.id.voicemail_new_unheard_row);
		new_unheard_messages.setOnClickListener(new View.OnClickListener()
		{
			@Override
            public void onClick(View v)
			{
				Log.d("New/Unheard messages clicked");

				// open voicemail list
				final Context context = getApplicationContext();																		// current context
				Intent intent = new Intent(context, VoicemailList.class);
				intent.putExtra("type", 4);		// specify type of list
				startActivity(intent);
			}
		});
		
		//
		// initialize old messages button
		//
		LinearLayout old_messages = (LinearLayout)findViewById(R.id.voicemail_old);
		old_messages.setOnClickListener(new View.OnClickListener()
		{
			@Override
            public void onClick(View v)
			{
				Log.d("Old messages clicked");

				// open voicemail list
				final Context context = getApplicationContext();									// current context
				Intent intent = new Intent(context, VoicemailList.class);
				intent.putExtra("type", 2);					// specify type of list
				startActivity(intent);
			}
		});
		
		//
		// initialize voicemail recorded email address 
		//
		mVoicemailEmail = (EditText) findViewById(R.id.voicemail_send_mail);
		Settings settings = VippieApplication.getSettings();
		// Prefills the field only when a non-empty email is stored; the updateViews call below
		// writes the field's current text back to settings.
		if ( ! settings.getVoicemailSendEmail().equals("")) {
			mVoicemailEmail.setText(VippieApplication.getSettings().getVoicemailSendEmail());
		} else if ( ! settings.isMyProfileAvatartChecked()) {
			
		}
		
		//
		// call voicemail button
		//
		LinearLayout recordGreeting = (LinearLayout)findViewById(R.id.voicemail_record_greeting);
		recordGreeting.setOnClickListener(new View.OnClickListener()
		{
			@Override
            public void onClick(View v)
			{
				Log.d("Call voicemail button clicked");

				// call voicemail				
				final Context context = getApplicationContext();																		// current context
				final SipUri suri = SipUri.parse("750", getString(R.string.call_greeting_displayname));							// address and display name
												
				VippieApplication.makeCall(context, suri, 1);
			}
		});
				
		// Shows local values until the server answers: the unchecked toggle gives mode "-1", so
		// the toggle is enabled and the main panel hidden.
		updateViews(getLocalVoicemailSettings());
		startRetrieveVoicemailSettingsAsyncTask();
	}

	@Override
	public void onBackPressed() {
		// If the settings differ, back press stays on the screen and the send task finishes the
		// activity later; if a task is already running, the press has no effect.
		Voicemail.Settings localSettings = getLocalVoicemailSettings();
		if (settingsChanged(localSettings)) {
			startSendVoicemailSettingsAsyncTask(localSettings);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling here makes the task's onCancelled path clear its links to this activity.
		cancelCurrentAsyncTask();
		super.onDestroy();
	}
	
	/**
	 * Builds a fresh Settings from the widgets each time, so it always reflects what the user sees
	 * now.
	 */
	private Voicemail.Settings getLocalVoicemailSettings() {
		Voicemail.Settings settings = new Voicemail.Settings();
		settings.email = mVoicemailEmail.getText().toString();
		settings.mode = mVoicemailToggleButton.isChecked() ? "0" : "-1";
		return settings;
	}
	
	
	protected void setServerSettings(Voicemail.Settings voicemailSettings) {
		mServerSettings = voicemailSettings;
	}
	
	/**
	 * Also stores the email in app settings, so server values retrieved later replace the stored
	 * email.
	 */
	protected void updateViews(Voicemail.Settings voicemailSettings) {
		final String email = voicemailSettings.email;
	
		updateEmailEditText(email);
		
		Settings settings = VippieApplication.getSettings();
		settings.setVoicemailSendEmail(email);
		
		updateVoicemailToggleButton(voicemailSettings);
		updateMainPanel(voicemailSettings);
	}
	
	private void updateVoicemailToggleButton(Voicemail.Settings voicemail) {
		boolean checked = true;
		// A null settings object or a null mode disables the toggle and leaves its checked state
		// as it was.
		if (voicemail == null || voicemail.mode == null) {
			mVoicemailToggleButton.setEnabled(false);
		} else {
			mVoicemailToggleButton.setEnabled(true);
			// Any mode other than "-1" counts as enabled.
			if (voicemail.mode.equals("-1")) {
				checked = false;
			}
			
			// Sets the state only when it differs, because setChecked fires the change listener,
			// which calls updateViews again.
			if (mVoicemailToggleButton.isChecked() != checked) {
				mVoicemailToggleButton.setChecked(checked);
			}	
		}
	}
	
	protected void updateMainPanel(Voicemail.Settings voicemail) {
		if (voicemail != null && voicemail.mode != null) {
			mVoicemailToggleButton.setEnabled(true); 
			View mainPanel = findViewById(R.id.voicemail_main_panel);
			if (mainPanel != null) {
				mainPanel.setVisibility("-1".equals(voicemail.mode) ? View.GONE : View.VISIBLE);
			}
		}
	}

	protected void updateEmailEditText(String email) {
		if (mVoicemailEmail != null) {
			 mVoicemailEmail.setText(email);
		}
	}

	/**
	 * Relies on Voicemail.Settings.equals; false when either side is null.
	 */
	private boolean settingsChanged(Voicemail.Settings localSettings) {
		return localSettings != null && 
				mServerSettings != null &&
				!localSettings.equals(mServerSettings);
	}
	
	private void cancelCurrentAsyncTask() {
		if (mCurrentAsyncTask != null) {
			mCurrentAsyncTask.cancel(true);
			mCurrentAsyncTask = null;
		}
	}
	
	@Override
	protected void onResume() {
		
		// Registering here and unregistering in onPause limits the delayed label refresh to the
		// time the screen is resumed.
		NotificationHelper.clearVoicemailNotification(getApplicationContext());
		
		// register listener for new voice messages
		VippieApplication.getSipManager().getMwiManager().registerListener(mSipMwiManagerListener);
		
		setVoicemailsLabels();															// update labels
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		
		// unregister listener for new voice messages
		VippieApplication.getSipManager().getMwiManager().unregisterListener(mSipMwiManagerListener);
		
		super.onPause();
	}
	
	private void setVoicemailsLabels(){
		
		TextView newTextValue = (TextView)findViewById(R.id.voicemail_text_new_unheard_count);
		if (newTextValue != null)
		{
			// Shows new/unheard, e.g. two type-0 messages and one type-1 message give "2/1".
			newTextValue.setText(String.valueOf(numberOfNew())+"/"+String.valueOf(numberOfUnheard()));
		}
		TextView oldTextValue = (TextView)findViewById(R.id.voicemail_text_old_count);
		if (oldTextValue != null)
		{
			oldTextValue.setText(String.valueOf(numberOfOld()));
		}
	}
	
	/**
	 * The counters treat type 1 as unheard, type 2 as old and type 0 as new.
	 */
	private int numberOfUnheard(){
		
		int counter = 0;
		
		for(int i=0;i<VoiceMessagesList.size(); i++)
		{
			if (VoiceMessagesList.get(i).type == 1)
			{
				counter++;
			}
		}
		return counter;
	}
	
	private int numberOfOld(){
		
		int counter = 0;
		
		for(int i=0;i<VoiceMessagesList.size(); i++)
		{
			if (VoiceMessagesList.get(i).type == 2)
			{
				counter++;
			}
		}
		return counter;
	}
	
	private int numberOfNew(){
		
		int counter = 0;
		
		for(int i=0;i<VoiceMessagesList.size(); i++)
		{
			if (VoiceMessagesList.get(i).type == 0)
			{
				counter++;
			}
		}
		return counter;
	}
	
	/**
	 * Changes only the first message with a matching id; when no id matches, the list is
	 * unchanged.
	 */
	public static void setVoicemailType(String id, int type)
	{
		for(int i=0;i<VoiceMessagesList.size(); i++)
		{
			if (VoiceMessagesList.get(i).id.equals(id))
			{
				VoiceMessagesList.get(i).type = type;
				break;
			}
		}
	}
	
	/**
	 * Removes only the first message with a matching id.
	 */
	public static void deleteVoicemail(String id)
	{

		for(int i=0;i<VoiceMessagesList.size(); i++)
		{
			if (VoiceMessagesList.get(i).id.equals(id))
			{
				VoiceMessagesList.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Only bodies that contain a closing voicemail_message tag are parsed. The XML is taken from
	 * the opening voicemail_messages tag onward, or stays empty when that tag is absent.
	 */
	public static void parse(String body)
	{
		
		if (body.contains("</voicemail_message>"))
		{		
			String xml = "";
			int start = body.indexOf("<voicemail_messages>");
			if ( start >= 0 )
			{
				xml = body.substring(start);
				Log.i("SipMessagesManager: " + body);
			}
				
			VoicemailXmlParser voicemailXmlParser = new VoicemailXmlParser();
			if(voicemailXmlParser.parse(xml) == true)
			{
				ArrayList<VoicemailXmlParser.VoiceMessage> parsedMessages = new ArrayList<VoicemailXmlParser.VoiceMessage>();	//init parsed messages
				parsedMessages = voicemailXmlParser.getVoiceMessages();					//get parsed messages
				
				// Merge: a parsed message whose id is already in the list gives its type to the
				// existing entry and is removed from parsedMessages, so only unseen ids reach
				// addAll.
				for(int i=0;i<VoiceMessagesList.size(); i++)
				{
					for(int x=0;x<parsedMessages.size(); x++)
					{
						if (parsedMessages.get(x).id.equals(VoiceMessagesList.get(i).id))
						{
							VoiceMessagesList.get(i).type  = parsedMessages.get(x).type;
							parsedMessages.remove(x);
						}
					}
				}
				
				if (parsedMessages.size() > 0)
				{
					VoiceMessagesList.addAll(parsedMessages);
				}
			}
		}
	}
	
	/*
	 * Background task to retrieve voicemail settings
	 * 
	 * Notes:
	 * 1) Requests mode, email retrieved from server
	 *
	 */
	private static class RetrieveVoicemailSettingsAsyncTask extends VoicemailAsyncTask {	
		/**
		 * Written in doInBackground and read in onPostExecute on the UI thread; null means
		 * retrieval failed.
		 */
		private Voicemail.Settings mSettings;
		
		public RetrieveVoicemailSettingsAsyncTask(MainVoicemailActivity activity, String title, String description) {
			super(activity, title, description);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			mSettings = Voicemail.retrieveVoicemailSettings();
			return null;
		}

		@Override
		protected void onPostExecute() {
			Voicemail.Settings voicemail = mSettings;
			Log.d("MainVoicemailActivity retrieved settings : " + voicemail);
			if (voicemail == null) {
				Toast.makeText(mActivity, 
						R.string.voicemail_error_retrieving_settings, 
						Toast.LENGTH_LONG).show();
			} else {
				// Stores the baseline for settingsChanged before showing it, so an unchanged
				// screen lets back press leave at once.
				mActivity.setServerSettings(voicemail);
				mActivity.updateViews(voicemail);
			}
		}

		@Override
		protected boolean isTaskCancellable() {
			return true;
		}
	}
	
	private static class SendVoicemailSettingsAsyncTask extends VoicemailAsyncTask {
		/**
		 * False either when sending fails or when doInBackground never ran.
		 */
		private boolean mResult;
		private Voicemail.Settings mSettings;
		
		public SendVoicemailSettingsAsyncTask(MainVoicemailActivity activity, Voicemail.Settings settings, String title, String description) {
			super(activity, title, description);
			mSettings = settings;
		}

		@Override
		protected Void doInBackground(Void... params) {
			mResult = Voicemail.sendVoicemailSettings(mSettings);
			return null;
		}

		@Override
		protected void onPostExecute() {
			if (!mResult) {
				Toast tost = Toast.makeText(mActivity, 
						R.string.voicemail_error_saving_settings, 
						Toast.LENGTH_LONG);
				tost.show();
			}
			// Closes the screen whether or not saving succeeded; a failure only adds the toast.
			mActivity.finish();
		}

		@Override
		protected boolean isTaskCancellable() {
			return true;
		}
		
		@Override
		protected void onCancelled() {
			// Cancelling, including dismissing the cancellable progress dialog, also closes the
			// screen instead of leaving unsent changes on it.
			mActivity.finish();
			super.onCancelled();
		}
	}
	
	/**
	 * Does nothing while another task is running, so a retrieve never overlaps a send.
	 */
	private void startRetrieveVoicemailSettingsAsyncTask() {
		if (mCurrentAsyncTask == null) {
			mCurrentAsyncTask =new RetrieveVoicemailSettingsAsyncTask(this, 
										getString(R.string.please_wait),
										getString(R.string.voicemail_retrieving_settings));
			mCurrentAsyncTask.execute();
		}
	}
	
	private void startSendVoicemailSettingsAsyncTask(Voicemail.Settings localSettings) {
		if (mCurrentAsyncTask == null) {
			mCurrentAsyncTask = new SendVoicemailSettingsAsyncTask(this,
										localSettings,
										getString(R.string.please_wait), 
										getString(R.string.voicemail_saving_settings));
			mCurrentAsyncTask.execute();
		}
	}

	/**
	 * Base for both settings tasks. It shows a progress dialog for the task's lifetime, and
	 * dismissing that dialog cancels the task. The subclass result is delivered only if the
	 * activity is not finishing. The activity's task slot is cleared when the task ends.
	 */
	private static abstract class VoicemailAsyncTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnDismissListener {
		protected MainVoicemailActivity mActivity;
		ProgressDialog mProgressDialog;
		private String mDescription;
		private String mTitle;

		public VoicemailAsyncTask(MainVoicemailActivity activity, String title, String description) {
			mDescription = description;
			mTitle = title;
			// Shows the dialog during construction, so the later call in onPreExecute finds
			// mProgressDialog set and does nothing.
			updateHostActivity(activity);
		}

		public void updateHostActivity(MainVoicemailActivity activity) {
			mActivity = activity;
			setProgressDialogVisible(true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			setProgressDialogVisible(false);
			handleTaskFinished();
		}

		@Override
		protected final void onPostExecute(Void result) {
			super.onPostExecute(result);
			setProgressDialogVisible(false);

			if (!mActivity.isFinishing()) {
				onPostExecute();
			}

			handleTaskFinished();
		}

		protected abstract void onPostExecute();

		protected abstract boolean isTaskCancellable();

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			if (mDescription != null) {
				setProgressDialogVisible(true);
			}
		}

		private void setProgressDialogVisible(boolean visible) {
			// When the activity is finishing, the dialog is neither shown nor dismissed.
			if (!mActivity.isFinishing()) {
				if (visible) {
					if (mProgressDialog == null) {
						mProgressDialog = ProgressDialog.show(mActivity, mTitle, mDescription);
						// A cancellable dialog can be closed with the back key, which reaches
						// onDismiss and cancels the task.
						mProgressDialog.setCancelable(isTaskCancellable());
						mProgressDialog.setOnDismissListener(this);
					}
				} else {
					if (mProgressDialog != null) {
						// dismiss also calls onDismiss; cancel on a task that has already
						// completed returns false and has no effect.
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
			}
		}

		@Override
		public final void onDismiss(DialogInterface dialog) {
			// A cancelled task runs onCancelled instead of onPostExecute.
			cancel(true);
		}

		private void handleTaskFinished() {
			// Frees the activity's slot so a new task can start, and drops this task's reference
			// to the activity.
			mActivity.mCurrentAsyncTask = null;
			mActivity = null;
		}
	}

	
	/**
	 * Sends on a plain background thread and stores the email in app settings only when the send
	 * reports success.
	 */
	private void SendVoicemailSettings(final Voicemail.Settings settings)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (Voicemail.sendVoicemailSettings(settings)) {
					Settings vippieSettings = VippieApplication.getSettings();		// get Vippie settings for simplicity
		    		vippieSettings.setVoicemailSendEmail(settings.email);
				}
			}
		};

		new Thread(runnable).start();
	}
}
