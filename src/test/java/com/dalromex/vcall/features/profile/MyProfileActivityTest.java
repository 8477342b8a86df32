/*
 * Drives the profile screens reached from the more menu, using accounts registered through
 * SignedInUser. The profile shows values the service holds and the presence note set from a popup.
 * The details and numbers screens save edits, and the ID, e-mail and password dialogs check input
 * before saving and show the service's refusals. The static helpers do the Robolectric work:
 * openMoreMenu waits for SIP registration, shown searches every window including popups, and
 * openDialog taps a row until its dialog appears. started and back run a screen that was started
 * for a result and hand that result to the caller.
 */
package com.dalromex.vcall.features.profile;

import static com.dalromex.vcall.registration.Screens.click;
import static com.dalromex.vcall.registration.Screens.text;
import static com.dalromex.vcall.registration.Screens.type;
import static com.dalromex.vcall.registration.Screens.waitForToast;
import static com.dalromex.vcall.registration.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.SignedInUser;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import webservice.StandInWebService.Account;

/** A registered user opens "My profile" from the more menu, sees the profile the server keeps and edits it. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {

	@Test
	public void theProfileShowsTheServersValuesAndTheStatusAndTheEditedDetailsAreSaved() {
		Account account = SignedInUser.register("48601000001");
		// These values are set on the server's account before the profile opens; the assertions
		// below expect them on screen.
		account.email = "anna@mail.example.com";
		account.profile.firstName = "Anna";
		Activity tabs = openMoreMenu();
		// The status row lives in the more menu's popup window, so it is found through shown
		// rather than through an activity.
		shown(R.id.contact_info_status).performClick();
		EditText note = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.enter_status_et);
		note.setText("At work");
		ShadowDialog.getLatestDialog().findViewById(R.id.set_status).performClick();
		// Setting the note saves it at once as the SIP presence status, which the profile later
		// shows.
		assertEquals("At work", VippieApplication.getSettings().getSipPresenceStatus());
		Activity profile = openProfile(tabs);
		System.out.println(Launcher.describe(profile));

		// Polls until the profile has loaded from the service; the remaining fields are then
		// checked with plain asserts.
		waitUntil("the profile", () -> text(profile, R.id.profile_email_val).equals("anna@mail.example.com"));
		assertEquals("At work", text(profile, R.id.profile_status));
		assertEquals("48601000001", text(profile, R.id.profile_your_number_val));
		// An account without a user ID shows "Not set".
		assertEquals("Not set", text(profile, R.id.profile_vippie_id_val));

		click(profile, R.id.profile_details_section);
		// The details screen was started for a result: started builds it for editing, and back
		// later returns its result to the profile.
		ActivityController<?> details = started(profile);
		assertEquals("Anna", text(details.get(), R.id.profile_first_name_val));
		type(details.get(), R.id.profile_last_name_val, "Nowak");
		type(details.get(), R.id.profile_city_val, "Krakow");
		click(details.get(), R.id.profile_sex_val);
		shown(R.id.profile_sex_w).performClick();
		assertEquals("Female", text(details.get(), R.id.profile_sex_val));
		click(details.get(), R.id.profile_birthday_val);
		((DatePicker) shown(R.id.details_date)).updateDate(1985, 2, 7);
		shown(R.id.details_accept).performClick();
		back(profile, details);

		// The edits reach the service only after the details screen returns, so the account is
		// polled.
		waitUntil("the details saved", () -> "Nowak".equals(account.profile.lastName));
		assertEquals("Krakow", account.profile.city);
		assertEquals("Anna", account.profile.firstName);
		// The Female choice is stored on the service as "f".
		assertEquals("f", account.profile.sex);
		assertEquals("1985-03-07", account.profile.birthday);
	}

	@Test
	public void anIdIsCheckedAsTypedRefusedWhenTakenAndSetOnce() {
		// Another account takes this ID first, so choosing it below is refused as already in use.
		SignedInUser.register("48601000002").userId = "annakowal";
		Account account = SignedInUser.register("48601000003");
		Activity profile = openProfile(openMoreMenu());

		Dialog dialog = openDialog(profile, R.id.profile_vippie_id, R.id.set_vippie_id_et);
		View ok = dialog.findViewById(R.id.set_vippie_id_ok_btn);
		// typeKeys appends one character at a time so the dialog checks each step. "1anna2" fails
		// that check: OK is disabled and a hint is shown.
		typeKeys(dialog, R.id.set_vippie_id_et, "1anna2");
		assertFalse(ok.isEnabled());
		assertFalse(shows(dialog, R.id.set_vippie_id_hint).isEmpty());
		typeKeys(dialog, R.id.set_vippie_id_et, "annakowal");
		assertTrue(ok.isEnabled());
		// This ID passes the local check but the service refuses it as taken. The dialog stays
		// open and shows the service's hint.
		ok.performClick();
		waitUntil("the taken ID refused", () -> shows(dialog, R.id.set_vippie_id_hint).equals(
				"This ID is already in use, please choose another."));

		typeKeys(dialog, R.id.set_vippie_id_et, "annanowak");
		ok.performClick();
		// The dialog closes only once the service has accepted the ID.
		waitUntil("the ID set", () -> !dialog.isShowing());
		assertEquals("annanowak", text(profile, R.id.profile_vippie_id_val));
		assertEquals("annanowak", account.userId);
		// the ID is chosen once
		click(profile, R.id.profile_vippie_id);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aBadOrTakenEmailIsRefusedAndAGoodOneSaved() {
		SignedInUser.register("48601000004").email = "taken@mail.example.com";
		Account account = SignedInUser.register("48601000005");
		Activity profile = openProfile(openMoreMenu());

		// The e-mail dialog uses the same field, button and hint ids as the ID dialog.
		Dialog dialog = openDialog(profile, R.id.profile_email, R.id.set_vippie_id_et);
		View ok = dialog.findViewById(R.id.set_vippie_id_ok_btn);
		typeKeys(dialog, R.id.set_vippie_id_et, "anna@mail");
		assertFalse(ok.isEnabled());
		assertEquals("Plese enter valid email address", shows(dialog, R.id.set_vippie_id_hint));
		typeKeys(dialog, R.id.set_vippie_id_et, "taken@mail.example.com");
		// The address passes the local check, but the service refuses it because another account
		// holds it.
		ok.performClick();
		waitUntil("the taken e-mail refused", () -> shows(dialog, R.id.set_vippie_id_hint).equals(
				"This e-mail address is used by another account."));

		typeKeys(dialog, R.id.set_vippie_id_et, "nowak@mail.example.com");
		ok.performClick();
		waitUntil("the e-mail saved", () -> !dialog.isShowing());
		assertEquals("nowak@mail.example.com", text(profile, R.id.profile_email_val));
		assertEquals("nowak@mail.example.com", account.email);
		// The saved address is also kept in the local settings under my_profile_email.
		assertEquals("nowak@mail.example.com", VippieApplication.getSettings().getEditor().get("my_profile_email").getValue());
	}

	@Test
	public void aShortPasswordIsRefusedThenThePasswordIsSetAndChangedWithTheRightOldOne() {
		Account account = SignedInUser.register("48601000006");
		Activity profile = openProfile(openMoreMenu());

		Dialog dialog = openDialog(profile, R.id.profile_passwrod, R.id.enter_password);
		// With no password yet the dialog is titled "Set password"; once one is set it reads
		// "Change password".
		assertEquals("Set password", shows(dialog, R.id.dialog_title_custom));
		enter(dialog, R.id.enter_password, "abc");
		// Three characters are rejected locally with a hint, and the dialog stays open.
		dialog.findViewById(R.id.password_ok_ib).performClick();
		assertEquals("The password needs at least 6 characters.", shows(dialog, R.id.password_dialog_hint));
		enter(dialog, R.id.enter_password, "secret1");
		enter(dialog, R.id.confirm_password, "secret1");
		dialog.findViewById(R.id.password_ok_ib).performClick();
		waitForToast("Your password is set.");
		// The profile shows a set password as asterisks.
		assertEquals("******", text(profile, R.id.profile_password_val));

		Dialog change = openDialog(profile, R.id.profile_passwrod, R.id.enter_password);
		assertEquals("Change password", shows(change, R.id.dialog_title_custom));
		enter(change, R.id.enter_old_password, "wrong12");
		enter(change, R.id.enter_password, "secret2");
		enter(change, R.id.confirm_password, "secret2");
		change.findViewById(R.id.password_ok_ib).performClick();
		// The service refuses a wrong old password; the later attempt with the right one is what
		// changes it.
		waitForToast("The old password is wrong.");

		Dialog again = openDialog(profile, R.id.profile_passwrod, R.id.enter_password);
		enter(again, R.id.enter_old_password, "secret1");
		enter(again, R.id.enter_password, "secret2");
		enter(again, R.id.confirm_password, "secret2");
		again.findViewById(R.id.password_ok_ib).performClick();
		waitForToast("Your password is changed.");
		assertEquals("secret2", account.profile.password);
	}

	@Test
	public void theNumberShownToOthersIsChosenAndSharingSaved() {
		Account account = SignedInUser.register("48601000007");
		account.userId = "annashown";
		Activity profile = openProfile(openMoreMenu());
		waitUntil("the profile", () -> text(profile, R.id.profile_vippie_id_val).equals("annashown"));

		click(profile, R.id.dids_details_section);
		ActivityController<?> numbers = started(profile);
		// The holder's first child is the radio group: the registered number, checked at first,
		// and a second entry that the assertions below show is the user ID.
		RadioGroup group = (RadioGroup) ((ViewGroup) numbers.get().findViewById(R.id.radiogroup_holder)).getChildAt(0);
		assertEquals(2, group.getChildCount());
		assertEquals("48601000007", ((TextView) group.getChildAt(0)).getText().toString());
		assertTrue(((RadioButton) group.getChildAt(0)).isChecked());
		((RadioButton) group.getChildAt(1)).performClick();
		// Toggling the share checkbox must end with sharePhone set on the service profile once the
		// screen returns.
		numbers.get().findViewById(R.id.profile_share_your_number_checkbox).performClick();
		back(profile, numbers);

		// Picking the second entry makes the user ID both the display name and the number shown on
		// the profile.
		assertEquals("annashown", VippieApplication.getSettings().getDisplayName());
		assertEquals("annashown", text(profile, R.id.profile_your_number_val));
		waitUntil("sharing saved", () -> account.profile.sharePhone);
	}

	/** Starts the app and opens the more menu once SIP registration (which reads the settings anew) is done. */
	static Activity openMoreMenu() {
		Activity tabs = Launcher.launch();
		// Services are started again on each poll until the SIP manager reports registration.
		waitUntil("SIP registration", () -> {
			Launcher.startServices();
			return VippieApplication.getSipManager().isRegistered();
		});
		((TabActivity) tabs).getTabHost().getTabWidget().getChildAt(4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return tabs;
	}

	/** Taps "My profile" in the open more menu. */
	static Activity openProfile(Activity tabs) {
		shown(R.id.more_my_profile_click_receiver).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Launcher.follow returns the screen that the tap started from the tabs activity.
		Activity profile = Launcher.follow(tabs);
		assertEquals(MyProfileActivity.class, profile.getClass());
		return profile;
	}

	/** The view with this id in a window on the screen, such as a popup's. */
	static View shown(int id) {
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		// Every window root is searched, so popups and dialogs count as well as activities; only a
		// visible match is returned.
		for (String name : windows.getViewRootNames()) {
			View view = windows.getRootView(name).findViewById(id);
			if (view != null && view.isShown()) {
				return view;
			}
		}
		throw new AssertionError("no window shows view " + id);
	}

	/**
	 * Taps the row until its dialog opens: a row does nothing until the server's answer it needs is in, and the
	 * progress dialog covers the screen until a moment after it.
	 */
	static Dialog openDialog(Activity profile, int row, int viewInDialog) {
		waitUntil("the dialog of row " + row, () -> {
			// Each poll advances the main looper by 100 ms, so posted work and the progress
			// dialog's delay can pass.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Dialog latest = ShadowDialog.getLatestDialog();
			if (latest != null && latest.isShowing() && latest.findViewById(viewInDialog) != null) {
				return true;
			}
			// Taps only while no dialog is showing, so a progress dialog is waited out rather than
			// tapped through.
			if (latest == null || !latest.isShowing()) {
				profile.findViewById(row).performClick();
			}
			return false;
		});
		return ShadowDialog.getLatestDialog();
	}

	/** Clears the field and types the text key by key. */
	static void typeKeys(Dialog dialog, int id, String keys) {
		EditText field = (EditText) dialog.findViewById(id);
		// Clearing first lets a retry in the same dialog start from empty text.
		field.setText("");
		for (char key : keys.toCharArray()) {
			field.append(String.valueOf(key));
		}
	}

	/**
	 * Sets the whole text in one step, unlike typeKeys.
	 */
	static void enter(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	static String shows(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The screen the given one started for a result, created and shown as the platform does. */
	static ActivityController<?> started(Activity screen) {
		// peek leaves the request queued so back can take it off later with getNext.
		Intent next = shadowOf(screen).peekNextStartedActivityForResult().intent;
		try {
			// setup takes the screen through creation until it is shown, as the platform would.
			return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup();
		} catch (ClassNotFoundException e) {
			// A class named by the intent that cannot be loaded stops the test.
			throw new IllegalStateException(e);
		}
	}

	/** Back on a screen started for a result: it finishes and closes, and its caller gets the result. */
	static void back(Activity caller, ActivityController<?> screen) {
		Activity finished = screen.get();
		// The screen is finished, then paused, stopped and destroyed, the order the platform uses
		// when it closes a screen.
		finished.finish();
		screen.pause().stop().destroy();
		// Takes the pending request off the caller so receiveResult can match it, then passes on
		// the closed screen's result code and intent.
		Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		// Idling lets the caller act on the result before the test checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

