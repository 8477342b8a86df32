/*
 * The video stack calls renderFrame on its own thread, and start and stop register and clear this
 * view as its render listener. The view's monitor guards the started and receiving flags, the
 * reused frame bitmap and the surface flag. The surface callbacks take the same lock, so the ready
 * flag cannot change in the middle of a draw. Each frame moves the interruption timer on the
 * main-looper handler, so it fires only after a gap in frames.
 */
package com.dalromex.vcall.dialer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalvatra.pjsipwrapper.PJSIPVideo;
import com.jalvatra.util.Log;

/**
 * Shows the remote video. While started it takes the frames the video stack renders (ARGB
 * pixels) and draws each one scaled into its surface. The listener hears when frames start
 * arriving and when none came for INTERRUPTION_TIMEOUT ms.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback,
		PJSIPVideo.IncomingVideoFrameListener {

	public interface IVideoViewListener {
		void onIncomingVideoReceived();

		void onIncomingVideoInterrupted();
	}

	private static final long INTERRUPTION_TIMEOUT = 3000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Rect mDestination = new Rect();
	private IVideoViewListener mListener;
	private Bitmap mFrame;
	private boolean mSurfaceReady;
	private boolean mStarted;
	private boolean mReceiving;

	/**
	 * Runs on the main thread. Clearing mReceiving makes the next frame count as a first frame
	 * again, so a resumed stream reports onIncomingVideoReceived. The listener is called outside
	 * the lock.
	 */
	private final Runnable mInterruption = new Runnable() {
		@Override
		public void run() {
			synchronized (VideoView.this) {
				if (!mReceiving) {
					return;
				}
				mReceiving = false;
			}
			IVideoViewListener listener = mListener;
			if (listener != null) {
				listener.onIncomingVideoInterrupted();
			}
		}
	};

	public VideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getHolder().addCallback(this);
	}

	public void setListener(IVideoViewListener listener) {
		mListener = listener;
	}

	public synchronized void start() {
		if (!mStarted) {
			mStarted = true;
			// Resetting this makes the first frame after each start report
			// onIncomingVideoReceived.
			mReceiving = false;
			PJSIPVideo.setVideoRenderListener(this);
		}
	}

	public void stop() {
		synchronized (this) {
			if (!mStarted) {
				return;
			}
			mStarted = false;
			mReceiving = false;
			mFrame = null;
		}
		PJSIPVideo.setVideoRenderListener(null);
		// With the pending timer removed, no interruption is reported after stop.
		mHandler.removeCallbacks(mInterruption);
	}

	/** Called from the video stack's thread. */
	@Override
	public void renderFrame(int[] buffer, int width, int height) {
		boolean firstFrame;
		synchronized (this) {
			// A buffer with fewer than width*height pixels is dropped; for example, a 320x240
			// frame needs at least 76800 ints.
			if (!mStarted || buffer == null || width <= 0 || height <= 0 || buffer.length < width * height) {
				return;
			}
			firstFrame = !mReceiving;
			mReceiving = true;
			// The bitmap is reused while the size stays the same, and a new one is made when the
			// resolution changes.
			if (mFrame == null || mFrame.getWidth() != width || mFrame.getHeight() != height) {
				mFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			mFrame.setPixels(buffer, 0, width, 0, 0, width, height);
			if (mSurfaceReady) {
				drawFrame(mFrame);
			}
		}
		// Each frame pushes the timeout INTERRUPTION_TIMEOUT ms past itself.
		mHandler.removeCallbacks(mInterruption);
		mHandler.postDelayed(mInterruption, INTERRUPTION_TIMEOUT);
		if (firstFrame) {
			IVideoViewListener listener = mListener;
			if (listener != null) {
				listener.onIncomingVideoReceived();
			}
		}
	}

	/** Scales the frame into the surface keeping its aspect ratio, on a black background. */
	private void drawFrame(Bitmap frame) {
		SurfaceHolder holder = getHolder();
		Canvas canvas = null;
		try {
			canvas = holder.lockCanvas();
			if (canvas == null) {
				return;
			}
			int cw = canvas.getWidth();
			int ch = canvas.getHeight();
			// Example: a 1080x1920 canvas and a 640x480 frame give scale min(1.6875, 4) = 1.6875,
			// so w=1080 and h=810, and the destination is (0, 555, 1080, 1365).
			float scale = Math.min((float) cw / frame.getWidth(), (float) ch / frame.getHeight());
			int w = (int) (frame.getWidth() * scale);
			int h = (int) (frame.getHeight() * scale);
			mDestination.set((cw - w) / 2, (ch - h) / 2, (cw + w) / 2, (ch + h) / 2);
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(frame, null, mDestination, null);
		} catch (Exception e) {
			Log.w("VideoView error drawing frame: " + e);
		} finally {
			if (canvas != null) {
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	@Override
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
	}

	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Redraws the last frame, so a resized surface is not blank until the next frame arrives.
		if (mFrame != null) {
			drawFrame(mFrame);
		}
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
	}
}
