/*
 * Checks that a maintenance notice held by the web service endpoints is shown in a dialog when the
 * launcher starts.
 */
package com.dalromex.vcall.dialer;

import static com.dalromex.vcall.registration.Screens.dialog;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.MoreMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webservice.MoreEndpoints;

/** The provider's maintenance notice is shown when the app starts. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceMessageTest {

	@After
	public void noNotice() {
		// The notice is a static field, so it is cleared after each test to keep it from reaching
		// later tests.
		MoreEndpoints.sMaintenanceMessage = null;
	}

	@Test
	public void aPublishedNoticeIsShownAtTheStart() {
		MoreMenu.registeredUser("15550109");
		// Set before the launch, since the test expects the notice to be read at start.
		MoreEndpoints.sMaintenanceMessage = "Maintenance tonight from 02:00 to 03:00 UTC";

		Launcher.launch();

		dialog("Maintenance tonight from 02:00 to 03:00 UTC");
	}
}
