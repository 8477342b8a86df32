/*
 * Animates a three-frame image by posting delayed messages to a Handler; each message advances
 * mState and decodes the matching bitmap. start decodes the current frame and ticks once, and
 * every tick schedules the next one. The chain runs until stop removes the pending message, and
 * detaching or becoming not visible stops it. Subclasses change the frames by overriding
 * updateImageResourceForState and change the pacing through the delay fields.
 */
package com.dalromex.vcall.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dalromex.vcall.R;
import com.jalvatra.util.Log;

/**
 * Changes following images to indicate that call/message is being sent
 * @sa R.drawable.ic_sending1 
 * @sa R.drawable.ic_sending2
 * @sa R.drawable.ic_sending3
 *
 */
public class SendingIndicator extends ImageView {

	public static final int UPDATE_DELAY_DEFAULT = 1000;

	private static final int UPDATE_MSG_ID = 1;

	protected Context mContext;

	protected Bitmap mImageHolder;

	/** Image animation speed in ms */
	protected int mUpdateDelay = UPDATE_DELAY_DEFAULT;
	/** Image animation speed in ms. Used when the last image is being shown. */
	protected int mUpdateDelayLonger = UPDATE_DELAY_DEFAULT;
	/** Current animation state. Indicates image that should be used. */
	protected int mState = 1;
	/**
	 * Bound to the looper of the thread that constructs the view.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPDATE_MSG_ID :
					tick();
					Log.d("ZMiana stanu na " + mState);
			}
		}

	};

	public SendingIndicator(Context context) {
		super(context);
		mContext = context;
		updateImageResourceForState();
	}

	public SendingIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		updateImageResourceForState();
	}

	public SendingIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		updateImageResourceForState();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The bitmap is drawn unscaled at the top-left, then any drawable set on the image view is
		// drawn over it.
		canvas.drawBitmap(mImageHolder, 0, 0, null);
		super.onDraw(canvas);
		Log.d("Odmalowuje indicator");
	}

	@Override
	protected void onDetachedFromWindow() {
		stop();
		super.onDetachedFromWindow();
	}

	public void restart() {
		stop();
		// After the reset to 1, the first tick immediately moves to frame 2.
		mState = 1;
		start();
	}

	public void start() {
		// A pending update means the chain is already active, so a second call does not start a
		// parallel one.
		if (!isRunning()) {
			updateImageResourceForState();
			tick();
		}
	}

	public void stop() {
		if (mHandler != null) {
			mHandler.removeMessages(UPDATE_MSG_ID);
		}
	}

	private boolean isRunning() {
		return mHandler.hasMessages(UPDATE_MSG_ID);
	}

	protected void updateImageResourceForState() {
		Resources res = mContext.getResources();
		switch (mState) {
			case 1:
		 		mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_sending1);
		 		break;
			case 2:
				mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_sending2);
				break;
			case 3:
				mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_sending3);
				break;
			default:
				mImageHolder = BitmapFactory.decodeResource(res, R.drawable.ic_sending1);
				break;
		}
	}
	
	private void tick() {
		// Traced from start: frames 2 and 3 each show for mUpdateDelay, then frame 1 shows for
		// mUpdateDelayLonger before frame 2 again. A state outside 1 to 3 schedules nothing, which
		// ends the animation.
		switch (mState) {
			case 1:
				mState = 2;
				scheduleUpdate(mUpdateDelay);
				break;
			case 2:
				mState = 3;
				scheduleUpdate(mUpdateDelay);
				break;
			case 3:
				mState = 1;
				scheduleUpdate(mUpdateDelayLonger);
				break;
		}
		updateImageResourceForState();
		invalidate();
	}

	public void setUpdateDelay(int updateDelay) {
		// Leaves mUpdateDelayLonger unchanged.
		mUpdateDelay = updateDelay;
	}

	private void scheduleUpdate(int delayMs) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(UPDATE_MSG_ID);
			mHandler.sendMessageDelayed(msg, delayMs);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		// Becoming visible again does not restart the animation; start must be called.
		if (visibility != View.VISIBLE) {
			stop();
		}
		super.setVisibility(visibility);
	}

}
