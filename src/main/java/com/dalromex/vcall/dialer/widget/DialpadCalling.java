/*
 * Dialpad variant that inflates the calling_dialpad layout instead of dialer_dialpad and keeps all
 * of Dialpad's key, sound and rate-check behaviour.
 */
package com.dalromex.vcall.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.dalromex.vcall.R;

public class DialpadCalling extends Dialpad {

	public DialpadCalling(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DialpadCalling(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.calling_dialpad;
	}
	

}
