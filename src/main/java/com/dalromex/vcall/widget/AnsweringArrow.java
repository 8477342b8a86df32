/*
 * Animates a three-frame arrow using SendingIndicator's handler-driven frame cycle, changing only
 * the timings and which drawable is decoded for each state. Each time the superclass asks for the
 * current frame, the arrow bitmap is decoded. When a positive rotation was set, the decoded bitmap
 * is then replaced by a rotated copy. The superclass constructor decodes the first frame before
 * the delays below are assigned.
 */
package com.dalromex.vcall.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;

import com.dalromex.vcall.R;

/**
 * Changes following images to indicate some processing:
 * @sa R.drawable.ic_arrow_1 
 * @sa R.drawable.ic_arrow_2
 * @sa R.drawable.ic_arrow_3
 *
 */
public class AnsweringArrow extends SendingIndicator {
	
	public static final int UPDATE_DELAY_ARROW = 700;
	/** Arrow animation image rotation */
	private int mRotation = 0;
	
	public AnsweringArrow(Context context) {
		super(context);
		mUpdateDelay = UPDATE_DELAY_ARROW;
		// Used when state 3 wraps back to 1, giving 700 + 300 = 1000 ms.
		mUpdateDelayLonger = UPDATE_DELAY_ARROW + 300; 
	}

	public AnsweringArrow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mUpdateDelay = UPDATE_DELAY_ARROW;
		mUpdateDelayLonger = UPDATE_DELAY_ARROW + 300; 
	}

	public AnsweringArrow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mUpdateDelay = UPDATE_DELAY_ARROW;
		mUpdateDelayLonger = UPDATE_DELAY_ARROW + 300; 
	}
	
	/* (non-Javadoc)
	 * @see com.dalromex.vcall.widget.SendingIndicator#updateImageResourceForState()
	 */
	protected void updateImageResourceForState() {
		Resources res = mContext.getResources();
		switch (mState) {
			case 1:
		 		mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_1);
		 		break;
			case 2:
				mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_2);
				break;
			case 3:
				mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_3);
				break;
			default:
				// Any state outside 1 to 3 shows the last arrow frame.
				mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_arrow_3);
				break;
		}
		// A new rotation only takes effect the next time a frame is decoded, because setRotation
		// neither redraws nor re-decodes.
		if (mRotation > 0) {
			rotate();
		}
	}

	private void rotate() {
         Matrix matrix = new Matrix();
         matrix.postRotate(mRotation);
         Bitmap rotatedBitmap = Bitmap.createBitmap(mImageHolder, 0, 0, mImageHolder.getWidth(), mImageHolder.getHeight(), matrix, true); 
         mImageHolder = rotatedBitmap;
 	}

	public void setRotation(int rotation) {
		mRotation = rotation;
	}
}
