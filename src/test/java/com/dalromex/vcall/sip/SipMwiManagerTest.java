/*
 * Drives the app through one registered session and two message-summary bodies handed in through
 * PJSIPWrapper.deliverMwi. It then reads the counts kept by the app's MWI manager and the
 * notifications recorded by the NotificationManager shadow. A body with no new messages must leave
 * the status bar empty, and a body with two new messages must post a notification whose tap opens
 * MainVoicemailActivity.
 */
package com.dalromex.vcall.sip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.dalromex.vcall.MoreMenu;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.voicemail.MainVoicemailActivity;
import com.dalromex.vcall.registration.Screens;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Message waiting: the server's NOTIFY of new voice messages shows in the status bar. */
@RunWith(RobolectricTestRunner.class)
public class SipMwiManagerTest {

	/** Starts the app and waits for its SIP registration (the platform runs the service the app starts). */
	@Test
	public void onlyNewVoiceMessagesAreNotifiedAndTheNotificationOpensTheVoicemail() {
		MoreMenu.registeredUser("15550100");
		MoreMenu.launchRegistered();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		PJSIPWrapper.deliverMwi(0, "Messages-Waiting: no\r\nMessage-Account: sip:*97@sip.example\r\nVoice-Message: 0/3\r\n");
		// Waiting for the old count first proves the body was handled, so the empty notification
		// list checked next is a real result and not a check made too early.
		Screens.waitUntil("the old messages counted", () -> VippieApplication.getSipManager().getMwiManager().getOldVoiceMessagesCount() == 3);
		assertEquals(0, shadowOf(manager).size());

		// The Voice-Message value reads new/old, so this body means two new and three old
		// messages.
		PJSIPWrapper.deliverMwi(0, "Messages-Waiting: yes\r\nMessage-Account: sip:*97@sip.example\r\nVoice-Message: 2/3\r\n");

		Screens.waitUntil("the voicemail notification", () -> shadowOf(manager).size() > 0);
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("2 new voice messages", shadowOf(shown).getContentText().toString());
		assertEquals(MainVoicemailActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(2, VippieApplication.getSipManager().getMwiManager().getNewVoiceMessagesCount());
	}
}
