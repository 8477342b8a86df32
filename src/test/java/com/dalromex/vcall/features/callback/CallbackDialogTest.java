/*
 * Drives the dial pad's Callback dialog end to end against the web service. A test types a number,
 * opens the dialog from the menu, fills its fields, presses its buttons and then waits until the
 * status line reaches a given message. The helpers find views by walking the dialog's custom view
 * tree depth first: edit fields are taken in that order and the last TextView is taken as the
 * status. A balance is set on the account before any call is expected to connect; with the balance
 * untouched the service answers that it is too low.
 */
package com.dalromex.vcall.features.callback;

import static com.dalromex.vcall.registration.Screens.waitUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.R;
import com.dalromex.vcall.features.checkrate.CheckRateTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import webservice.StandInWebService;

/** The dial pad's callback: the service rings the user's phone and the number typed, and joins them. */
@RunWith(RobolectricTestRunner.class)
public class CallbackDialogTest {
	private static final String LOGIN = "15550144";

	private StandInWebService.Account mAccount;

	@Before
	public void registeredUser() {
		// Runs before each test, signing in LOGIN and keeping its account so tests can change the
		// balance directly.
		mAccount = MoreMenu.registeredUser(LOGIN);
	}

	@Test
	public void theServiceRingsTheOtherNumberFirstThenJoinsBothAndClosingEndsTheCall() {
		mAccount.balance = 3;
		AlertDialog dialog = callbackDialog("4860123456");
		// Fills the first edit field; the second holds the number to call, which the refusal test
		// makes invalid.
		fields(dialog).get(0).setText("447700900123");
		((Spinner) find(dialog, Spinner.class)).setSelection(1);

		List<String> shown = new ArrayList<String>();
		// Every status text is recorded in order, because waitForStatus sees only the latest one
		// and this test must compare the order of the two ringing messages.
		statusView(dialog).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForStatus(dialog, "Both phones are connected.");
		// indexOf returns -1 for a message never shown, so the first check requires the other
		// phone's message and the second requires it to come before the user's own.
		assertTrue(shown.indexOf("Status: The other phone is ringing.") >= 0
				&& shown.indexOf("Status: The other phone is ringing.") < shown.indexOf("Status: Your phone is ringing."));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForStatus(dialog, dialog.getContext().getString(R.string.callback_status_hang_up));
	}

	@Test
	public void theServiceRefusesAWrongNumberAndACallWithoutFunds() {
		AlertDialog dialog = callbackDialog("4860123456");
		fields(dialog).get(0).setText("447700900123");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForStatus(dialog, "Your balance is too low for this call.");

		mAccount.balance = 3;
		// Once funds allow the call, a two-digit number to call in the second field gets the
		// invalid-number answer instead.
		fields(dialog).get(1).setText("12");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForStatus(dialog, "The number to call is not valid.");
	}

	@Test
	public void theBackKeyClosingTheDialogEndsTheCall() {
		mAccount.balance = 3;
		AlertDialog dialog = callbackDialog("4860123456");
		fields(dialog).get(0).setText("447700900123");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForStatus(dialog, "Both phones are connected.");
		// onBackPressed closes the dialog as the back key would, and the call must end just as it
		// does with the negative button.
		dialog.onBackPressed();
		waitForStatus(dialog, dialog.getContext().getString(R.string.callback_status_hang_up));
	}

	@Test
	public void aPasswordWithAnAmpersandAndAPlusSignsIn() {
		// A fresh account whose password contains "&" and "+", characters with meaning in form
		// encoding; the call connects only if the password reaches the service intact.
		MoreMenu.signedIn(Launcher.webService().addAccount("15550145", "pass&word+1"), "15550145").balance = 3;
		AlertDialog dialog = callbackDialog("4860123456");
		fields(dialog).get(0).setText("447700900123");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForStatus(dialog, "Both phones are connected.");
	}

	/** Types the number on the dial pad and picks Callback in its menu. */
	private static AlertDialog callbackDialog(String number) {
		// The dial pad runs as the TAB_DIALPAD child activity of the launched TabActivity.
		Activity dialpad = ((TabActivity) Launcher.launch()).getLocalActivityManager().getActivity("TAB_DIALPAD");
		CheckRateTest.dial(dialpad, number);
		shadowOf(dialpad).clickMenuItem(R.string.menu_callback);
		// Idling the main looper runs the menu action so the dialog exists before
		// getLatestAlertDialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void waitForStatus(AlertDialog dialog, String message) {
		// The expected text wraps the message in the callback_status_text format, as the dialog
		// shows it, for example "Status: The other phone is ringing."
		String status = dialog.getContext().getString(R.string.callback_status_text, message);
		waitUntil("status " + message, () -> status.equals(statusOf(dialog)));
	}

	private static String statusOf(AlertDialog dialog) {
		return statusView(dialog).getText().toString();
	}

	/** The last text of the dialog's form: the status line. */
	private static TextView statusView(AlertDialog dialog) {
		List<View> views = new ArrayList<View>();
		collect(dialog.findViewById(android.R.id.custom), TextView.class, views);
		// An EditText is also a TextView, so this relies on the status line coming after every
		// field in traversal order.
		return (TextView) views.get(views.size() - 1);
	}

	private static List<EditText> fields(AlertDialog dialog) {
		List<View> views = new ArrayList<View>();
		collect(dialog.findViewById(android.R.id.custom), EditText.class, views);
		List<EditText> fields = new ArrayList<EditText>();
		for (View v : views) {
			fields.add((EditText) v);
		}
		return fields;
	}

	private static View find(AlertDialog dialog, Class<?> type) {
		List<View> views = new ArrayList<View>();
		collect(dialog.findViewById(android.R.id.custom), type, views);
		// Throws IndexOutOfBoundsException when the dialog has no view of that type.
		return views.get(0);
	}

	/**
	 * Visits a parent before its children and children in index order, so found lists views in
	 * layout order.
	 */
	private static void collect(View view, Class<?> type, List<View> found) {
		if (type.isInstance(view)) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}
}
