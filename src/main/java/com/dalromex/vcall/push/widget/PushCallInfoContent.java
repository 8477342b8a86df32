/*
 * Shows an incoming or missed call as an in-app push notification view and passes the user's
 * choice to a listener. The base class constructor inflates the layout. onFinishInflate then finds
 * the child views and wires the three missed-call buttons. setNotificationContentFromIntent fills
 * the views from intent extras and starts ringing or a notification sound. The address and display
 * name it stores are read again by the click handlers. setListener must be called before any
 * button is tapped, and onDetachedFromWindow drops the views and the listener.
 */
package com.dalromex.vcall.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.push.VippiePushNotification;

public class PushCallInfoContent extends PushNotificationContent{

	private ImageView mAvatar;
	
	private TextView mDisplayNameTextView;
	
	private ImageView mCallActionImage;
	
	private TextView mCallActionText;
	
	private LinearLayout mMissedCallActionsView;
	
	private ImageButton mAudioCallButton;
	
	private ImageButton mVideoCallButton;
	
	private ImageButton mSendSmsButton;
	
	private PushCallInfoContentListener mListener;
	
	private Context mContext;
	
	private String mAddress;
	
	private String mCallerReplaceheader;
	
	private String mMessageDisplayName;
	
	/**
	 * Callbacks for the notification's buttons; this class itself invokes only the three
	 * missed-call methods.
	 */
	public interface PushCallInfoContentListener {
		
		public void onMissedCallCall(String address, String callerReplaceHeader);
		public void onMissedCallVideo(String address, String callerReplaceHeader);
		public void onMissedCallSMS(String address, String callerReplaceHeader);
		public void onIncomingCallAnswer(String address, String callerReplaceHeader, String numberName);
		public void onIncomingCallReject();

	}

	public PushCallInfoContent(Context context) {
		super(context);
		this.mContext = context;
	}	
	
	public PushCallInfoContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}	
	
	public PushCallInfoContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		this.mContext = context;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAvatar = null;	
		mDisplayNameTextView = null;
		mCallActionImage = null;
		mCallActionText = null;
		mMissedCallActionsView = null;
		mAudioCallButton = null;
		mVideoCallButton = null;
		mSendSmsButton = null;
		mListener = null;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mAvatar = (ImageView) findViewById(R.id.call_avatar);		
		mDisplayNameTextView = (TextView) findViewById(R.id.push_call_info_display_name);		
		mCallActionImage = (ImageView) findViewById(R.id.push_call_info_call_image);
		mCallActionText = (TextView) findViewById(R.id.push_call_info_call_info_text);	
		mMissedCallActionsView = (LinearLayout) findViewById(R.id.push_missied_call_info_actions);	
		
		// Each button is optional in the layout, so it is wired only when found. The handler reads
		// mAddress and mMessageDisplayName at click time, so it reports whatever the last
		// setNotificationContentFromIntent call stored. The second argument is the raw 'cdn'
		// extra, not the resolved contact name.
		mAudioCallButton = (ImageButton) findViewById(R.id.push_missied_call_vippie_call);
		if (mAudioCallButton != null) {
			mAudioCallButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {							
					mListener.onMissedCallCall(mAddress, mMessageDisplayName);
				}
			});
		}
		
		mVideoCallButton = (ImageButton) findViewById(R.id.push_missied_call_vippie_video_call);
		if (mVideoCallButton != null) {
			mVideoCallButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {							
					mListener.onMissedCallVideo(mAddress, mMessageDisplayName);
				}
			});
		}
		
		mSendSmsButton = (ImageButton) findViewById(R.id.push_missied_call_vippie_freesms);
		if (mSendSmsButton != null) {
			mSendSmsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {							
					mListener.onMissedCallSMS(mAddress, mMessageDisplayName);
				}
			});
		}
		
	}	
	
	public void setListener (PushCallInfoContentListener listener) {
		this.mListener = listener;
	}

	/**
	 * Requires onFinishInflate to have run, because mDisplayNameTextView, mMissedCallActionsView
	 * and mCallActionText are used without null checks. The extras 'cl', 'ci' and 'cdn' supply the
	 * address, caller header and display name; a missing extra leaves its field null.
	 */
	@Override
	public void setNotificationContentFromIntent(Intent intent) {
		
		mAddress = intent.getStringExtra("cl");
		
		mCallerReplaceheader = intent.getStringExtra("ci");
		
		mMessageDisplayName = intent.getStringExtra("cdn");
		
		
		// The resolved name is only displayed; the raw 'cdn' value is the one kept for the
		// callbacks and passed to the avatar lookup.
		String getContactDisplayName = VippieApplication.getDisplayName(mMessageDisplayName);
		
		this.mDisplayNameTextView.setText(getContactDisplayName);
		
		String key = intent.getStringExtra("key");
		
		// The 'key' extra picks the mode. An incoming call hides the missed-call action row and
		// starts ringing. Any other key is treated as a missed call: it plays the notification
		// sound and shows the call, video and SMS buttons.
		if (VippiePushNotification.CallInfoPushNotification.isIncomingCallInfo(key)) {
			mMissedCallActionsView.setVisibility(View.GONE);
			mCallActionText.setText(mContext.getString(R.string.push_notification_call_info_incoming_call));
			VippieApplication.getSipManager().getAudioManager().startRinging(null);
		}
		else {
			VippieApplication.getSipManager().getAudioManager().playNotification();
			mMissedCallActionsView.setVisibility(View.VISIBLE);
			mCallActionText.setText(mContext.getString(R.string.push_notification_call_info_missed_call));
		}
		//if avatar in sip avatar manager change it to it, otherwise read contacts
		setAvatar(mAvatar, mMessageDisplayName);
	}

	@Override
	protected int getNotificationLayout() {
		return R.layout.push_notification_call_info_content;
	}	
}
