package com.dalromex.vcall.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.voicemail.MainVoicemailActivity;
import com.dalromex.vcall.messages.MessagesActivity;
import com.dalromex.vcall.settings.AndroidSettings;

/**
 * Status bar notifications for new messages and new voicemail. Messages of the conversation that
 * is open on screen are not notified.
 */
public final class NotificationHelper {

	private static final int MESSAGE_NOTIFICATION_ID = 1;
	private static final int VOICEMAIL_NOTIFICATION_ID = 2;
	private static final String CHANNEL_ID = "vcall_notifications";

	/** Address or login whose messages are not notified; null when all are. */
	private static volatile String sDisabledFor;

	private NotificationHelper() {
	}

	/**
	 * Notifies a new message unless its sender's login or name is the conversation on screen. A
	 * tap opens that conversation.
	 */
	public static void showMessageNotification(int messageType, Context context, String displayName, String body, String login) {
		String disabled = sDisabledFor;
		if (disabled != null && (disabled.equals(login) || disabled.equals(displayName))) {
			return;
		}
		Intent intent = new Intent(context, MessagesActivity.class);
		MessagesActivity.setAddress(intent, displayName);
		MessagesActivity.setLogin(intent, login);
		MessagesActivity.setMessageType(intent, messageType);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		String title = context.getString(R.string.message_notification_title) + " " + displayName;
		Notification.Builder builder = createBuilder(context)
				.setTicker(context.getString(R.string.message_notification_ticked))
				.setContentTitle(title)
				.setContentText(body)
				.setContentIntent(createPendingIntent(context, intent))
				.setSound(getMessageSound(context));
		getManager(context).notify(MESSAGE_NOTIFICATION_ID, builder.build());
	}

	public static void clearMessageNotification(Context context) {
		getManager(context).cancel(MESSAGE_NOTIFICATION_ID);
	}

	/**
	 * Notifies the count of new voice messages; a tap opens the voicemail screen.
	 */
	public static void showMwiNotification(Context context, int newMessages) {
		Intent intent = new Intent(context, MainVoicemailActivity.class);
		intent.putExtra("type", 0);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Notification.Builder builder = createBuilder(context)
				.setTicker(context.getString(R.string.voicemail_notification_ticked))
				.setContentTitle(context.getString(R.string.voicemail_notification_title))
				.setContentText(context.getString(R.string.voicemail_notification_text, newMessages))
				.setNumber(newMessages)
				.setContentIntent(createPendingIntent(context, intent));
		getManager(context).notify(VOICEMAIL_NOTIFICATION_ID, builder.build());
	}

	public static void clearVoicemailNotification(Context context) {
		getManager(context).cancel(VOICEMAIL_NOTIFICATION_ID);
	}

	/**
	 * Stops notifications of messages from this address or login until resetSmsNotifications.
	 */
	public static void disableSmsNotificationsFor(String addressOrLogin) {
		sDisabledFor = addressOrLogin;
	}

	public static void resetSmsNotifications() {
		sDisabledFor = null;
	}

	private static NotificationManager getManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Notification.Builder createBuilder(Context context) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			getManager(context).createNotificationChannel(channel);
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		return builder.setSmallIcon(R.drawable.icon)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);
	}

	private static PendingIntent createPendingIntent(Context context, Intent intent) {
		return PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * The app's own message sound when chosen in the settings, else the chosen ringtone (null for
	 * none).
	 */
	private static Uri getMessageSound(Context context) {
		AndroidSettings settings = VippieApplication.getSettings();
		if (settings.isVippieSmsRingtoneOn()) {
			return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.incoming_sms);
		}
		return settings.getSmsRingtoneUri();
	}
}
