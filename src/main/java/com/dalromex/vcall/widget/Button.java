package com.dalromex.vcall.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.AttributeSet;

import com.jalvatra.util.Log;

public class Button extends android.widget.Button {

	/** Default time of a vibration */
	public static final int DEFAULT_VIBRATION_TIME = 30;
	/** Vibrator shared between all buttons */
	private static Vibrator sVibrator;
	/** Number of buttons currently attached to a window */
	private static int sAttachedCount;

	/** Indicates if button was cancelled and other actions should not be called/used. */
	private boolean mCancel;
	/** Index of a SoundPool to play */
	private int mSoundIdx = -1;

	public Button(Context context) {
		super(context);
	}

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Button(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Index 0 is the left compound drawable and 2 the right one. With no text, padding centres
		// the icon: w = 100 and an icon 40 wide give padding 30.
		Drawable[] mDrawables = getCompoundDrawables(); 
		if (mDrawables[0] != null && this.length() <= 0) {
			setPadding((w - mDrawables[0].getIntrinsicWidth())/2, getPaddingTop(), getPaddingRight(), getPaddingBottom());
		} else if (mDrawables[2] != null && this.length() <= 0) {
			setPadding(getPaddingLeft(), getPaddingTop(), (w - mDrawables[2].getIntrinsicWidth())/2, getPaddingBottom());
		}
    }

	public void setSoundIndex(int index) {
		mSoundIdx = index;
	}

	protected void vibrate() {
		Vibrator vibrator = getVibrator();
		if (vibrator != null) {
			vibrator.vibrate(getVibrationTime());
		}
	}
	
	protected void sound() {
		SoundPool soundPoll = getSoundPool();
		// Sound plays only if a subclass returns a pool, because the base getSoundPool() returns
		// null. SoundPool.play returns 0 on failure.
		if (soundPoll != null && mSoundIdx >=0) {
			int succes = soundPoll.play(mSoundIdx, 1, 1, 1, 0, 1);
			Log.e("Button: sound played 0->failed, was: " + succes);
		}
		else {
			Log.e("Button error playing button sound " + soundPoll + mSoundIdx);
		}
	}

	public void actionDown() {
		// Each new press starts uncancelled, so a cancel affects only the current press.
		mCancel = false;

		vibrate();
		sound();
	}
	
	public void actionUp() {
		// do nothing
	}
	
	public void actionCancel() {
		mCancel = true;
	}

	public boolean isCanceled() {
		return mCancel;
	}
	
	/**
	 * 
	 * @return True if Long-press was handled.
	 */
	public boolean actionLongClick() {
		return false;
	}

	/**
	 * The vibrator is static and shared by every Button instance.
	 */
	public static void setVibrator(Vibrator vibrator) {
		sVibrator = vibrator;
	}

	public Vibrator getVibrator() {
		return sVibrator;
	}

	public int getVibrationTime() {
		return DEFAULT_VIBRATION_TIME;
	}

	public SoundPool getSoundPool() {
		return null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		sAttachedCount++;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		setOnTouchListener(null);
		setOnClickListener(null);
		setOnLongClickListener(null);
		// Detaching the last attached button clears the shared vibrator for all buttons. setVibrator must be
		// called again before vibration works.
		if (sAttachedCount > 0) {
			sAttachedCount--;
		}
		if (sAttachedCount == 0) {
			sVibrator = null;
		}
	}
}
