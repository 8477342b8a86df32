package com.dalromex.vcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalromex.vcall.dialer.DialerActivity;
import com.dalromex.vcall.settings.SettingsEditor;
import com.dalromex.vcall.settings.SettingsManagerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A registered user starts the app and lands on the main tabs, on the dial pad. */
@RunWith(RobolectricTestRunner.class)
public class DialerTabsActivityTest {

	/** The state registration leaves (BaseRegistrationActivity.storeAccount). */
	@Before
	public void registeredUser() {
		SettingsManagerImpl.release();
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("settings_key_user_name", "15550100");
		editor.setSetting("settings_key_password", "secret");
		editor.setSetting("settings_key_display_name", "15550100");
		editor.setSetting("settings_key_registered", true);
		editor.setSetting("settings_key_first_run", false);
		editor.commit();
	}

	@Test
	public void aRegisteredUserLandsOnTheTabsWithTheDialpadOpen() {
		Activity screen = Launcher.launch();
		System.out.println(Launcher.describe(screen));

		assertEquals(DialerTabsActivity.class, screen.getClass());
		TabHost tabs = ((TabActivity) screen).getTabHost();
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertEquals(2, tabs.getCurrentTab());
		Activity dialpad = dialpadTab(screen);
		assertEquals(DialerActivity.class, dialpad.getClass());
		assertTrue(dialpad.findViewById(R.id.dialer_dialpad).isShown());
		assertEquals("15550100", text(dialpad, R.id.status_account));
	}

	@Test
	public void keysTypeTheNumberAndCallingNothingIsRefused() {
		Activity dialpad = dialpadTab(Launcher.launch());

		tap(dialpad, R.id.dialpad_btn_1);
		tap(dialpad, R.id.dialpad_btn_0);
		tap(dialpad, R.id.dialpad_btn_hash);
		assertEquals("10#", text(dialpad, R.id.dialpad_number));
		tap(dialpad, R.id.dialpad_btn_bckspace);
		tap(dialpad, R.id.dialpad_btn_bckspace);
		tap(dialpad, R.id.dialpad_btn_bckspace);
		assertEquals("", text(dialpad, R.id.dialpad_number));

		tap(dialpad, R.id.dialpad_btn_dialer_call);
		assertEquals(dialpad.getString(R.string.empty_number_error), ShadowToast.getTextOfLatestToast());
	}

	private static Activity dialpadTab(Activity tabs) {
		return ((TabActivity) tabs).getLocalActivityManager().getActivity("TAB_DIALPAD");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A finger down and up on the view, as the touch screen delivers it. */
	private static void tap(Activity activity, int id) {
		View key = activity.findViewById(id);
		long now = SystemClock.uptimeMillis();
		key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		key.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
