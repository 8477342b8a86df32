/*
 * Walks through ID sign-up against the test web service. The sign-up form posts an ID, password
 * and e-mail, the service answers with an activation notice, and the app moves on to the login
 * screen. Logging in before activation is refused. Opening the activation link through the login
 * screen's intent filter activates the account, after which login succeeds, opens the tabs and
 * stores the service's login. A second test covers a taken ID and a wrong password, and the
 * service is reset before each test.
 */
package com.dalromex.vcall.registration.id;

import static com.dalromex.vcall.registration.Screens.click;
import static com.dalromex.vcall.registration.Screens.confirm;
import static com.dalromex.vcall.registration.Screens.dialog;
import static com.dalromex.vcall.registration.Screens.started;
import static com.dalromex.vcall.registration.Screens.text;
import static com.dalromex.vcall.registration.Screens.type;
import static com.dalromex.vcall.registration.Screens.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dalromex.vcall.DialerTabsActivity;
import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webservice.StandInWebService;

/** Sign-up with an ID, its activation link and the login with it (job 2), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class IdRegistrationTest {

	/**
	 * The dialog text shown after a sign-up; tests look the dialog up by this message.
	 */
	private static final String ACTIVATION_SENT = "We will send you an e-mail with a link that activates your VCall ID.";

	/**
	 * The service the app talks to, read here for accounts and activation codes.
	 */
	private final StandInWebService mService = Launcher.webService();

	@Before
	public void freshService() {
		mService.reset();
	}

	@Test
	public void anIdIsSignedUpActivatedByTheLinkAndLoggedInWith() {
		Activity signUp = signUp(Launcher.launch(), "john12", "john@mail.example.com");
		confirm(ACTIVATION_SENT);
		Activity login = Launcher.follow(signUp);
		assertEquals(LoginActivity.class, login.getClass());
		assertEquals("john12", text(login, R.id.registration_user_login));
		click(login, R.id.registration_vippie_pass_button);
		// Logging in before the link has been opened is refused with this toast.
		waitForToast("Your account is not active yet. Open the link in the e-mail we sent you.");

		// the link in the e-mail opens the login screen through its intent filter
		Intent link = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://registration.example/activate?code=" + mService.account("john12").activationCode))
				.addCategory(Intent.CATEGORY_BROWSABLE).setPackage(login.getPackageName());
		// Resolving the browsable VIEW intent, limited to the app's package, shows which
		// activity's filter takes the link. That activity is then started explicitly.
		ResolveInfo target = login.getPackageManager().resolveActivity(link, 0);
		Launcher.start(link.setClassName(target.activityInfo.packageName, target.activityInfo.name));
		// Waits for the "OK" toast, so the account is active before the next login attempt.
		waitForToast("OK");

		click(login, R.id.registration_vippie_pass_button);
		confirm("You are logged in.");
		started(login, DialerTabsActivity.class);
		assertTrue(VippieApplication.getSettings().isRegistered());
		// The stored user name must equal the login the service keeps for john12, read back from
		// its account.
		assertEquals(mService.account("john12").login, VippieApplication.getSettings().getUserName());
	}

	@Test
	public void aTakenIdAndAWrongPasswordAreRefused() {
		Activity start = Launcher.launch();
		signUp(start, "john12", "john@mail.example.com");
		// dialog only waits and does not dismiss, so the same start screen serves the second
		// sign-up.
		dialog(ACTIVATION_SENT);
		// The same ID with another e-mail is refused as already taken.
		signUp(start, "john12", "other@mail.example.com");
		waitForToast("This VCall ID is already taken.");

		Activity login = Launcher.start(new Intent(start, LoginActivity.class));
		type(login, R.id.registration_user_login, "john12");
		type(login, R.id.registration_vippie_pass_value, "wrong-password");
		click(login, R.id.registration_vippie_pass_button);
		waitForToast("Wrong ID or password.");
	}

	/** The number screen hides its ID rows (setupVippieIdBtnVisibility): the sign-up opens by its manifest entry. */
	private static Activity signUp(Activity start, String id, String email) {
		// Both password fields get secret1, so the entry and its confirmation match.
		Activity signUp = Launcher.start(new Intent(start, RegistrationActivity.class));
		type(signUp, R.id.registration_user_login, id);
		type(signUp, R.id.registration_vippie_pass_value, "secret1");
		type(signUp, R.id.registration_vippie_pass_value_conf, "secret1");
		type(signUp, R.id.registration_vippie_email_value, email);
		click(signUp, R.id.registration_vippie_button);
		return signUp;
	}
}
