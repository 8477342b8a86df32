/*
 * A Gallery that slows flings by dividing the horizontal fling velocity before Gallery handles it,
 * and that can turn flinging off entirely.
 */
package com.dalromex.vcall.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Slow gallery. By default has a divider set to a value greater than 1, 
 * therefore swipes are slower. 
 *
 */
public class SlowGallery extends Gallery {
	
	public static final int GALLERY_DIVIDER_DEFAULT = 1;
	public static final int GALLERY_DIVIDER_SLOW = 4;
	public static final int GALLERY_DIVIDER_VERY_SLOW = 8;

	/**
	 * With the default of 4, a 2000 px/s horizontal fling reaches Gallery as 500 px/s, while
	 * vertical velocity passes unchanged.
	 */
	private int mFlingVelocityDivider = GALLERY_DIVIDER_SLOW;
	private boolean mFlingMoreThanOne = true;


	public SlowGallery(Context context) {
		super(context);
	}

	public SlowGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlowGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setFlingMoreThanOne(boolean flingMoreThanOne) {
		mFlingMoreThanOne = flingMoreThanOne;
	}

	public void setFlingVelocityDivider(int flingVelocityDivider) {
		mFlingVelocityDivider = flingVelocityDivider;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// When mFlingMoreThanOne is false, the fling is reported as unhandled and Gallery never
		// receives it.
		return mFlingMoreThanOne ? super.onFling(e1, e2, velocityX / (float) mFlingVelocityDivider, velocityY) : false;
	}

	

}
