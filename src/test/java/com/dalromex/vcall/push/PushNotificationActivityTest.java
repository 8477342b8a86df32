/*
 * Exercises the push notification screen for a registered user. It covers the feedback prompt
 * shown on launch once the launch count and first-launch date allow it, and the two faces with the
 * delayed redirects they schedule. It also covers the incoming and missed call notices, the
 * message notice with its reply over SIP, and the payment notice. Pushes are sent as the
 * platform's receive broadcast, and the activity this starts is then brought up through Launcher.
 * Redirects are triggered by advancing the main looper by the screen's redirect timeout.
 */
package com.dalromex.vcall.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dalromex.vcall.DialerTabsActivity;
import com.dalromex.vcall.Launcher;
import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.dialer.FeedbackActivity;
import com.dalromex.vcall.dialer.NewCallingActivity;
import com.dalromex.vcall.features.recharge.RechargeActivity;
import com.dalromex.vcall.push.widget.PushFeedbackContent;
import com.dalromex.vcall.registration.Screens;
import com.dalromex.vcall.settings.SettingsEditor;
import com.jalvatra.messages.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The push notification screens: the feedback request the tabs open, and the call, message and top-up notices. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationActivityTest {

	/**
	 * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used to back-date the stored
	 * first-launch time.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Before
	public void registeredUser() {
		// Each test runs as user 15550100, registered through MoreMenu's helper.
		MoreMenu.registeredUser("15550100");
	}

	/** The push service's broadcast of a push from 15550177, and the screen the app shows for it. */
	private static Activity push(String key, String message) {
		// The receive action, with the app's package as its category, addresses the push to the
		// app. key picks the kind of notice, and both cl and cdn carry the caller 15550177.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.dalromex.vcall");
		push.putExtra(VippiePushNotification.EXTRA_KEY, key);
		push.putExtra("cl", "15550177");
		push.putExtra("cdn", "15550177");
		push.putExtra("message", message);
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		// Idling lets the receiver run and start the push screen before the next started activity
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return Launcher.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * Writes the two values the feedback prompt depends on: the launch counter, and the first
	 * launch time in milliseconds stored as a string.
	 */
	private static void launchedBefore(int launches, long firstLaunch) {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("launch_counter", launches);
		editor.setSetting("key_first_launch_date", String.valueOf(firstLaunch));
		editor.commit();
	}

	private static void waitForRedirection() {
		// Advances the main looper's clock by the screen's redirect delay, so the delayed redirect
		// runs without any real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PushFeedbackContent.REDIRECTION_MSG_TIMEOUT));
	}

	/** Starts the app and waits for its SIP registration (the platform runs the service the app starts). */
	@Test
	public void theFeedbackRequestOpensOnceAfterFiveLaunchesAndTwoDaysAndASadFaceLeadsToTheFeedbackScreen() {
		// Four launches and one day is still below the threshold, so the app opens its tabs.
		launchedBefore(4, System.currentTimeMillis() - DAY);
		assertEquals(DialerTabsActivity.class, Launcher.launch().getClass());

		// Five launches with a first launch three days back passes the two-day threshold in the
		// test's name, so the next launch shows the feedback section.
		launchedBefore(5, System.currentTimeMillis() - 3 * DAY);
		Activity screen = Launcher.launch();
		System.out.println(Launcher.describe(screen));
		assertEquals(PushNotificationActivity.class, screen.getClass());
		assertTrue(screen.findViewById(R.id.push_feedback_content).isShown());
		assertEquals(View.GONE, screen.findViewById(R.id.push_message_content).getVisibility());

		// After the sad-face click, the text changes to the feedback redirect message and the face
		// row hides. When the delay has passed, FeedbackActivity starts and the screen finishes.
		Screens.click(screen, R.id.ib2);
		assertEquals(screen.getString(R.string.redirection_to_feedback), Screens.text(screen, R.id.push_feedback_txt));
		assertEquals(View.GONE, screen.findViewById(R.id.faces_row).getVisibility());
		waitForRedirection();
		Screens.started(screen, FeedbackActivity.class);
		assertTrue(screen.isFinishing());

		// A further launch opens the tabs again, so the prompt is not repeated.
		assertEquals(DialerTabsActivity.class, Launcher.launch().getClass());
	}

	@Test
	public void aHappyFaceLeadsToTheStore() {
		// Initialises the app directly and opens the screen with the feedback type in its intent,
		// bypassing the launch-counter checks.
		VippieApplication.init();
		Activity screen = Launcher.start(new Intent(RuntimeEnvironment.getApplication(), PushNotificationActivity.class)
				.putExtra(VippiePushNotification.EXTRA_PUSH_NOTIFICATION_TYPE, VippiePushNotification.TYPE_FEEDBACK));

		// The happy face schedules a redirect to the store page for the app's package, shown by a
		// VIEW intent with a market URI.
		Screens.click(screen, R.id.ib5);
		assertEquals(screen.getString(R.string.redirection_to_market, screen.getString(R.string.app_name)),
				Screens.text(screen, R.id.push_feedback_txt));
		waitForRedirection();
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.dalromex.vcall", store.getDataString());
	}

	@Test
	public void anIncomingCallPushOffersNoActionsAndAMissedCallPushCallsBack() {
		MoreMenu.launchRegistered();

		Activity incoming = push("CALL_INCOMING", null);
		assertEquals("Incoming call", Screens.text(incoming, R.id.push_call_info_call_info_text));
		// The incoming call notice hides the action row that the missed call notice uses to call
		// back.
		assertEquals(View.GONE, incoming.findViewById(R.id.push_missied_call_info_actions).getVisibility());

		Activity missed = push("CALL_MISSED", null);
		System.out.println(Launcher.describe(missed));
		assertEquals("15550177", Screens.text(missed, R.id.push_call_info_display_name));
		assertEquals("Missed call", Screens.text(missed, R.id.push_call_info_call_info_text));
		// Calling back from a missed call opens NewCallingActivity and closes the notice.
		Screens.click(missed, R.id.push_missied_call_vippie_call);
		Screens.started(missed, NewCallingActivity.class);
		assertTrue(missed.isFinishing());
	}

	@Test
	public void aMessagePushShowsTheMessageAndSendsTheReplyOverSip() {
		MoreMenu.launchRegistered();
		// a mark the screen shows as such; a text body is drawn with the emoticon sizes of the messages screens
		Activity screen = push("MSG", "~[VCARD 15550155]");
		// The vCard mark is shown as "Unsupported message", and the reply button starts disabled.
		assertEquals("Unsupported message", Screens.text(screen, R.id.push_message_notification_message_body));
		assertFalse(screen.findViewById(R.id.push_message_notification_reply_btn).isEnabled());

		Screens.type(screen, R.id.push_message_notification_reply_msg_text, "On my way");
		Screens.click(screen, R.id.push_message_notification_reply_btn);

		assertTrue(screen.isFinishing());
		// The repository is polled until it holds a sent message with this body for 15550177. No
		// toast afterwards means no send error was shown.
		Screens.waitUntil("the reply sent", () -> {
			for (Message m : VippieApplication.getMessagesRepository().fetch(0, "15550177")) {
				if ("On my way".equals(m.getBody()) && m.isSent()) {
					return true;
				}
			}
			return false;
		});
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReplyWithoutRegistrationIsToldUnsentAndAnUnknownPushClosesTheScreen() throws Exception {
		MoreMenu.launchRegistered();
		// With SIP unregistered, the reply cannot be sent: the screen shows the send_error toast
		// but still finishes.
		VippieApplication.getSipManager().unregister();
		Activity screen = push("MSG", "~[VCARD 15550155]");
		Screens.type(screen, R.id.push_message_notification_reply_msg_text, "On my way");
		Screens.click(screen, R.id.push_message_notification_reply_btn);
		assertEquals(screen.getString(R.string.send_error), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());

		// A push key of no known type closes its screen straight away.
		assertTrue(push("OTHER", null).isFinishing());
	}

	/** A push after the user quit the app opens the SIP manager as started from a push, which registers. */
	@Test
	public void aPaymentPushOpensTheSipManagerAndTheTopUp() {
		MoreMenu.launchRegistered();
		// Quitting the app unregisters SIP. The idle lets the exit complete before the check.
		VippieApplication.exitApp();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(VippieApplication.getSipManager().isRegistered());
		// A PAYMENT_REQUIRED push shows the payment section and marks the SIP manager as started
		// from a push.
		Activity screen = push(VippiePushNotification.KEY_PAYMENT_REQUIRED, null);
		assertTrue(screen.findViewById(R.id.push_payment_content).isShown());
		assertTrue(VippieApplication.getSipManager().isStartedFromPushNotification());
		Screens.waitUntil("SIP registration", () -> {
			// Services are started inside the poll, so any service the app asks for during
			// registration is run before the next check.
			Launcher.startServices();
			return VippieApplication.getSipManager().isRegistered();
		});

		Screens.click(screen, R.id.push_payment_top_up_button);
		// Topping up opens RechargeActivity and closes the notice.
		Screens.started(screen, RechargeActivity.class);
		assertTrue(screen.isFinishing());
	}
}
