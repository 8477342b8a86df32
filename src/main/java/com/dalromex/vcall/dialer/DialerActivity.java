/*
 * Wires the dial pad, status bar and search-message line to the SIP manager and balance handler,
 * turning key presses into outgoing calls and listener events into status text. Views are looked
 * up once in onCreate, while listeners are attached in onResume and detached in onPause, so status
 * updates only reach the screen while it is in front. SIP and balance callbacks, the maintenance
 * check and log collection all touch views only through runOnUiThread. A call reads the typed
 * number and asks the dial pad for the SIP address found for it. It then routes the call to
 * makeCall or handleNumber and clears the pad.
 */
package com.dalromex.vcall.dialer;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieActivity;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.dialer.widget.Dialpad;
import com.dalromex.vcall.dialer.widget.StatusBar;
import com.dalromex.vcall.features.balance.IBalanceHandler;
import com.dalromex.vcall.features.callback.CallbackDialog;
import com.dalromex.vcall.features.checkrate.ICheckRateHandler;
import com.dalromex.vcall.features.search.LastSearchUser;
import com.dalromex.vcall.features.voicemail.MainVoicemailActivity;
import com.dalromex.vcall.sip.SipContactsSynchronizationManager;
import com.dalromex.vcall.util.DbExporter;
import com.dalromex.vcall.util.FileUtils;
import com.jalvatra.logstorage.ILogInputStreamHandler;
import com.jalvatra.logstorage.ILogStorage;
import com.jalvatra.logstorage.LogException;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.AndroidLogger;
import com.jalvatra.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The dial pad tab. The number typed is called through the app: straight to the user's SIP
 * account when the number belongs to an app user, otherwise as a phone number. The status bar
 * shows the registration state and the account balance; a long press on 1 opens the voicemail.
 * A dial or view intent with a "tel:" number fills the number in.
 */
