/*
 * Drives a title bar view: it finds the typing indicator and presence label inside the view and
 * hides the indicator at first. It then shows and animates the indicator on demand and switches
 * the bar between a blue drawable with a white title and plain colors.
 */
package com.dalromex.vcall.messages;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.widget.SendingIndicator;

public class CustomActivityTitle extends com.dalromex.vcall.contacts.CustomActivityTitle {

	private SendingIndicator mTyping;
	private TextView mPresenceText;
	private Context mContext;
	private RelativeLayout mBackground;
	
	/**
	 * The view must be a RelativeLayout containing activity_title_typing and
	 * activity_title_presence, or the casts fail; this variant reads resources through the
	 * application context.
	 */
	public CustomActivityTitle(View view) {
		super(view);
		mContext = VippieApplication.getContext();
		
		mTyping = (SendingIndicator) view.findViewById(R.id.activity_title_typing);
		mPresenceText = (TextView) view.findViewById(R.id.activity_title_presence);
		
		mBackground = (RelativeLayout) view;
		
		mTyping.setVisibility(View.GONE);
	}
	
	/**
	 * Same setup, but colors and drawables are resolved through the given context.
	 */
	public CustomActivityTitle(View view, Context context) {
		super(view);
		mContext = context;
		
		mTyping = (SendingIndicator) view.findViewById(R.id.activity_title_typing);
		mPresenceText = (TextView) view.findViewById(R.id.activity_title_presence);
		
		mBackground = (RelativeLayout) view;
		
		mTyping.setVisibility(View.GONE);
	}
	
	public void startTyping() {
		mTyping.setVisibility(View.VISIBLE);
		mTyping.start();
	}
	
	public void stopTyping() {
		mTyping.setVisibility(View.GONE);
		mTyping.stop();
	}
	
	public void setPresenceText(String text) {
		mPresenceText.setText(text);
	}
	
	/**
	 * mTitle comes from the parent class; enabled uses the blue_bg drawable with white text, and
	 * disabled uses the on_bg_color2 and on_bg_color pair.
	 */
	public void setEmptyBackgroundEnabled(boolean enabled) {
		if (enabled) {
			mBackground.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.blue_bg));
			mTitle.setTextColor(mContext.getResources().getColor(R.color.white));
		}
		else {
			mBackground.setBackgroundColor(mContext.getResources().getColor(R.color.on_bg_color2));
			mTitle.setTextColor(mContext.getResources().getColor(R.color.on_bg_color));
		}
	}
}
