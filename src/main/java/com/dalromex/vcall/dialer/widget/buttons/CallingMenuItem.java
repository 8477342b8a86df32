package com.dalromex.vcall.dialer.widget.buttons;

import android.content.Context;
import android.view.Gravity;

/**
 * One button of the in-call menu. The button id tells the menu which action a click performs
 * (see CallingMenuContentFactory).
 */
public class CallingMenuItem extends android.widget.Button {

	private int mButtonId = -1;

	public CallingMenuItem(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
	}

	public void setButtonId(int buttonId) {
		mButtonId = buttonId;
	}

	public int getButtonId() {
		return mButtonId;
	}
}
