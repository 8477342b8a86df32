/*
 * Asks the user to rate the app with five face buttons plus OK and Cancel, then replaces the faces
 * with a redirection message. The first three faces and Cancel share the negative handler, and the
 * last two faces and OK share the positive one. Each handler notifies the listener first and then
 * calls showRedirectionInfo with its own text. The listener must be set before any of these
 * buttons is tapped.
 */
package com.dalromex.vcall.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;

public class PushFeedbackContent extends PushNotificationContent {

	private PushFeedbackContentListener mListener;
	
	private Button positiveFeedbackIB;	
	private Button negativeFeedbackIB;
	
	/**
	 * Faces in order from ib1 to ib5; onFinishInflate fixes which of them count as negative and
	 * which as positive.
	 */
	private ImageButton ib1, ib2, ib3, ib4, ib5;
	private LinearLayout facesRow;
	
	private TextView mTextView;
	
	private Context mContext;
	
	/**
	 * Redirection to market placement
	 */
	public static final int REDIRECT_TO_MARKET = 1;
	/**
	 * Redirection to feedback
	 */
	public static final int REDIRECT_TO_FEEDBACK = 2;
	
	/**
	 * Timeout for message redirection 
	 */
	public static final long REDIRECTION_MSG_TIMEOUT = 4000;
	
	
	public interface PushFeedbackContentListener {
		public void onPositiveFeedbackClicked();
		
		public void onNegativeFeedbackClicked();
		
		public void redirectionToMarket();
		
		public void redirectionToFeedback();
	}
	
	public PushFeedbackContent(Context context) {
		super(context);
		this.mContext = context;
	}
	
	public PushFeedbackContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}
	
	public PushFeedbackContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		this.mContext = context;
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.mTextView = null;
		this.positiveFeedbackIB = null;
		this.negativeFeedbackIB = null;
		this.mListener = null;
		this.negativeListener = null;
		this.positiveListener = null;
		this.ib1 = null;
		this.ib2 = null;
		this.ib3 = null;
		this.ib4 = null;
		this.ib5 = null;
	}

	@Override
	protected void onFinishInflate() {
		
		// Every looked-up view here is used without a null check, so the feedback layout must
		// contain all of these ids. positiveListener and negativeListener are instance fields set
		// by their initialisers during construction, so they already exist when they are attached
		// here.
		this.mTextView = (TextView)findViewById(R.id.push_feedback_txt);
		
		this.facesRow = (LinearLayout) findViewById(R.id.faces_row);
		
		this.ib1 = (ImageButton) findViewById(R.id.ib1);		
		this.ib2 = (ImageButton) findViewById(R.id.ib2);
		this.ib3 = (ImageButton) findViewById(R.id.ib3);
		this.ib4 = (ImageButton) findViewById(R.id.ib4);
		this.ib5 = (ImageButton) findViewById(R.id.ib5);
		
		// Example: tapping ib2 runs negativeListener, so the listener gets
		// onNegativeFeedbackClicked and the text switches to the feedback redirection message.
		// Tapping ib4 instead leads to onPositiveFeedbackClicked and the market message.
		this.ib1.setOnClickListener(negativeListener);
		this.ib2.setOnClickListener(negativeListener);
		this.ib3.setOnClickListener(negativeListener);
		this.ib4.setOnClickListener(positiveListener);
		this.ib5.setOnClickListener(positiveListener);		
		
		positiveFeedbackIB = (Button) findViewById(R.id.ok);
		positiveFeedbackIB.setOnClickListener(positiveListener);

		negativeFeedbackIB = (Button) findViewById(R.id.cancel);
		negativeFeedbackIB.setOnClickListener(negativeListener);
		super.onFinishInflate();
	}
	
	private OnClickListener positiveListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mListener.onPositiveFeedbackClicked();
			// The market message is a format string, and its placeholder is filled with the app
			// name.
			String redirection_msg = String.format(mContext.getText(R.string.redirection_to_market).toString(),mContext.getText(R.string.app_name).toString());
			showRedirectionInfo(redirection_msg);
		}
	};

	private OnClickListener negativeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mListener.onNegativeFeedbackClicked();
			String redirection_msg = mContext.getText(R.string.redirection_to_feedback).toString();
			showRedirectionInfo(redirection_msg);
		}
	};
	
	/**
	 * Replace faces row by text message with redirection info
	 * @param message - message to show
	 */
	public void showRedirectionInfo(String message){
		// Hiding facesRow removes the face buttons, so no second rating can be given from them;
		// the OK and Cancel buttons are not hidden here.
		this.facesRow.setVisibility(View.GONE);
		this.mTextView.setText(message);
		this.mTextView.setVisibility(View.VISIBLE);
	}
	
	
	public void setListener (PushFeedbackContentListener listener) {
		this.mListener = listener;
	}
	
	@Override
	public void setNotificationContentFromIntent(Intent intent) {
		
		// The intent is ignored; showing feedback content only triggers the notification sound.
		VippieApplication.getSipManager().getAudioManager().playNotification();
		
	}

	@Override
	protected int getNotificationLayout() {
		return R.layout.push_notification_feedback_content;
	}
}
