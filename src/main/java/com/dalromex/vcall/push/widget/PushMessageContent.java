/*
 * Shows a received chat message as an in-app notification with a quick-reply box and call and
 * video-call buttons, passing user actions to a PushMessageContentListener. The base constructor
 * inflates the layout. onFinishInflate finds the views, wires their handlers and leaves the reply
 * button disabled. setNotificationContentFromIntent then stores the address, body and display name
 * from intent extras and renders the body or an attachment placeholder. The click handlers read
 * those fields at click time, so they report the last intent applied. A listener must be set
 * before any handler fires, and onDetachedFromWindow drops it along with the views.
 */
package com.dalromex.vcall.push.widget;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.messages.EmotIconsImageGetter;
import com.dalromex.vcall.messages.MessageBodyEscapingHelper;
import com.dalromex.vcall.messages.MessageHtmlFormater;
import com.dalromex.vcall.messages.SpecialMessage;
import com.dalromex.vcall.push.VippiePushNotification;
import com.jalvatra.util.Log;

public class PushMessageContent extends PushNotificationContent {

	private ImageView mAvatar;

	private TextView mDisplayNameTextView;

	private TextView mMessageBodyTextView;
	
	private ImageView mAttIcon;
	
	private TextView mMessageTimeTextView;

	private EditText mMessageInputEditText;

	private ImageButton mMessageReplyButton;

	private TextView mCallActionText;

	private ImageButton mCall;

	private ImageButton mVideoCall;

	private PushMessageContentListener mListener;

	private Context mContext;

	private String mAddress;

	private String mMessageBody;

	private String mMessageDisplayName;

	private String mMessageID;
	
	/**
	 * Starts at 0 and is assigned only when the intent has no action or the push-notification
	 * action. For any other action a fresh view therefore renders the message as a photo
	 * attachment, and a reused view keeps its previous type.
	 */
	private int mMessageAttType;
	
	/**
	 * Never changes from 0 in this class; it is passed as the type argument of onMessageClick.
	 */
	private int mMessagesType;
	
	public PushMessageContent(Context context) {
		super(context);
		mContext = context;
		mMessagesType = 0;
	}

	public PushMessageContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public PushMessageContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		mAvatar = null;

		mCallActionText = null;

		mDisplayNameTextView = null;

		mMessageBodyTextView = null;
		
		mMessageTimeTextView = null;

		mMessageInputEditText = null;

		mMessageReplyButton = null;

		mCall = null;
		
		mVideoCall = null;

		mListener = null;

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mAvatar = (ImageView) findViewById(R.id.call_avatar);
		mDisplayNameTextView = (TextView) findViewById(R.id.push_message_notification_from);
		
