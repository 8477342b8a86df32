/*
 * Launches the app, resolves the login screen's explicit intent through the package manager, then
 * types a padded user name and a password and continues. The login must start DialerActivity with
 * ACTION_NO_SPLASH and finish. It must also store the trimmed name, the password and a cleared
 * first-run flag.
 */
package com.dalromex.vcall.registration;

import static com.dalromex.vcall.registration.Screens.click;
import static com.dalromex.vcall.registration.Screens.started;
import static com.dalromex.vcall.registration.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.LoginScreen;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.dialer.DialerActivity;
import com.dalromex.vcall.settings.AndroidSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user name and password login (job 3), which only its manifest entry reaches. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	@Test
	public void theTypedUserIsStoredAndTheDialerOpens() {
		Activity start = Launcher.launch();
		Intent intent = new Intent(start, LoginScreen.class);
		// Non-null only when the manifest has an entry matching this explicit intent.
		assertNotNull(start.getPackageManager().resolveActivity(intent, 0));
		Activity login = Launcher.start(intent);
		// The spaces around alice check that the stored name is trimmed.
		type(login, R.id.login_username, " alice ");
		type(login, R.id.login_password, "secret1");
		click(login, R.id.login_button_continue);

		assertEquals("ACTION_NO_SPLASH", started(login, DialerActivity.class).getAction());
		assertTrue(login.isFinishing());
		AndroidSettings settings = VippieApplication.getSettings();
		assertEquals("alice", settings.getUserName());
		assertEquals("secret1", settings.getPassword());
		assertFalse(settings.isFirstRun());
	}
}
