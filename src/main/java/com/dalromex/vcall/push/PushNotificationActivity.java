package com.dalromex.vcall.push;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.dalromex.vcall.DialerTabsActivity;
import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.dialer.FeedbackActivity;
import com.dalromex.vcall.features.recharge.RechargeActivity;
import com.dalromex.vcall.messages.MessageBodyEscapingHelper;
import com.dalromex.vcall.messages.MessageRepositoryHelper;
import com.dalromex.vcall.messages.MessagesActivity;
import com.dalromex.vcall.push.widget.PushCallInfoContent;
import com.dalromex.vcall.push.widget.PushFeedbackContent;
import com.dalromex.vcall.push.widget.PushMessageContent;
import com.dalromex.vcall.push.widget.PushNotificationContent;
import com.dalromex.vcall.push.widget.PushPaymentRequiredContent;
import com.jalvatra.messages.Message;
import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

/**
 * Dialog-like screen for a push notification (a call, a message, a top-up request or the feedback
 * request). push_notification_dialog holds one content view per kind; the intent's type extra
 * picks the one shown, which fills itself from the intent. The buttons of the content act
 * through the listeners below and then close the screen.
 */
public class PushNotificationActivity extends Activity implements PushCallInfoContent.PushCallInfoContentListener,
		PushMessageContent.PushMessageContentListener, PushPaymentRequiredContent.PushPaymentContentListener,
		PushFeedbackContent.PushFeedbackContentListener {

	private final Handler mHandler = new Handler();

	private PushCallInfoContent mCallInfoContent;
	private PushMessageContent mMessageContent;
	private PushPaymentRequiredContent mPaymentContent;
	private PushFeedbackContent mFeedbackContent;
	private boolean mRinging;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_notification_dialog);

		mCallInfoContent = (PushCallInfoContent) findViewById(R.id.push_call_info_content);
		mMessageContent = (PushMessageContent) findViewById(R.id.push_message_content);
		mPaymentContent = (PushPaymentRequiredContent) findViewById(R.id.push_payment_content);
		mFeedbackContent = (PushFeedbackContent) findViewById(R.id.push_feedback_content);

		mCallInfoContent.setListener(this);
		mMessageContent.setListener(this);
		mPaymentContent.setListener(this);
		mFeedbackContent.setListener(this);

		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		stopRinging();
		super.onDestroy();
	}

	/** Shows the content for the intent's type; an unknown type closes the screen. */
	private void handleIntent(Intent intent) {
		int type = intent.getIntExtra(VippiePushNotification.EXTRA_PUSH_NOTIFICATION_TYPE, -1);
		Log.d("PushNotificationActivity notification type: " + type);
		PushNotificationContent content;
		stopRinging();
		switch (type) {
		case VippiePushNotification.TYPE_CALL_INFO:
			content = mCallInfoContent;
			stopRinging();
			mRinging = VippiePushNotification.CallInfoPushNotification.isIncomingCallInfo(intent
					.getStringExtra(VippiePushNotification.EXTRA_KEY));
			break;
		case VippiePushNotification.TYPE_MESSAGE:
			content = mMessageContent;
			break;
		case VippiePushNotification.TYPE_PAYMENT_REQUIRED:
			content = mPaymentContent;
			break;
		case VippiePushNotification.TYPE_FEEDBACK:
			content = mFeedbackContent;
			break;
		default:
			Log.w("PushNotificationActivity unknown notification type: " + type);
			finish();
			return;
		}
		showOnly(content);
		content.setNotificationContentFromIntent(intent);
	}

	private void showOnly(PushNotificationContent content) {
		PushNotificationContent[] contents = { mCallInfoContent, mMessageContent, mPaymentContent, mFeedbackContent };
		for (PushNotificationContent c : contents) {
			c.setVisibility(c == content ? View.VISIBLE : View.GONE);
		}
	}

	/** The incoming-call notification rings until it is answered, rejected or closed. */
	private void stopRinging() {
		if (mRinging) {
			mRinging = false;
			VippieApplication.getSipManager().getAudioManager().stopRinging(null);
		}
	}

	private SipUri createUri(String address, String displayName) {
		return SipUri.create(address, "", displayName != null ? displayName : address, "");
	}

	private void call(String address, String displayName, int mode) {
		stopRinging();
		VippieApplication.makeCall(this, createUri(address, displayName), mode);
		finish();
	}

	/** Opens the conversation: the display name is its address, the login where it is sent. */
	private void openMessages(int type, String displayName, String login) {
		Intent intent = new Intent(this, MessagesActivity.class);
		MessagesActivity.setAddress(intent, displayName != null ? displayName : login);
		MessagesActivity.setLogin(intent, login);
		MessagesActivity.setMessageType(intent, type);
		startActivity(intent);
		finish();
	}

	@Override
	public void onMissedCallCall(String address, String callerReplaceHeader) {
		call(address, callerReplaceHeader, 1);
	}

	@Override
	public void onMissedCallVideo(String address, String callerReplaceHeader) {
		call(address, callerReplaceHeader, 2);
	}

	@Override
	public void onMissedCallSMS(String address, String callerReplaceHeader) {
		openMessages(0, callerReplaceHeader, address);
	}

	/**
	 * The call itself reaches the app over SIP once it is registered, so answering brings up the
	 * main screen, which registers; the calling screen then takes the call.
	 */
	@Override
	public void onIncomingCallAnswer(String address, String callerReplaceHeader, String numberName) {
		stopRinging();
		Intent intent = new Intent(this, DialerTabsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onIncomingCallReject() {
		stopRinging();
		finish();
	}

	@Override
	public void onMessageClick(int type, String remote_address, String account) {
		openMessages(type, remote_address, account);
	}

	/**
	 * Sends the quick reply over SIP as the conversation screen does: stored first as not sent,
	 * then sent as text/plain with the stored message's delivery mark.
	 */
	@Override
	public void onMessageSend(String address, String callerReplaceHeader, String message) {
		if (message == null || message.trim().length() == 0) {
			return;
		}
		String threadAddress = callerReplaceHeader != null ? callerReplaceHeader : address;
		boolean sent = false;
		try {
			Message stored = MessageRepositoryHelper.addOutgoingMessageToRepository(threadAddress, message, address, 0,
					false, Message.createOnOutgoingMessageConfirmationId());
			if (stored != null) {
				String id = Message.getVippieIDId(stored.getVippieConfirmationId() + message);
				String body = Message.createOnOutgoingMessageConfirmationId(id)
						+ MessageBodyEscapingHelper.escape(message);
				SipUri toUri = VippieApplication.getProperDestinationHost(createUri(address, threadAddress));
				ISipMessagesManager.Message sipMessage = new ISipMessagesManager.Message("text/plain", toUri, null, body);
				sent = VippieApplication.getSipManager().getMassagesManager().sendMessage(sipMessage,
						stored.getConfirmationId());
			}
		} catch (Exception e) {
			Log.w("PushNotificationActivity error sending reply: " + e);
		}
		Log.d("PushNotificationActivity reply sent: " + sent);
		if (!sent) {
			Toast.makeText(this, R.string.send_error, Toast.LENGTH_SHORT).show();
		}
		finish();
	}

	/** Typing a reply needs nothing more than the content view already does. */
	@Override
	public void onMessageStarted() {
		Log.v("PushNotificationActivity reply started");
	}

	@Override
	public void onCallButtonClick(String address, String callerReplaceHeader) {
		call(address, callerReplaceHeader, 1);
	}

	@Override
	public void onVideoButtonClick(String address, String callerReplaceHeader) {
		call(address, callerReplaceHeader, 2);
	}

	@Override
	public void onPaymentRequired() {
		startActivity(new Intent(this, RechargeActivity.class));
		finish();
	}

	/** The content shows where the user is taken; the move follows after the redirection timeout. */
	@Override
	public void onPositiveFeedbackClicked() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				redirectionToMarket();
			}
		}, PushFeedbackContent.REDIRECTION_MSG_TIMEOUT);
	}

	@Override
	public void onNegativeFeedbackClicked() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				redirectionToFeedback();
			}
		}, PushFeedbackContent.REDIRECTION_MSG_TIMEOUT);
	}

	@Override
	public void redirectionToMarket() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w("PushNotificationActivity no store to open: " + e);
		}
		finish();
	}

	@Override
	public void redirectionToFeedback() {
		startActivity(new Intent(this, FeedbackActivity.class));
		finish();
	}
}