public class DialerActivity extends VippieActivity implements Dialpad.DialpadListener,
		ISipManager.SipManagerListener, IBalanceHandler.IBalanceListener {

	private Dialpad mDialpad;
	private StatusBar mStatusBar;
	private TextView mSearchMessage;
	/**
	 * May be null; every use is guarded, and the status bar then falls back to the account's user
	 * name.
	 */
	private IBalanceHandler mBalanceHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer);

		mDialpad = (Dialpad) findViewById(R.id.dialer_dialpad);
		mStatusBar = (StatusBar) findViewById(R.id.dialpad_status_bar);
		mSearchMessage = (TextView) findViewById(R.id.dialer_mgs_search_tv);
		mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();

		mDialpad.setListener(this);
		// Passing 0 hides the search line until a number lookup answers.
		setSearchMessage(0);
		// The launching intent may carry a tel: number; onNewIntent repeats this step for later
		// intents delivered to the same instance.
		handleStartIntent(getIntent());
		checkMaintenanceMessage();
	}

	/** The provider's maintenance notice, when it publishes one, is shown once the screen opens. */
	private void checkMaintenanceMessage() {
		// The callback fires from the checker thread started below, so showing the dialog is
		// handed to the UI thread.
		final MaintenanceMessageChecker checker = new MaintenanceMessageChecker(new MaintenanceMessageChecker.IMaintenanceMessageChecker() {
			@Override
			public void onNewMessage(final String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Skips the dialog if the activity is already closing by the time the
						// message arrives.
						if (!isFinishing()) {
							new AlertDialog.Builder(DialerActivity.this).setMessage(message)
									.setPositiveButton(android.R.string.ok, null).show();
						}
					}
				});
			}
		});
		// checkForMessages runs on its own named thread so onCreate returns without waiting for
		// it.
		new Thread("MaintenanceMessageChecker") {
			@Override
			public void run() {
				checker.checkForMessages();
			}
		}.start();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newest intent rather than the one that
		// created the activity.
		setIntent(intent);
		handleStartIntent(intent);
	}

	private void handleStartIntent(Intent intent) {
		Uri data = intent.getData();
		// For example, tel:123 has scheme "tel" and scheme-specific part "123", which is put on
		// the pad; any other scheme is ignored.
		if (data != null && "tel".equals(data.getScheme())) {
			String number = data.getSchemeSpecificPart();
			if (number != null) {
				mDialpad.setNumber(number);
			}
		}
	}

	/** Settings are reread on each resume so changes made in the settings screen apply. */
	@Override
	protected void onResume() {
		super.onResume();
		Settings settings = VippieApplication.getSettings();
		mDialpad.setListener(this);
		// Paired with unRegisterRate in onPause.
		mDialpad.registerRate();
		mDialpad.setVibration(settings.isButtonsVibrationEnabled());
		mDialpad.setSounds(settings.isDialpadButtonsToneEnabled());
		// Registered here and removed in onPause, so SIP and balance events drive the status bar
		// only while the screen is resumed.
		VippieApplication.getSipManager().registerListener(this);
		if (mBalanceHandler != null) {
			mBalanceHandler.registerListener(this);
		}
		// The status is read at once because events that came while paused were not received; null
		// makes updateAccountState fall back to the last known balance.
		updateRegistrationState();
		updateAccountState(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mDialpad.unRegisterRate();
		// Vibration and tones are switched off while paused and restored from the settings in
		// onResume.
		mDialpad.setVibration(false);
		mDialpad.setSounds(false);
		VippieApplication.getSipManager().unregisterListener(this);
		if (mBalanceHandler != null) {
			mBalanceHandler.unregisterListener(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dialer, menu);
		// The callback item's id is its own string resource id, which is why onOptionsItemSelected
		// matches it against R.string.menu_callback.
		menu.add(Menu.NONE, R.string.menu_callback, Menu.NONE, R.string.menu_callback);
		return true;
	}

	/** Log collection is offered while the log files are kept. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem collectLogs = menu.findItem(R.id.dialer_menu_collect_logs);
		if (collectLogs != null) {
			collectLogs.setVisible(VippieApplication.getLogger() != null);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.string.menu_callback) {
			new CallbackDialog(this, mDialpad.getPreparedDialpadNumber()).show();
			return true;
		}
		if (item.getItemId() == R.id.dialer_menu_quit) {
			VippieApplication.exitApp();
			return true;
		}
		// The logger is checked again here because collectLogs dereferences it.
		if (item.getItemId() == R.id.dialer_menu_collect_logs && VippieApplication.getLogger() != null) {
			collectLogs(VippieApplication.getLogger());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The stored log, read back through the logger, and a copy of the database (DbExporter) are zipped on the
	 * external storage and handed to an e-mail app, addressed to R.array.log_send_emails.
	 */
	private void collectLogs(AndroidLogger logger) {
		// Flushing first pushes buffered entries into storage so the copied stream includes them.
		logger.getLogStorage().flush();
		logger.requesLogStorageInputStream(new ILogInputStreamHandler() {
			@Override
			public void onLogInputStream(ILogStorage storage, InputStream in) {
				File dir = Environment.getExternalStorageDirectory();
				File log = new File(dir, "vcall.log");
				OutputStream out = null;
				try {
					out = new FileOutputStream(log);
					byte[] buffer = new byte[4096];
					// Copies in 4096-byte chunks and stops when read returns -1 at end of stream,
					// or 0.
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
					out.close();
					in.close();
				} catch (IOException e) {
					FileUtils.closeQuietly(out);
					FileUtils.closeQuietly(in);
					onLogInputStreamException(storage, new LogException("log not copied", e));
					return;
				}
				DbExporter.dump(DialerActivity.class);
				// A set keeps each file once in the archive.
				Set<File> files = new HashSet<File>();
				files.add(log);
				// Besides the log, every file in the external storage directory whose name ends in
				// ".DialerActivity.sqlite" goes into the archive.
				for (File dump : dir.listFiles()) {
					if (dump.getName().endsWith("." + DialerActivity.class.getSimpleName() + ".sqlite")) {
						files.add(dump);
					}
				}
				File zip = new File(dir, "vcall_logs.zip");
				FileUtils.zipfiles(files, zip.getAbsolutePath());
				// The zip is attached by file URI, and the recipients come from a string-array
				// resource.
				final Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip")
						.putExtra(Intent.EXTRA_EMAIL, getResources().getStringArray(R.array.log_send_emails))
						.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zip));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startActivity(Intent.createChooser(send, getString(R.string.log_input_description)));
					}
				});
			}

			@Override
			public void onLogInputStreamException(ILogStorage storage, LogException e) {
				// A failure is logged and shown to the user as a long toast.
				Log.w("DialerActivity logs not collected: " + e);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(DialerActivity.this, R.string.log_error_message, Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}

	private void updateRegistrationState() {
		ISipManager sipManager = VippieApplication.getSipManager();
		int state;
		// Registered is checked before registering, so a manager reporting both shows
		// account_registered; the same resource id serves as both the text and the icon key.
		if (sipManager.isRegistered()) {
			state = R.string.account_registered;
		} else if (sipManager.isRegistering()) {
			state = R.string.account_trying_register;
		} else {
			state = R.string.account_not_registered;
		}
		mStatusBar.setRegisterStateText(state);
		mStatusBar.setStatusIcon(state);
	}

	/** Shows the given balance, else the last one known, else the account name. */
	private void updateAccountState(String balance) {
		// Only a null argument triggers the lookup; an empty string from onBalance skips it and
		// falls through to the user name.
		if (balance == null && mBalanceHandler != null) {
			balance = mBalanceHandler.getCurrentBalance();
		}
		if (balance != null && balance.length() > 0) {
			mStatusBar.setAccountStateText(balance);
		} else {
			mStatusBar.setAccountStateText(VippieApplication.getSettings().getUserName());
		}
	}

	/** 0 hides the message line. */
	private void setSearchMessage(int resId) {
		// Without the message view in the layout, nothing is shown.
		if (mSearchMessage == null) {
			return;
		}
		if (resId == 0) {
			mSearchMessage.setVisibility(View.GONE);
		} else {
			mSearchMessage.setText(resId);
			mSearchMessage.setVisibility(View.VISIBLE);
		}
	}

	private void call() {
		String number = mDialpad.getNumber();
		// Whitespace-only input counts as empty and only shows a toast.
		if (number.trim().length() == 0) {
			Toast.makeText(this, R.string.empty_number_error, Toast.LENGTH_SHORT).show();
			return;
		}
		// The result is either a SIP address or one of the two LastSearchUser markers tested
		// below.
		String sip = mDialpad.getSipForNumber(number);
		if (!LastSearchUser.SIP_NOT_FOUND.equals(sip) && !LastSearchUser.NON_VIPPIE_USER.equals(sip)) {
			// An app user: call the SIP account found for the number.
			SipUri uri = VippieApplication.getProperDestinationHost(SipUri.parse(sip, number));
			VippieApplication.makeCall(this, uri, 1);
		} else {
			// Numbers without a found user are normalized by prepareNumber and turned into a call
			// URI, which goes through handleNumber.
			String prepared = SipContactsSynchronizationManager.prepareNumber(number);
			SipUri uri = SipUri.parse(prepared);
			uri = VippieApplication.getProperDestinationHost(VippieApplication.changeToVippieCall(uri));
			VippieApplication.handleNumber(this, uri, 1);
		}
		// The pad, the last looked-up user and the search line are reset so the next number starts
		// fresh.
		mDialpad.clearNumber();
		mDialpad.clearLastUser();
		setSearchMessage(0);
	}

	@Override
	public void onKeyPressed(int buttonId) {
		// Only the call and balance buttons are handled here; other ids are ignored.
		if (buttonId == R.id.dialpad_btn_dialer_call) {
			call();
		} else if (buttonId == R.id.dialpad_btn_balance) {
			if (mBalanceHandler != null) {
				mBalanceHandler.check(IBalanceHandler.OnAction.REFRESH);
			}
		}
	}

	@Override
	public void onNumberChanged(String number, int action) {
		// Any edit hides the previous lookup result, since it no longer matches the number.
		setSearchMessage(0);
	}

	@Override
	public void onVoiceMail() {
		Intent intent = new Intent(this, MainVoicemailActivity.class);
		intent.putExtra("type", 0);
		startActivity(intent);
	}

	/** A rate answer means the number is called as a phone number. */
	@Override
	public void onRateResult(ICheckRateHandler.RateInfo rateInfo) {
		setSearchMessage(R.string.dialer_msg_number_non_vippie);
	}

	@Override
	public void isVippieNumber(boolean vippieNumber) {
		// The lookup answer picks one of two messages: app user or phone number.
		setSearchMessage(vippieNumber ? R.string.dialer_msg_number_is_vippie : R.string.dialer_msg_number_non_vippie);
	}

	/** The tab's dial pad is always shown. */
	@Override
	public void onHideDialpad() {
	}

	@Override
	public void onOpen(ISipManager sipManager) {
		// Each SIP lifecycle event re-reads the manager's state instead of using the event
		// arguments.
		postRegistrationState();
	}

	@Override
	public void onReady(ISipManager sipManager) {
		postRegistrationState();
	}

	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
		postRegistrationState();
	}

	@Override
	public void onRegistrationResult(ISipManager sipManager, int registrationStatus, int lastStatus, String[] uri) {
		// The status code is logged only; the text shown still comes from isRegistered and
		// isRegistering.
		Log.v("DialerActivity registration result: " + registrationStatus);
		postRegistrationState();
	}

	@Override
	public void onClose(ISipManager sipManager) {
		postRegistrationState();
	}

	private void postRegistrationState() {
		// These SIP callbacks change views only through the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateRegistrationState();
			}
		});
	}

	@Override
	public void onBalance(final String balance) {
		// The balance is final so the posted runnable can read it; an empty value falls back to
		// the user name.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateAccountState(balance);
			}
		});
	}

	@Override
	public void onError() {
		// A failed check leaves the account text as it was.
		Log.w("DialerActivity balance check failed");
	}
}
