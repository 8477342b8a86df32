package com.dalromex.vcall.push;

/**
 * What a push notification intent carries: the action and the type extra that select the content
 * PushNotificationActivity shows, and the "key" tags that tell call and message notifications
 * apart.
 */
public class VippiePushNotification {

	public static final String ACTION_PUSH_NOTIFICATION_INTENT = "ACTION_PUSH_NOTIFICATION_INTENT";
	public static final String EXTRA_PUSH_NOTIFICATION_TYPE = "push_notification_type";
	public static final String EXTRA_KEY = "key";

	public static final int TYPE_CALL_INFO = 1;
	public static final int TYPE_MESSAGE = 2;
	public static final int TYPE_PAYMENT_REQUIRED = 3;
	public static final int TYPE_FEEDBACK = 5;

	public static final String KEY_PAYMENT_REQUIRED = "PAYMENT_REQUIRED";

	private VippiePushNotification() {
	}

	/** The type a push's key tag stands for: a call tag 1, a message tag 2, the payment tag 3, any other -1. */
	public static int getTypeFromKey(String key) {
		if (CallInfoPushNotification.KEY_INCOMING_CALL.equals(key) || CallInfoPushNotification.KEY_MISSED_CALL.equals(key)) {
			return TYPE_CALL_INFO;
		} else if (MessagePushNotification.KEY_MESSAGE.equals(key) || MessagePushNotification.getMessageTypeFromTag(key) != -1) {
			return TYPE_MESSAGE;
		} else if (KEY_PAYMENT_REQUIRED.equals(key)) {
			return TYPE_PAYMENT_REQUIRED;
		}
		return -1;
	}

	public static class CallInfoPushNotification {
		public static final String KEY_INCOMING_CALL = "CALL_INCOMING";
		public static final String KEY_MISSED_CALL = "CALL_MISSED";

		/** Only the incoming-call tag counts; a missing or other tag means a missed call. */
		public static boolean isIncomingCallInfo(String key) {
			return KEY_INCOMING_CALL.equals(key);
		}
	}

	public static class MessagePushNotification {
		public static final String KEY_MESSAGE = "MSG";
		public static final String KEY_IMAGE_MESSAGE = "MSG_IMAGE";
		public static final String KEY_VIDEO_MESSAGE = "MSG_VIDEO";
		public static final String KEY_AUDIO_MESSAGE = "MSG_AUDIO";

		/**
		 * The attachment type a message tag stands for: 0 image, 1 video, 2 audio, and -1 (plain
		 * text) for the plain message tag or any other value.
		 */
		public static int getMessageTypeFromTag(String key) {
			if (KEY_IMAGE_MESSAGE.equals(key)) {
				return 0;
			} else if (KEY_VIDEO_MESSAGE.equals(key)) {
				return 1;
			} else if (KEY_AUDIO_MESSAGE.equals(key)) {
				return 2;
			}
			return -1;
		}
	}
}
