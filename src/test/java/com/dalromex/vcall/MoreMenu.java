package com.dalromex.vcall;

import static com.dalromex.vcall.registration.Screens.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.dalromex.vcall.settings.SettingsEditor;
import com.dalromex.vcall.settings.SettingsManagerImpl;

import webservice.StandInWebService;

/** Test steps for the screens of the "more" tab: a signed-in user with an account at the provider, and the popup. */
public final class MoreMenu {

	private MoreMenu() {
	}

	/** The state registration leaves, for an account the web-service stand-in knows. */
	public static StandInWebService.Account registeredUser(String number) {
		return signedIn(Launcher.webService().addAccount(number, "secret"), number);
	}

	/** The settings registration leaves for an account of the web-service stand-in, registered with the number. */
	public static StandInWebService.Account signedIn(StandInWebService.Account account, String number) {
		SettingsManagerImpl.release();
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("settings_key_user_name", account.login);
		editor.setSetting("settings_key_password", account.password);
		editor.setSetting("settings_key_display_name", number);
		editor.setSetting("settings_key_registered", true);
		editor.setSetting("settings_key_first_run", false);
		editor.commit();
		return account;
	}

	/** Starts the app and waits for SIP registration; returns the tabs. */
	public static Activity launchRegistered() {
		Activity tabs = Launcher.launch();
		waitUntil("SIP registration", () -> {
			Launcher.startServices();
			return VippieApplication.getSipManager().isRegistered();
		});
		return tabs;
	}

	/** Taps the "more" tab, then the popup's row, and returns the screen the row opens. */
	public static Activity open(Activity tabs, int row) {
		((TabActivity) tabs).getTabHost().getTabWidget().getChildAt(4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View popup = null;
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (root.findViewById(row) != null) {
				popup = root;
			}
		}
		popup.findViewById(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return Launcher.start(shadowOf(tabs).getNextStartedActivity());
	}

	/** Starts the activity the screen started last. */
	public static Activity next(Activity screen) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		return Launcher.start(next);
	}
}