		mMessageBodyTextView = (TextView) findViewById(R.id.push_message_notification_message_body);
		if (mMessageBodyTextView != null) {
			mMessageBodyTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Arguments go in the order type, display name, address.
					mListener.onMessageClick(mMessagesType, mMessageDisplayName, mAddress);
				}
			});
		}
		
		mAttIcon = (ImageView) findViewById(R.id.attachment_icon);
		
		mMessageTimeTextView = (TextView) findViewById(R.id.push_message_notification_time);
		
		mMessageInputEditText = (EditText) findViewById(R.id.push_message_notification_reply_msg_text);
		if (mMessageInputEditText != null) {
			mMessageInputEditText.addTextChangedListener(new TextWatcher() { 
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {} 

				@Override 
				public void afterTextChanged(Editable s) {
					// Keeps the reply button enabled exactly while the box holds at least one
					// character; deleting the last character disables it again.
					if(s.length() > 0) {
						enableReplyButton();
					} else {
						disableReplyButton();
					}
				}
			});

			mMessageInputEditText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tapping the input box, not typing into it, is what reports that a reply has
					// begun.
					mListener.onMessageStarted();
				}

			});
		}

		mMessageReplyButton = (ImageButton) findViewById(R.id.push_message_notification_reply_btn);
		if (mMessageReplyButton != null) {
			mMessageReplyButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The text is sent as typed, without trimming, and this handler does not clear
					// the box after sending.
					String messageText = mMessageInputEditText.getText().toString();
					
					Log.d("Mesage SEND: address: " + mAddress + " displayname: " + mMessageDisplayName);
					mListener.onMessageSend(mAddress, mMessageDisplayName, messageText);
				}
			});
		}

		mCall = (ImageButton) findViewById(R.id.push_message_vippie_call);
		if (mCall != null) {
			mCall.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					mListener.onCallButtonClick(mAddress,mMessageDisplayName);
				}
			});
		}
		
		mVideoCall = (ImageButton) findViewById(R.id.push_message_video_call);
		if (mVideoCall != null) {
			mVideoCall.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {							
					mListener.onVideoButtonClick(mAddress, mMessageDisplayName);
				}
			});
		}

		// The reply button starts disabled because the text watcher reacts only to later edits of
		// the empty box.
		disableReplyButton();
	}

	private void enableReplyButton() {
		if (mMessageReplyButton != null) {
			mMessageReplyButton.setEnabled(true);
		}
	}

	private void disableReplyButton() {

		if (mMessageReplyButton != null) {
			mMessageReplyButton.setEnabled(false);
		}

	}

	public void setListener (PushMessageContentListener listener) {

		mListener = listener;

	}

	@Override
	public void setNotificationContentFromIntent(Intent intent) {
		
		// Needs onFinishInflate to have run, because the name, time and body views are used
		// without null checks. The extras 'cl', 'message', 'id' and 'cdn' supply the address,
		// body, message id and display name.
		mAddress = intent.getStringExtra("cl");
		
		mMessageBody = intent.getStringExtra("message");
		
		mMessageID = intent.getStringExtra("id");
		// A message id is registered with VippieApplication only when one is present; without an
		// id nothing is recorded.
		if(mMessageID != null){
			VippieApplication.addLastRecievedMessageID(mMessageID);
		}
		
		mMessageDisplayName = intent.getStringExtra("cdn");

		String getContactDisplayName = VippieApplication.getDisplayName(mMessageDisplayName);
		
		this.mDisplayNameTextView.setText(getContactDisplayName);
		
		setupMessageTime();
		
		// With no action, the type comes from an int extra that defaults to -1. For
		// push-notification intents it is derived from the 'key' tag.
		if (intent.getAction() == null) {
			mMessageAttType = intent.getIntExtra("extra_message_att_type", -1);		
		} 
		else if ( intent.getAction().equals("ACTION_PUSH_NOTIFICATION_INTENT") ) {			
			String key = intent.getStringExtra("key");
			mMessageAttType = VippiePushNotification.MessagePushNotification.getMessageTypeFromTag(key);
		}

		// -1: no attachment, 0: photo, 1: video, 2: audio
		switch(mMessageAttType) {
		case -1:

			// Only a body that starts with the location marker is shown as a map. Otherwise no
			// break is reached and control falls through into default, where the body is rendered
			// as text. The body must be non-null in this case.
			if (mMessageBody.startsWith("~[LOC J:'")) {
				if (mAttIcon != null) {
					mAttIcon.setVisibility(View.VISIBLE);
					mAttIcon.setImageResource(R.drawable.att_conv_map);
				}
				mMessageBodyTextView.setText(mContext.getString(R.string.msg_threads_gps_thumbnail));
				break;
			}
		default:
			if (mAttIcon != null) {
				mAttIcon.setVisibility(View.GONE);
			}
			// Special messages are replaced by an unsupported-operation text. Any other body is
			// unescaped, formatted as HTML and shown through Html.fromHtml, with emoticon images
			// supplied by EmotIconsImageGetter.
			if (SpecialMessage.isSpecialMessage(mMessageBody)) {
				mMessageBodyTextView.setText(R.string.messages_unsupported_operation);
			} else {
				String body = MessageBodyEscapingHelper.unescape(mMessageBody);
				String messageBodyAsHtml = MessageHtmlFormater.formatAsHtml(body);
				mMessageBodyTextView.setText(Html.fromHtml(messageBodyAsHtml, new EmotIconsImageGetter(mContext), null));
				}
			break;
		// Each attachment case shows its icon, when the layout has one, and a fixed placeholder
		// text instead of the message body.
		case 0:
			if (mAttIcon != null) {
				mAttIcon.setVisibility(View.VISIBLE);
				mAttIcon.setImageResource(R.drawable.att_conv_image);
			}
			mMessageBodyTextView.setText(mContext.getString(R.string.image_attachment));
			break;
		case 1:
			if (mAttIcon != null) {
				mAttIcon.setVisibility(View.VISIBLE);
				mAttIcon.setImageResource(R.drawable.att_conv_movie);
			}
			mMessageBodyTextView.setText(mContext.getString(R.string.video_attachment));
			break;
		case 2:
			if (mAttIcon != null) {
				mAttIcon.setVisibility(View.VISIBLE);
				mAttIcon.setImageResource(R.drawable.att_conv_music);
			}
			mMessageBodyTextView.setText(mContext.getString(R.string.audio_attachment));
			break;
		}

		// The sound plays unless the intent explicitly sets 'play_notification' to false.
		if (intent.getBooleanExtra("play_notification", true)) {
			VippieApplication.getSipManager().getAudioManager().playNotification();
		}

		setAvatar(mAvatar, mMessageDisplayName);
	}

	protected void setupMessageTime() {		
		// Shows the current local time at the moment the view is filled, not a time carried by the
		// message. Hour and minute are zero-padded in 24-hour form, so 9:05 becomes 09:05.
		Time now = new Time();
		now.setToNow();
		mMessageTimeTextView.setText(String.format("%02d:%02d", now.hour, now.minute));
		mMessageTimeTextView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Actions reported by the message view; all five are invoked from click handlers in this
	 * class.
	 */
	public interface PushMessageContentListener {

		public void onMessageClick(int type,String remote_address,String account);
		
		public void onMessageSend(String address, String callerReplaceHeader, String message);

		public void onMessageStarted();

		public void onCallButtonClick(String address, String callerReplaceHeader);
		
		public void onVideoButtonClick(String address, String callerReplaceHeader);
	}

	@Override
	protected int getNotificationLayout() {
		return R.layout.push_notification_message_content;
	}
}
