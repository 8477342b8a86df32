/*
 * Dialpad variant on the standard dialer layout whose setCustomView hides the hide-dialpad button
 * and turns off rate checks for all later key presses.
 */
package com.dalromex.vcall.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.dalromex.vcall.R;

public class DialpadContacts extends Dialpad {
	
	public DialpadContacts(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DialpadContacts(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dialer_dialpad;
	}
	
	public void setCustomView() {
		mHideDialpadButton.setVisibility(View.GONE);
		mCheckRateEnabled = false;
	}

}
