package com.dalromex.vcall.dialer;

import static com.dalromex.vcall.registration.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.settings.SettingsEditor;
import com.dalromex.vcall.settings.SettingsManagerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Calls from the dial pad and to the app, on the SIP stack stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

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
	public void aDialledNumberIsCalledAnsweredAndHungUp() {
		Activity tabs = registeredTabs();
		Activity dialpad = ((TabActivity) tabs).getLocalActivityManager().getActivity("TAB_DIALPAD");
		for (int key : new int[] { R.id.dialpad_btn_5, R.id.dialpad_btn_5, R.id.dialpad_btn_5, R.id.dialpad_btn_0 }) {
			tap(dialpad, key);
		}
		tap(dialpad, R.id.dialpad_btn_dialer_call);
		// the default call mode asks: audio
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Activity calling = Launcher.follow(tabs);
		System.out.println(Launcher.describe(calling));
		assertEquals(NewCallingActivity.class, calling.getClass());

		waitUntil("the answer", () -> calling.findViewById(R.id.active_call_time) != null
				&& calling.findViewById(R.id.active_call_time).isShown());
		System.out.println(Launcher.describe(calling));
		assertEquals("5550", ((TextView) calling.findViewById(R.id.active_call_uri)).getText().toString());

		calling.findViewById(R.id.active_call_end).performClick();
		waitUntil("the screen to close", calling::isFinishing);
	}

	private static Activity registeredTabs() {
		Activity tabs = Launcher.launch();
		waitUntil("SIP registration", () -> {
			Launcher.startServices();
			return VippieApplication.getSipManager().isRegistered();
		});
		return tabs;
	}

	/** A finger down and up on the view, as the touch screen delivers it. */
	static void tap(Activity activity, int id) {
		View key = activity.findViewById(id);
		long now = SystemClock.uptimeMillis();
		key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		key.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
