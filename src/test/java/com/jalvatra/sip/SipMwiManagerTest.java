/*
 * Feeds message-summary bodies straight to a SipMwiManager that is built with a null argument. Its
 * listener copies the last reported counts into mReported, whose starting value of -1 shows when
 * no report came.
 */
package com.jalvatra.sip;

import static org.junit.Assert.assertEquals;

import com.dalromex.vcall.sip.SipMwiManager;

import org.junit.Test;

/**
 * The message-summary body counts, as SipMwiManager reads them from an MWI NOTIFY.
 */
public class SipMwiManagerTest {

	private final int[] mReported = { -1, -1 };

	private SipMwiManager createManager() {
		SipMwiManager manager = new SipMwiManager(null) {
		};
		manager.registerListener(new ISipMwiManager.MwiManagerListener() {
			@Override
			public void onMwiOpen(ISipMwiManager mwiManager) {
			}

			@Override
			public void onMwiClose() {
			}

			@Override
			public void onNewVoiceMessages(int newVoiceMessages, int oldVoiceMessages) {
				mReported[0] = newVoiceMessages;
				mReported[1] = oldVoiceMessages;
			}
		});
		return manager;
	}

	@Test
	public void countsNewAndOldVoiceMessages() {
		SipMwiManager manager = createManager();

		// In 2/8 (0/2) the first pair gives two new and eight old messages, and the bracketed pair
		// does not change the counts.
		int newMessages = manager.onMwiNotify(
				"Messages-Waiting: yes\r\nMessage-Account: sip:*97@sip.example\r\nVoice-Message: 2/8 (0/2)\r\n");

		assertEquals(2, newMessages);
		assertEquals(2, manager.getNewVoiceMessagesCount());
		assertEquals(8, manager.getOldVoiceMessagesCount());
		assertEquals(2, mReported[0]);
		assertEquals(8, mReported[1]);
	}

	@Test
	public void bodyWithoutVoiceMessageLineResetsCounts() {
		SipMwiManager manager = createManager();
		manager.onMwiNotify("Messages-Waiting: yes\r\nVoice-Message: 3/1\r\n");

		// With no Voice-Message line both counts drop to zero, and the listener is still told.
		int newMessages = manager.onMwiNotify("Messages-Waiting: no\r\n");

		assertEquals(0, newMessages);
		assertEquals(0, manager.getOldVoiceMessagesCount());
		assertEquals(0, mReported[0]);
	}
}
