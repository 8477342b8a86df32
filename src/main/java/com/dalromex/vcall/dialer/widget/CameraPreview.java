/*
 * Shows a camera preview on a 4:3 surface whose surface events go to a CameraManager. startPreview
 * registers the manager as a SurfaceHolder callback unless it is already recording, and
 * stopPreview stops recording and unregisters it. stopPreview also runs on detach.
 */
package com.dalromex.vcall.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalromex.vcall.util.camera.CameraManager;

public class CameraPreview extends SurfaceView {

	private int mWidth = 0;
	private int mHeight = 0;

	private CameraManager mCameraManager;

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops recording and unregisters before the view leaves the window.
		stopPreview();
		super.onDetachedFromWindow();
	}

	private void init() {
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is fixed on the first measure that yields nonzero values; later measure specs
		// are ignored.
		if (mWidth == 0 || mHeight == 0) {
			int specWdith = MeasureSpec.getSize(widthMeasureSpec);
			int specHeight = MeasureSpec.getSize(heightMeasureSpec);

			// 4:3 preview taking 3/8 of the available width
			mWidth = specWdith * 3 / 8;
			mHeight = mWidth * 3 / 4;
			if (mHeight > specHeight) {
				mHeight = specHeight;
				mWidth = mHeight * 4 / 3;
			}
		}
		setMeasuredDimension(mWidth, mHeight);
	}

	public void startPreview(CameraManager cameraManager) {
		mCameraManager = cameraManager;
		// A manager that is already recording is stored but not registered, so a later stopPreview
		// still stops it.
		if (mCameraManager != null && !mCameraManager.isRecording()) {
			getHolder().addCallback(mCameraManager);
		}
	}

	public void stopPreview() {
		if (mCameraManager != null) {
			mCameraManager.stopRecording();
			getHolder().removeCallback(mCameraManager);
			mCameraManager = null;
		}
	}

}
