package com.dalromex.vcall.features.checkrate;

import static com.dalromex.vcall.registration.Screens.tap;
import static com.dalromex.vcall.registration.Screens.text;
import static com.dalromex.vcall.registration.Screens.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.os.Looper;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dial pad shows the rate of the number typed, from the provider's rate service. */
@RunWith(RobolectricTestRunner.class)
public class CheckRateTest {

	private static final int[] KEYS = { R.id.dialpad_btn_0, R.id.dialpad_btn_1, R.id.dialpad_btn_2, R.id.dialpad_btn_3, R.id.dialpad_btn_4,
			R.id.dialpad_btn_5, R.id.dialpad_btn_6, R.id.dialpad_btn_7, R.id.dialpad_btn_8, R.id.dialpad_btn_9 };

	@Before
	public void registeredUser() {
		MoreMenu.registeredUser("15550143");
	}

	@Test
	public void typingANumberShowsItsRate() {
		Activity dialpad = ((TabActivity) Launcher.launch()).getLocalActivityManager().getActivity("TAB_DIALPAD");

		dial(dialpad, "004860123456");
		waitUntil("the rate", () -> "$0.09 per minute".equals(text(dialpad, R.id.dialpad_checkrate)));
	}

	/** Taps the keys and lets the dial pad's pause after the last key pass, after which it checks the rate. */
	public static void dial(Activity dialpad, String digits) {
		for (char digit : digits.toCharArray()) {
			tap(dialpad, KEYS[digit - '0']);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
	}
}
