/*
 * Drives registration by phone number from the app's first screen against the test web service. A
 * number is typed and confirmed in a dialog, and the service issues a code. The code reaches the
 * screen by one of three routes: an SMS broadcast built here as a raw PDU, a phone callback, or a
 * content provider acting as the SMS inbox when a number-change screen resumes. Sending the code
 * activates the account, opens the tabs and stores the service's login. Further tests cover the
 * never-got-code report by e-mail and the refusal of short, invalid or wrong input, with the
 * service reset before each test.
 */
package com.dalromex.vcall.registration.number;

import static com.dalromex.vcall.registration.Screens.click;
import static com.dalromex.vcall.registration.Screens.confirm;
import static com.dalromex.vcall.registration.Screens.dialog;
import static com.dalromex.vcall.registration.Screens.started;
import static com.dalromex.vcall.registration.Screens.text;
import static com.dalromex.vcall.registration.Screens.type;
import static com.dalromex.vcall.registration.Screens.waitForToast;
import static com.dalromex.vcall.registration.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dalromex.vcall.DialerTabsActivity;
import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import webservice.StandInWebService;

/** Registration by phone number (job 1), from the app's start, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NumberRegistrationTest {

	/**
	 * The digits of "+48 600 100 200" with the plus and spaces removed, the form under which the
	 * service keeps pending codes and accounts.
	 */
	private static final String NUMBER = "48600100200";

	private final StandInWebService mService = Launcher.webService();

	@Before
	public void freshService() {
		mService.reset();
	}

	@Test
	public void theSmsCodeActivatesTheNumberWhichCanThenBeChanged() {
		Activity screen = Launcher.launch();
		requestCode(screen, "+48 600 100 200");
		// the app asks for the SMS's delivery state 2 s after sending it
		waitUntil("the delivery check", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return mService.deliveryChecks(NUMBER) > 0;
		});
		// The code arrives in an SMS broadcast, and the screen fills its code field from it, as
		// checked next.
		receiveSms("Your code is " + mService.pendingCode(NUMBER));
		assertEquals(mService.pendingCode(NUMBER), text(screen, R.id.verification_code_value));
		click(screen, R.id.registration_send_code_button);
		confirm("Your account is active.");
		started(screen, DialerTabsActivity.class);
		assertTrue(VippieApplication.getSettings().isRegistered());
		String login = mService.account(NUMBER).login;
		assertEquals(login, VippieApplication.getSettings().getUserName());

		// change the number: the code comes from the inbox when the screen comes back
		ActivityController<RegistrationActivity> change = Robolectric.buildActivity(RegistrationActivity.class,
				RegistrationActivity.addNumberUpdateAction(new Intent(screen, RegistrationActivity.class))).setup();
		// The number-change screen is already resumed, so pausing and resuming it later makes it
		// read the inbox.
		requestCode(change.get(), "+48 600 100 300");
		// Registers Inbox as the provider for the "sms" authority, so the app's inbox query gets
		// back the single row it holds.
		Robolectric.setupContentProvider(Inbox.class, "sms");
		Inbox.sBody = "Code " + mService.pendingCode("48600100300");
		change.pause().resume();
		assertEquals(mService.pendingCode("48600100300"), text(change.get(), R.id.verification_code_value));
		click(change.get(), R.id.registration_send_code_button);
		confirm("Your account is active.");
		// The account keeps its login; only its number changes to the new one.
		assertEquals("48600100300", mService.account(login).number);
		assertEquals(login, VippieApplication.getSettings().getUserName());
	}

	@Test
	public void aCallbackGivesTheCodeAndANeverGotCodeIsReported() {
		Activity screen = Launcher.launch();
		requestCode(screen, "+48 600 100 200");
		click(screen, R.id.registration_never_get);
		confirm("We will call you and tell you the activation code. Continue?");
		waitForToast("We are calling you now.");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.registration_countdown).getVisibility());
		// Two simulated minutes let the countdown run out, after which the never-got button is
		// shown again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.registration_never_get).getVisibility());

		// the callback was used already: "never got the code" now asks for an e-mail address
		click(screen, R.id.registration_never_get);
		dialog("We will call you and tell you the activation code. Continue?")
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog feedback = dialog("Tell us your e-mail address and we will contact you about the code.");
		((EditText) shadowOf(feedback).getView()).setText("me@mail.example.com");
		feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("Thank you. We will look into it.");

		// The code can still be typed by hand after the report has been sent.
		type(screen, R.id.verification_code_value, mService.pendingCode(NUMBER));
		click(screen, R.id.registration_send_code_button);
		dialog("Your account is active.");
	}

	@Test
	public void anEmptyOrWrongNumberAndAWrongCodeAreRefused() {
		Activity screen = Launcher.launch();
		// An empty number is refused by length before any confirmation dialog opens, so no dialog
		// exists.
		click(screen, R.id.registration_register_button);
		waitForToast("The phone number is too short or too long.");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// "+48 12345" passes the length check and its confirmation dialog, and is then refused as
		// not valid.
		requestCodeRefused(screen, "+48 12345");
		waitForToast("This phone number is not valid.");

		requestCode(screen, "+48 600 100 200");
		// Picks a code that surely differs from the pending one: 2222 if the pending code is 1111,
		// otherwise 1111.
		type(screen, R.id.verification_code_value, "1111".equals(mService.pendingCode(NUMBER)) ? "2222" : "1111");
		click(screen, R.id.registration_send_code_button);
		waitForToast("Wrong activation code.");
		assertFalse(VippieApplication.getSettings().isRegistered());
	}

	@Test
	public void anInternationalPrefixWithTwoDigitsIsTooShort() {
		Activity screen = Launcher.launch();
		// Following the test's name, an international prefix with two digits; it is refused by
		// length, with no dialog opened.
		type(screen, R.id.registration_phone_number_value, "01148");
		click(screen, R.id.registration_register_button);
		waitForToast("The phone number is too short or too long.");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Types the number, asks for the SMS, confirms the number and waits for the code field. */
	private static void requestCode(Activity screen, String number) {
		// Shares the typing and confirmation steps with requestCodeRefused, then also waits until
		// the code section is visible.
		requestCodeRefused(screen, number);
		waitUntil("the code field", () -> screen.findViewById(R.id.verification_code_section).getVisibility() == View.VISIBLE);
	}

	private static void requestCodeRefused(Activity screen, String number) {
		type(screen, R.id.registration_phone_number_value, number);
		click(screen, R.id.registration_register_button);
		// Removes every non-digit, so "+48 600 100 200" appears as +48600100200 in the expected
		// confirmation text.
		String digits = number.replaceAll("\\D", "");
		confirm("We will send an SMS with the activation code to +" + digits + " Is this number correct?");
	}

	/** The platform's broadcast of an incoming SMS (a GSM SMS-DELIVER PDU, 7-bit text). */
	private static void receiveSms(String body) {
		// Builds the PDU from the fixed header bytes below, then a length byte, then the text
		// packed at seven bits per character.
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// no SMSC; SMS-DELIVER; sender +48500 (international, digits swapped); PID, DCS; timestamp
		for (int b : new int[] { 0x00, 0x04, 0x05, 0x91, 0x84, 0x05, 0xF0, 0x00, 0x00, 0x62, 0x21, 0x71, 0x31, 0x24, 0x00, 0x00 }) {
			pdu.write(b);
		}
		// For 7-bit text, the user data length counts characters, not bytes.
		pdu.write(body.length());
		// Rounds the packed size up to whole bytes: 3 characters × 7 = 21 bits, and (21 + 7) / 8 =
		// 3 bytes.
		byte[] packed = new byte[(body.length() * 7 + 7) / 8];
		// Bit k of character i lands on stream bit 7i + k, filling each byte from its lowest bit.
		// For example, character 1's lowest bit is stream bit 7, the top bit of byte 0. Only the
		// low seven bits of each char are used, which keeps the letters, digits and spaces sent
		// here unchanged.
		for (int i = 0, bit = 0; i < body.length(); i++) {
			for (int k = 0; k < 7; k++, bit++) {
				if ((body.charAt(i) >> k & 1) != 0) {
					packed[bit / 8] |= 1 << bit % 8;
				}
			}
		}
		pdu.write(packed, 0, packed.length);
		// Sent as the platform broadcasts an incoming SMS; "3gpp" selects GSM PDU decoding.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu.toByteArray() });
		sms.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone's SMS inbox, holding one message. */
	public static class Inbox extends ContentProvider {
		/**
		 * Static, because Robolectric creates the provider instance, so the test sets the body
		 * through the class.
		 */
		static String sBody;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "body" });
			cursor.addRow(new Object[] { sBody });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
