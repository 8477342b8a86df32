/*
 * Exercises the help screen reached from the more tab and its feedback form. A typed message is
 * sent only after the e-mail dialog accepts an address, which is then stored on the server account
 * and in the profile settings. The first test shows the dialog pre-filled from a device account
 * and the whole send path. The second shows a malformed address refused, with nothing sent,
 * nothing saved and the form left open.
 */
package com.dalromex.vcall.dialer;

import static com.dalromex.vcall.registration.Screens.click;
import static com.dalromex.vcall.registration.Screens.dialog;
import static com.dalromex.vcall.registration.Screens.type;
import static com.dalromex.vcall.registration.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.registration.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.StandInWebService;

/** Help from the "more" tab, and the feedback sent from it. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

	@Test
	public void withNoStoredEmailTheFeedbackAsksForOneSavesItAndIsSent() {
		StandInWebService.Account me = MoreMenu.registeredUser("15550105");
		// A device account whose name is an e-mail address pre-fills the dialog below.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("me@mail.example", "com.google"));
		Activity help = MoreMenu.open(MoreMenu.launchRegistered(), R.id.more_help_click_receiver);
		// The FAQ row must start SimpleWebView before the feedback row is tried.
		click(help, R.id.help_faq_row);
		Screens.started(help, SimpleWebView.class);

		click(help, R.id.help_feedback_row);
		Activity feedback = MoreMenu.next(help);
		type(feedback, R.id.feedback_text, "Calls sound fine.");
		click(feedback, R.id.feedback_send);
		// Finds the dialog by its message; its view is the EditText that holds the address.
		AlertDialog ask = dialog(feedback.getString(R.string.feedback_email_alert_text));
		EditText email = (EditText) shadowOf(ask).getView();
		assertEquals("me@mail.example", email.getText().toString());
		// Confirming posts work, so the main looper is idled before the toast is awaited.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		waitForToast(feedback.getString(R.string.feedback_sent_ok));
		// The address must reach both the server account and the my_profile_email setting, the
		// feedback text must be the first one received, and the screen must close.
		assertEquals("me@mail.example", me.email);
		assertEquals("me@mail.example", VippieApplication.getSettings().getEditor().get("my_profile_email").getValue());
		assertEquals("Calls sound fine.", me.feedback.get(0));
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void aRefusedEmailKeepsTheFeedbackOnTheScreen() {
		StandInWebService.Account me = MoreMenu.registeredUser("15550106");
		Activity help = MoreMenu.open(MoreMenu.launchRegistered(), R.id.more_help_click_receiver);
		click(help, R.id.help_feedback_row);
		Activity feedback = MoreMenu.next(help);
		type(feedback, R.id.feedback_text, "Calls sound fine.");
		click(feedback, R.id.feedback_send);
		AlertDialog ask = dialog(feedback.getString(R.string.feedback_email_alert_text));
		((EditText) shadowOf(ask).getView()).setText("not an address");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		waitForToast(feedback.getString(R.string.feedback_email_sent_error));
		assertTrue(me.feedback.isEmpty());
		// The stored profile e-mail stays empty and the form stays open.
		assertEquals("", VippieApplication.getSettings().getEditor().get("my_profile_email").getValue());
		assertFalse(feedback.isFinishing());
	}
}
