package com.dalromex.vcall.dialer.widget.buttons;

import android.content.Context;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalromex.vcall.widget.Button;

/**
 * Dial pad key. A tap types the first of its characters into the number view, a long press the
 * second one (for example "+" on the 0 key). Keys with one character leave the long press to
 * the dial pad.
 */
public class DialpadButton extends Button {

	private static final String FONT_FAMILY = "sans-serif-light";

	private TextView mTextView;
	private String[] mCharacters = new String[0];
	private SoundPool mSoundPool;
	private boolean mLongClicked;

	public DialpadButton(Context context) {
		super(context);
	}

	public DialpadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DialpadButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Gives a text view the light face the dial pad number uses. */
	public static void setVippieLikeFont(TextView textView) {
		if (textView != null) {
			textView.setTypeface(Typeface.create(FONT_FAMILY, Typeface.NORMAL));
		}
	}

	public void setTextView(TextView textView) {
		mTextView = textView;
	}

	public void setCharacters(String[] characters) {
		mCharacters = (characters != null) ? characters : new String[0];
	}

	public void setSoundPool(SoundPool soundPool) {
		mSoundPool = soundPool;
	}

	@Override
	public SoundPool getSoundPool() {
		return mSoundPool;
	}

	@Override
	public void actionDown() {
		mLongClicked = false;
		super.actionDown();
	}

	/** The character is typed on release, unless a long press already typed the second one. */
	@Override
	public void actionUp() {
		super.actionUp();
		if (!mLongClicked && mCharacters.length > 0) {
			type(mCharacters[0]);
		}
	}

	@Override
	public boolean actionLongClick() {
		if (mCharacters.length > 1) {
			mLongClicked = true;
			type(mCharacters[1]);
			return true;
		}
		return super.actionLongClick();
	}

	private void type(String character) {
		if (mTextView != null && character.length() > 0) {
			mTextView.append(character);
		}
	}
}
