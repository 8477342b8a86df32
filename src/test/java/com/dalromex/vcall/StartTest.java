package com.dalromex.vcall;

import static com.dalromex.vcall.registration.Screens.click;
import static com.dalromex.vcall.registration.Screens.confirm;
import static com.dalromex.vcall.registration.Screens.type;
import static com.dalromex.vcall.registration.Screens.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.dalromex.vcall.registration.number.RegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, as the README gives it (`mvn -q test -Dtest=StartTest`): a new install lands on the number registration,
 * and after registering there, a new start lands on the tabs. It prints both screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void aNewUserLandsOnTheNumberRegistrationAndARegisteredUserOnTheTabs() {
		Activity screen = Launcher.launch();
		System.out.println(Launcher.describe(screen));
		assertEquals(RegistrationActivity.class, screen.getClass());

		type(screen, R.id.registration_phone_number_value, "+44 7700 900123");
		click(screen, R.id.registration_register_button);
		// The confirmation repeats the number without its spaces but with the plus: "+44 7700
		// 900123" becomes +447700900123.
		confirm("We will send an SMS with the activation code to +447700900123 Is this number correct?");
		waitUntil("the code field", () -> screen.findViewById(R.id.verification_code_section).getVisibility() == View.VISIBLE);
		type(screen, R.id.verification_code_value, Launcher.webService().pendingCode("447700900123"));
		click(screen, R.id.registration_send_code_button);
		confirm("Your account is active.");

		Activity tabs = Launcher.launch();
		// Each check of the condition calls Launcher.startServices again, so the tabs are
		// described only once the SIP manager reports a registration.
		waitUntil("SIP registration", () -> {
			Launcher.startServices();
			return VippieApplication.getSipManager().isRegistered();
		});
		System.out.println(Launcher.describe(tabs));
		assertEquals(DialerTabsActivity.class, tabs.getClass());
	}
}
