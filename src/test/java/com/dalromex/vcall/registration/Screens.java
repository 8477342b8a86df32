package com.dalromex.vcall.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Test steps on the registration screens: typing, clicking, and waiting for the app's worker threads. */
public final class Screens {

	private Screens() {
	}

	/** Runs the main looper until the condition holds (the app answers on worker threads). */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A finger down and up on the view, as the touch screen delivers it (the dial pad's keys answer touches). */
	public static void tap(Activity screen, int id) {
		View key = screen.findViewById(id);
		long now = SystemClock.uptimeMillis();
		key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		key.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the dialog showing this message and returns it. */
	public static AlertDialog dialog(final String message) {
		waitUntil("dialog \"" + message + "\"", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses OK on the dialog showing this message. */
	public static void confirm(String message) {
		dialog(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitForToast(final String text) {
		waitUntil("toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The activity the screen started last, checked by its class. */
	public static Intent started(Activity screen, Class<? extends Activity> expected) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
		return next;
	}
}
