/*
 * Tests the settings screen along the path a user takes. openSettings launches the app, taps the
 * fifth tab to raise the "more" popup and follows its settings entry, keeping the
 * ActivityController in mScreen so a test can pause, stop and destroy the screen. choose and click
 * tap preferences the way the preference list does and then drain the main looper so their
 * listeners have run. sipEvents records closing and registration events only after registration
 * has finished, so a test sees just what leaving the screen does to SIP. The setup stores
 * non-default values so the screen can be seen reading them.
 */
package com.dalromex.vcall.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.dialer.SimpleWebView;
import com.dalromex.vcall.registration.Screens;
import com.dalromex.vcall.registration.number.RegistrationActivity;
import com.jalvatra.sip.ISipManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The settings screen, opened from the "more" popup of the tabs by a registered user. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Set by every openSettings call and used by click and by the tests that end the screen; a
	 * second openSettings replaces it.
	 */
	private ActivityController<SettingsActivity> mScreen;

	/** The state registration leaves, with some settings changed from their defaults. */
	@Before
	public void registeredUser() {
		MoreMenu.registeredUser("15550100");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		// 256000 bps is shown as the summary "256 kbit/s" in the first test.
		editor.setSetting("settings_key_video_bps", 256000);
		editor.setSetting("settings_key_keytones", false);
		editor.setSetting("settings_use_vippie_ringtone", true);
		editor.setSetting("settings_key_voice", "+15550199");
		editor.commit();
	}

	@Test
	public void settingsOpenFromTheMorePopupShowingTheStoredValues() {
		SettingsActivity settings = openSettings();

		assertEquals("256 kbit/s", ((ListPreference) settings.findPreference("settings_key_video_bps")).getSummary());
		assertFalse(((CheckBoxPreference) settings.findPreference("settings_key_keytones")).isChecked());
		assertEquals("+15550199", settings.findPreference("settings_key_voice").getSummary());
		// Echo cancellation is not changed in the setup, so its checked box shows the default.
		assertTrue(((CheckBoxPreference) settings.findPreference("settings_key_ec")).isChecked());
		// the app's own ringtone is on, so the ringtone picker is off
		assertFalse(settings.findPreference("settings_key_ringtone").isEnabled());
		assertTrue(settings.findPreference("settings_sms_key_ringtone").isEnabled());
		assertEquals("VCall ringtone", settings.findPreference("settings_use_vippie_ringtone").getTitle());
		assertEquals("1.0", settings.findPreference("settings_key_version").getSummary());
		assertEquals("Ask every time", ((ListPreference) settings.findPreference("settings_key_default_call")).getEntry());
		// the screen leaves out the SIP and XMPP accounts and the call-through entries
		assertNull(settings.findPreference("settings_screen_sip"));
		assertNull(settings.findPreference("settings_screen_xmpp"));
		assertNull(settings.findPreference("settings_key_callthru_number"));
	}

	@Test
	public void changedValuesAreStoredWhenLeavingAndAVideoChangeRestartsSip() {
		SettingsActivity settings = openSettings();
		// Taken before any change, so the list holds only what leaving the screen sets off.
		List<String> sip = sipEvents();

		// "384 kbit/s" is stored as 384000 bps, and "Message/CPIM" as message type 1, as read back
		// below.
		choose(settings, "settings_key_video_bps", "384 kbit/s");
		choose(settings, "settings_key_default_call", "Video call");
		choose(settings, "settings_key_message_type", "Message/CPIM");
		// Vibration starts out on, so this click turns it off, which the stored check below
		// expects.
		click(settings.findPreference("settings_key_vibration"));
		// Turning the app's own ringtone off enables the ringtone picker again, as checked right
		// after.
		click(settings.findPreference("settings_use_vippie_ringtone"));
		assertEquals("384 kbit/s", settings.findPreference("settings_key_video_bps").getSummary());
		assertTrue(settings.findPreference("settings_key_ringtone").isEnabled());
		// a change to push notifications unregisters from the push service at once
		click(settings.findPreference("settings_key_push_notifications"));
		assertEquals("com.google.android.c2dm.intent.UNREGISTER",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		// Leaving the screen stores the changes and acts on SIP; the events are read only after
		// registration has come back.
		mScreen.pause().stop().destroy();
		waitForSip();

		// a restart takes precedence over the re-registration that any change asks for
		assertEquals(Arrays.asList("close", "register"), sip);
		// As in SettingsManagerImplTest, releasing before reading back checks what was stored
		// rather than what one instance holds.
		SettingsManagerImpl.release();
		AndroidSettings stored = VippieApplication.getSettings();
		assertEquals(384000, stored.getVideoBPS());
		assertEquals(VippieApplication.CALL_MODE_VIDEO, stored.getCallMode());
		assertEquals(1, stored.getMessageType());
		assertTrue(stored.getEditor().get("settings_key_push_notifications").getValueBoolean());
		assertFalse(stored.isButtonsVibrationEnabled());
		assertFalse(stored.getEditor().get("settings_use_vippie_ringtone").getValueBoolean());
	}

	@Test
	public void aChangeOutsideTheSipStackReRegistersAndNoChangeDoesNothing() {
		// Opening and leaving without any change must produce no SIP event at all.
		openSettings();
		List<String> sip = sipEvents();
		mScreen.pause().stop().destroy();
		assertEquals(Collections.emptyList(), sip);

		SettingsActivity settings = openSettings();
		// Key tones were stored as off, so this click turns them on; a change outside the SIP
		// stack leads only to a registration.
		click(settings.findPreference("settings_key_keytones"));
		mScreen.pause().stop().destroy();
		waitForSip();
		assertEquals(Arrays.asList("register"), sip);
		assertTrue(VippieApplication.getSettings().isDialpadButtonsToneEnabled());
	}

	@Test
	public void theWebsiteOpensInTheBrowserAndTheLegalTermsInTheApp() {
		SettingsActivity settings = openSettings();

		click(settings.findPreference("settings_key_website"));
		// The website entry starts a VIEW intent for its URL, so the platform opens the browser.
		Intent browser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.voipservice.example/", browser.getDataString());

		click(settings.findPreference("settings_key_legal"));
		// The legal entry starts SimpleWebView inside the app, which is launched here to check the
		// URL its web view loads.
		Activity legal = Launcher.start(Screens.started(settings, SimpleWebView.class));
		WebView page = (WebView) legal.findViewById(R.id.web_view_screen);
		assertEquals("https://www.voipservice.example/eula", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void deactivatingRemovesTheAccountAndTheNextStartIsANewInstall() {
		// The web service stub holds the account with this password; the refusal test stores a
		// different one so the server refuses.
		Launcher.webService().addAccount("15550100", "secret");
		SettingsActivity settings = openSettings();

		click(settings.findPreference("settings_deactivate_acount"));
		// Deactivation asks for confirmation first, and the dialog is picked out by its message.
		Screens.confirm(settings.getString(R.string.settings_deactivate_msg));

		assertTrue(settings.isFinishing());
		assertNull(Launcher.webService().account("15550100"));
		// After deactivation the launcher opens RegistrationActivity, as it does on a new install.
		assertEquals(RegistrationActivity.class, Launcher.launch().getClass());
	}

	@Test
	public void aDeactivationTheServerRefusesKeepsTheAccount() {
		Launcher.webService().addAccount("15550100", "changed elsewhere");
		SettingsActivity settings = openSettings();

		click(settings.findPreference("settings_deactivate_acount"));
		Screens.confirm(settings.getString(R.string.settings_deactivate_msg));

		// A refusal only shows an error toast; the screen stays open, and both the local
		// registration and the server account remain.
		Screens.waitForToast(settings.getString(R.string.error_deactivating));
		assertFalse(settings.isFinishing());
		assertTrue(VippieApplication.getSettings().isRegistered());
		assertEquals("15550100", Launcher.webService().account("15550100").login);
	}

	/** Launches the app, opens the "more" popup and its settings entry. */
	private SettingsActivity openSettings() {
		Activity tabs = Launcher.launch();
		((TabActivity) tabs).getTabHost().getTabWidget().getChildAt(4).performClick();
		PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		more.getContentView().findViewById(R.id.more_settings_click_receiver).performClick();
		// Robolectric records a started activity without creating it, so the started intent is
		// taken and built here.
		Intent started = Screens.started(tabs, SettingsActivity.class);
		// setup runs the activity through create, start and resume, so its preferences can be
		// found and clicked.
		mScreen = Robolectric.buildActivity(SettingsActivity.class, started).setup();
		return mScreen.get();
	}

	/** Picks an entry of a list as its dialog offers it. */
	private void choose(SettingsActivity settings, String key, String label) {
		ListPreference list = (ListPreference) settings.findPreference(key);
		click(list);
		// The dialog lists its items in the order of getEntries, so the label's index selects it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(list.getEntries()).indexOf(label));
		// Runs the change listeners posted to the main looper before the caller reads summaries.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitForSip() {
		Screens.waitUntil("SIP registration", () -> {
			// Services are started again on every check, so registration can resume after the
			// stack was closed.
			Launcher.startServices();
			return VippieApplication.getSipManager().isRegistered();
		});
	}

	/** What the SIP stack does from now on, once SIP registration is done: its closing and each registration it starts. */
	private static List<String> sipEvents() {
		// Waiting first keeps the registration done at launch out of the recorded events.
		waitForSip();
		// The listener appends to this same list, so the caller sees events as they arrive.
		final List<String> events = new ArrayList<String>();
		VippieApplication.getSipManager().registerListener(new ISipManager.SipManagerListener() {
			public void onOpen(ISipManager sipManager) {
			}

			public void onReady(ISipManager sipManager) {
			}

			public void onRegistrationStarted(ISipManager sipManager) {
				events.add("register");
			}

			public void onRegistrationResult(ISipManager sipManager, int status, int code, String[] uri) {
			}

			public void onClose(ISipManager sipManager) {
				events.add("close");
			}
		});
		return events;
	}

	/** A tap on the preference, as its screen's list hands it on. */
	private void click(Preference preference) {
		// Passing the screen runs the same path as a tap in the list, including click and change
		// listeners.
		preference.performClick(mScreen.get().getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
