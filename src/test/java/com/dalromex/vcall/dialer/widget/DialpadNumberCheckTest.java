/*
 * Checks the dial pad's number check: typed digits wait until the scheduled check time, then the
 * server is asked about the number, and a label shows the free rate when the number belongs to an
 * account.
 */
package com.dalromex.vcall.dialer.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.R;
import com.dalromex.vcall.registration.Screens;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dial pad asks the server whether the number typed is a user's, and tells a user's number to be free. */
@RunWith(RobolectricTestRunner.class)
public class DialpadNumberCheckTest {

	/**
	 * Indexed by digit value, so DIGITS['7' - '0'] is the id of key 7.
	 */
	private static final int[] DIGITS = { R.id.dialpad_btn_0, R.id.dialpad_btn_1, R.id.dialpad_btn_2, R.id.dialpad_btn_3,
			R.id.dialpad_btn_4, R.id.dialpad_btn_5, R.id.dialpad_btn_6, R.id.dialpad_btn_7, R.id.dialpad_btn_8,
			R.id.dialpad_btn_9 };

	@Test
	public void aUsersNumberTypedOnTheDialpadIsFree() {
		MoreMenu.registeredUser("48500100100");
		// Adds a second account, whose number is then typed on the dial pad.
		Launcher.webService().addAccount("48600100300", "secret");
		Activity dialpad = ((TabActivity) MoreMenu.launchRegistered()).getLocalActivityManager().getActivity("TAB_DIALPAD");

		// The typed number is the account's number with a leading "00", and the check must still
		// match it.
		for (char digit : "0048600100300".toCharArray()) {
			tap(dialpad.findViewById(DIGITS[digit - '0']));
		}
		// Advances the main looper clock by the check delay so the scheduled check runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Dialpad.CHECK_RATE_SCHEDULE_TIME));
		String free = dialpad.getString(R.string.phone_type_free);
		Screens.waitUntil("the free label", () -> free.equals(Screens.text(dialpad, R.id.dialpad_checkrate)));
		assertEquals(View.VISIBLE, dialpad.findViewById(R.id.dialpad_checkrate).getVisibility());
	}

	/**
	 * Presses a key with a down and an up event at (1, 1), 50 ms apart, then runs posted
	 * main-looper work.
	 */
	private static void tap(View key) {
		long now = SystemClock.uptimeMillis();
		key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		key.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
