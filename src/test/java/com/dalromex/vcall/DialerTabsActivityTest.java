package com.dalromex.vcall;

import static com.dalromex.vcall.registration.Screens.dialog;
import static com.dalromex.vcall.registration.Screens.tap;
import static com.dalromex.vcall.registration.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalromex.vcall.dialer.DialerActivity;
import com.dalromex.vcall.dialer.HelpActivity;
import com.dalromex.vcall.features.profile.MyProfileActivity;
import com.dalromex.vcall.features.recharge.RechargeActivity;
import com.dalromex.vcall.features.tellfriend.TellFriendActivity;
import com.dalromex.vcall.features.voicemail.MainVoicemailActivity;
import com.dalromex.vcall.settings.SettingsActivity;
import com.dalromex.vcall.settings.SettingsEditor;
import com.dalromex.vcall.settings.SettingsManagerImpl;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webservice.StandInWebService;

/** A registered user starts the app and lands on the main tabs, on the dial pad. */
@RunWith(RobolectricTestRunner.class)
public class DialerTabsActivityTest {

	/** The state registration leaves (BaseRegistrationActivity.storeAccount). */
	@Before
	public void registeredUser() {
		MoreMenu.registeredUser("15550100");
	}

	@Test
	public void aRegisteredUserLandsOnTheTabsWithTheDialpadOpen() {
		Activity screen = Launcher.launch();
		// Prints the screen's class and visible texts to the test output; it asserts nothing.
		System.out.println(Launcher.describe(screen));

		assertEquals(DialerTabsActivity.class, screen.getClass());
		TabHost tabs = ((TabActivity) screen).getTabHost();
		assertEquals(5, tabs.getTabWidget().getTabCount());
		// Tabs count from zero, so index 2 is the third of the five tabs; the helpers below take
		// the fifth, index 4, as the "more" tab.
		assertEquals(2, tabs.getCurrentTab());
		Activity dialpad = dialpadTab(screen);
		assertEquals(DialerActivity.class, dialpad.getClass());
		assertTrue(dialpad.findViewById(R.id.dialer_dialpad).isShown());
		// The account line shows the display name stored by registeredUser, here the number
		// itself.
		assertEquals("15550100", text(dialpad, R.id.status_account));
	}

	@Test
	public void keysTypeTheNumberCallingNothingIsRefusedAndALongPressOnOneOpensTheVoicemail() {
		Activity dialpad = dialpadTab(Launcher.launch());

		tap(dialpad, R.id.dialpad_btn_1);
		tap(dialpad, R.id.dialpad_btn_0);
		tap(dialpad, R.id.dialpad_btn_hash);
		// Each key appends one character: 1, 0 and # give "10#", and the three backspaces then
		// remove one character each, leaving an empty field.
		assertEquals("10#", text(dialpad, R.id.dialpad_number));
		tap(dialpad, R.id.dialpad_btn_bckspace);
		tap(dialpad, R.id.dialpad_btn_bckspace);
		tap(dialpad, R.id.dialpad_btn_bckspace);
		assertEquals("", text(dialpad, R.id.dialpad_number));

		tap(dialpad, R.id.dialpad_btn_dialer_call);
		// With nothing typed, the call button only shows this toast and starts no call.
		assertEquals(dialpad.getString(R.string.empty_number_error), ShadowToast.getTextOfLatestToast());

		// a long press on 1 opens the voicemail
		dialpad.findViewById(R.id.dialpad_btn_1).performLongClick();
		assertEquals(MainVoicemailActivity.class.getName(), shadowOf(dialpad).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theMorePopupOpensEachOfItsScreensAndSetsThePresenceNote() {
		Activity tabs = MoreMenu.launchRegistered();
		int[] entries = { R.id.more_settings_click_receiver, R.id.more_tell_friends_click_receiver,
				R.id.more_my_profile_click_receiver, R.id.more_voicemail_click_receiver, R.id.more_top_up_click_receiver,
				R.id.more_help_click_receiver };
		Class<?>[] screens = { SettingsActivity.class, TellFriendActivity.class, MyProfileActivity.class,
				MainVoicemailActivity.class, RechargeActivity.class, HelpActivity.class };
		// entries and screens pair up index by index, so a new row must be added to both arrays at
		// the same position.
		for (int i = 0; i < entries.length; i++) {
			// The popup is opened again on each pass, because a row's click may leave it closed.
			View more = morePopup(tabs);
			more.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		}

		View more = morePopup(tabs);
		ImageView state = (ImageView) more.findViewById(R.id.contacts_info_status_icon);
		// After registration the presence icon is expected to be built from the green status
		// drawable.
		assertEquals(R.drawable.ic_status_green, shadowOf(state.getDrawable()).getCreatedFromResId());
		more.findViewById(R.id.contact_info_status).performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) dialog.findViewById(R.id.enter_status_et)).setText("At the station");
		dialog.findViewById(R.id.set_status).performClick();
		// Tapping set_status stores the typed note as the SIP presence status in the settings and
		// also shows it on the popup's status row.
		assertEquals("At the station", VippieApplication.getSettings().getSipPresenceStatus());
		assertEquals("At the station", ((TextView) more.findViewById(R.id.contact_info_status)).getText().toString());
	}

