/*
 * Shows a payment-required notice whose top-up button reports onPaymentRequired to the listener;
 * nothing is read from the intent.
 */
package com.dalromex.vcall.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.dalromex.vcall.R;
import com.dalromex.vcall.widget.Button;

public class PushPaymentRequiredContent extends PushNotificationContent {
	/**
	 * Must be set through setListener before top-up is tapped, because the handler calls it
	 * without a null check.
	 */
	PushPaymentContentListener mListener;
	
	/**
	 * This Button is the app's own widget class from com.dalromex.vcall.widget, not
	 * android.widget.Button.
	 */
	Button mTopup;
	
	Button mClose;
	
	Context mContext;
	public PushPaymentRequiredContent(Context context) {
		super(context);
		this.mContext = context;
	}
	public PushPaymentRequiredContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}
	public PushPaymentRequiredContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	public void setListener(PushPaymentContentListener listener) {
		mListener = listener;
	}
	
	@Override
	protected int getNotificationLayout() {
		return R.layout.push_notification_payment_required;
	}

	/**
	 * Nothing is taken from the intent; all content comes from the layout.
	 */
	@Override
	public void setNotificationContentFromIntent(Intent intent) {
		
	}
	
	@Override
	protected void onDetachedFromWindow() { 
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onFinishInflate()  {
		// Both buttons are optional and are wired only when found. The close button's handler has
		// an empty body, so tapping it runs nothing in this class.
		mTopup = (Button) findViewById(R.id.push_payment_top_up_button);
		if (mTopup != null) {
			mTopup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onPaymentRequired();
				}
			});
		}
		mClose = (Button) findViewById(R.id.push_payment_close_button);
		if (mClose !=null) {
			mClose.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
		}
		super.onFinishInflate();
	}
	
	public interface PushPaymentContentListener {
		public void onPaymentRequired();
	}
}
