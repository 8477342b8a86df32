package com.dalromex.vcall.features.profile;

import static com.dalromex.vcall.registration.Screens.click;
import static com.dalromex.vcall.registration.Screens.text;
import static com.dalromex.vcall.registration.Screens.type;
import static com.dalromex.vcall.registration.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.R;
import com.dalromex.vcall.features.SignedInUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webservice.StandInWebService.Account;

/** A registered user opens "My profile" from the more menu, sees the profile the server keeps and edits it. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {

	@Test
	public void theProfileShowsTheServersValuesAndTheEditedDetailsAreSaved() {
		Account account = SignedInUser.register("48601000001");
		account.email = "anna@mail.example.com";
		account.profile.firstName = "Anna";
		Activity profile = openProfile();
		System.out.println(Launcher.describe(profile));

		waitUntil("the profile", () -> text(profile, R.id.profile_email_val).equals("anna@mail.example.com"));
		assertEquals("48601000001", text(profile, R.id.profile_your_number_val));
		assertEquals("Not set", text(profile, R.id.profile_vippie_id_val));
		waitUntil("the password state", () -> text(profile, R.id.profile_password_val).equals("Not set"));

		click(profile, R.id.profile_details_section);
		Activity details = started(profile);
		assertEquals("Anna", text(details, R.id.profile_first_name_val));
		type(details, R.id.profile_last_name_val, "Nowak");
		type(details, R.id.profile_city_val, "Krakow");
		back(details);
		returnResult(profile, details);

		waitUntil("the details saved", () -> "Nowak".equals(account.profile.lastName));
		assertEquals("Krakow", account.profile.city);
		assertEquals("Anna", account.profile.firstName);
	}

	/** Starts the app, opens the more menu and taps "My profile". */
	static Activity openProfile() {
		Activity tabs = Launcher.launch();
		((TabActivity) tabs).getTabHost().getTabWidget().getChildAt(4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shown(R.id.more_my_profile_click_receiver).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Activity profile = Launcher.follow(tabs);
		assertEquals(MyProfileActivity.class, profile.getClass());
		return profile;
	}

	/** The view with this id in a window on the screen, such as a popup's. */
	static View shown(int id) {
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			View view = windows.getRootView(name).findViewById(id);
			if (view != null && view.isShown()) {
				return view;
			}
		}
		throw new AssertionError("no window shows view " + id);
	}

	static Activity started(Activity screen) {
		Intent next = shadowOf(screen).peekNextStartedActivityForResult().intent;
		assertNotNull(next);
		return Launcher.start(next);
	}

	/** Back on a screen that another one started: it finishes (the platform's finishAfterTransition). */
	static void back(Activity screen) {
		screen.finish();
	}

	/** Hands the finished screen's result to the screen that started it, as the platform does. */
	static void returnResult(Activity caller, Activity finished) {
		Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
