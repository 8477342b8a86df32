package com.dalromex.vcall.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalromex.vcall.widget.Button;

/**
 * Dial pad backspace. A tap removes the last character of the number view, a long press clears
 * it.
 */
public class BackspaceButton extends Button {

	private TextView mTextView;
	private boolean mLongClicked;

	public BackspaceButton(Context context) {
		super(context);
	}

	public BackspaceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BackspaceButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView textView) {
		mTextView = textView;
	}

	@Override
	public void actionDown() {
		mLongClicked = false;
		super.actionDown();
	}

	@Override
	public void actionUp() {
		super.actionUp();
		if (!mLongClicked && mTextView != null) {
			CharSequence text = mTextView.getText();
			if (text.length() > 0) {
				mTextView.setText(text.subSequence(0, text.length() - 1));
			}
		}
	}

	@Override
	public boolean actionLongClick() {
		if (mTextView != null) {
			mLongClicked = true;
			mTextView.setText("");
			return true;
		}
		return super.actionLongClick();
	}
}
