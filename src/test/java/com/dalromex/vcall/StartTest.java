package com.dalromex.vcall;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: `mvn -q test -Dtest=StartTest` prints the screen the app lands on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void aNewUserLandsOnTheNumberRegistration() {
		Activity screen = Launcher.launch();
		System.out.println(Launcher.describe(screen));
		assertEquals(com.dalromex.vcall.registration.number.RegistrationActivity.class, screen.getClass());
	}
}