	@Test
	public void aNewerVersionIsOfferedAndAnUnsupportedOneMustUpdateOrExit() {
		StandInWebService service = Launcher.webService();
		service.currentVersion = "1.2";
		service.releaseNote = "Clearer calls";
		Launcher.launch();
		AlertDialog offer = dialog(tabsString(R.string.hello_message_optional) + "\nClearer calls");
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Declining the optional update must still let the app go on to register with the SIP
		// server.
		waitUntil("SIP registration", () -> {
			Launcher.startServices();
			return VippieApplication.getSipManager().isRegistered();
		});

		service.minimumVersion = "1.1";
		// Clearing the hello-check flag and releasing cached settings lets this second start of
		// DialerTabsActivity run the version check again, now against minimum "1.1".
		VippieApplication.setHelloCheck(false);
		SettingsManagerImpl.release();
		Activity tabs = Launcher.start(new Intent(RuntimeEnvironment.getApplication(), DialerTabsActivity.class));
		AlertDialog required = dialog(tabsString(R.string.hello_message_obligatory) + "\nClearer calls");
		required.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the tasks the button click posted on the main looper, so the finish has happened
		// before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tabs.isFinishing());
		service.reset();
	}

	@Test
	public void aMinimumVersionWithMorePartsThanTheAppsMustBeUpdated() {
		StandInWebService service = Launcher.webService();
		// "1.0.1" has three parts; the comparison must still place the app below it and show the
		// obligatory dialog.
		service.minimumVersion = "1.0.1";
		service.releaseNote = "Clearer calls";
		Activity tabs = Launcher.launch();
		AlertDialog required = dialog(tabsString(R.string.hello_message_obligatory) + "\nClearer calls");
		required.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tabs.isFinishing());
		service.reset();
	}

	@Test
	public void quittingFromTheDialPadMenuUnregistersAndClosesTheScreens() {
		Activity tabs = MoreMenu.launchRegistered();
		// Registration leaves exactly one account in the PJSIP stack.
		assertEquals(1, PJSIPWrapper.getAccounts().length);

		Activity dialpad = dialpadTab(tabs);
		shadowOf(dialpad).clickMenuItem(R.id.dialer_menu_quit);
		waitUntil("the screens to close", tabs::isFinishing);
		assertFalse(VippieApplication.getSipManager().isRegistered());
		// the SIP service lets the stack go a second later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, PJSIPWrapper.getAccounts().length);
	}

	@Test
	public void aWrongStoredPasswordShowsTheFailedRegistration() {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("settings_key_password", "not the password");
		editor.commit();
		Activity dialpad = dialpadTab(Launcher.launch());
		waitUntil("the SIP server's refusal", () -> {
			Launcher.startServices();
			// The server answers the wrong password with status 403, which the SIP manager keeps
			// as its last registration status.
			return VippieApplication.getSipManager().getLastRegistrationStatus() == 403;
		});
		shadowOf(Looper.getMainLooper()).idle();
		// The idle lets the posted status update reach the dial pad before its registration line
		// is read.
		assertEquals(tabsString(R.string.account_not_registered), text(dialpad, R.id.status_register));
	}

	private static String tabsString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Taps the "more" tab and returns the popup it opens. */
	private static View morePopup(Activity tabs) {
		PopupWindow open = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// A popup still showing from an earlier open is dismissed, so getLatestPopupWindow below
		// returns the one this tap opens.
		if (open != null && open.isShowing()) {
			open.dismiss();
		}
		((TabActivity) tabs).getTabWidget().getChildAt(4).performClick();
		// The tab's click posts work that shows the popup, so the looper must run it before the
		// popup can be read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static Activity dialpadTab(Activity tabs) {
		// The tab host runs each tab as a local activity; "TAB_DIALPAD" is the id under which the
		// dial pad activity is kept.
		return ((TabActivity) tabs).getLocalActivityManager().getActivity("TAB_DIALPAD");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
