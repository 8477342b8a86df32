/*
 * Checks the static mappings behind push handling. Message tags map to attachment codes (0 image,
 * 1 video, 2 audio), and anything else, including null, maps to -1. Only the incoming call tag
 * counts as incoming call info. Push keys map to screen types, with null giving -1.
 */
package com.dalromex.vcall.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VippiePushNotificationTest {

	@Test
	public void messageTagsGiveTheAttachmentTypeAndOthersPlainText() {
		assertEquals(0, VippiePushNotification.MessagePushNotification.getMessageTypeFromTag("MSG_IMAGE"));
		assertEquals(1, VippiePushNotification.MessagePushNotification.getMessageTypeFromTag("MSG_VIDEO"));
		assertEquals(2, VippiePushNotification.MessagePushNotification.getMessageTypeFromTag("MSG_AUDIO"));
		// Plain "MSG" has no attachment suffix, so it gives -1, the same as null.
		assertEquals(-1, VippiePushNotification.MessagePushNotification.getMessageTypeFromTag("MSG"));
		assertEquals(-1, VippiePushNotification.MessagePushNotification.getMessageTypeFromTag(null));
	}

	@Test
	public void onlyTheIncomingCallTagIsIncomingCallInfo() {
		assertTrue(VippiePushNotification.CallInfoPushNotification.isIncomingCallInfo("CALL_INCOMING"));
		assertFalse(VippiePushNotification.CallInfoPushNotification.isIncomingCallInfo("CALL_MISSED"));
		assertFalse(VippiePushNotification.CallInfoPushNotification.isIncomingCallInfo(null));
	}

	@Test
	public void eachPushKeyGivesItsScreenType() {
		assertEquals(VippiePushNotification.TYPE_CALL_INFO, VippiePushNotification.getTypeFromKey("CALL_MISSED"));
		// A message key with a suffix, such as MSG_VIDEO, still maps to the message screen.
		assertEquals(VippiePushNotification.TYPE_MESSAGE, VippiePushNotification.getTypeFromKey("MSG_VIDEO"));
		assertEquals(VippiePushNotification.TYPE_PAYMENT_REQUIRED, VippiePushNotification.getTypeFromKey("PAYMENT_REQUIRED"));
		assertEquals(-1, VippiePushNotification.getTypeFromKey(null));
	}
}
