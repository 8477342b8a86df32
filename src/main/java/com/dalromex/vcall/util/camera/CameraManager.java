/*
 * Opens one camera while a preview surface exists and passes each preview frame, with its size and
 * rotation, to PJSIPVideo.onFrameCaptured. The SurfaceHolder callbacks drive the lifecycle:
 * surfaceCreated and surfaceChanged store the holder and start the preview, while surfaceDestroyed
 * and close stop it and drop the holder. The chosen camera index is kept across restarts, so
 * switchCamera stops the preview and starts it again on the next index. The camera and holder
 * fields are changed only inside methods synchronized on the instance.
 */
package com.dalromex.vcall.util.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.jalvatra.pjsipwrapper.PJSIPVideo;
import com.jalvatra.util.Log;

/**
 * Drives the camera for the preview surface of a video call: the camera is opened when the
 * surface is created and released when it goes, and every preview frame is passed to the video
 * stack. The front camera is taken first when the device has one.
 */
@SuppressWarnings("deprecation")
public class CameraManager implements SurfaceHolder.Callback {

	/**
	 * Called after a camera has been opened and its preview started; it is not called when opening
	 * fails.
	 */
	public interface CameraPreviewListener {
		void onCameraSelected();
	}

	private final Context mContext;
	private CameraPreviewListener mListener;
	private SurfaceHolder mHolder;
	private Camera mCamera;
	/**
	 * Index of the camera to use; -1 until getCameraId picks one, then kept so restarts stay on
	 * the same camera.
	 */
	private int mCameraId = -1;
	/**
	 * Rotation in degrees, 0 to 359, computed in startRecording and passed with every frame.
	 */
	private int mFrameRotation;
	private int mPreviewWidth;
	private int mPreviewHeight;

	public CameraManager(Context context) {
		mContext = context;
	}

	public void setListener(CameraPreviewListener listener) {
		mListener = listener;
	}

	/**
	 * startRecording releases the camera again on any failure, so a held camera means the preview
	 * was started.
	 */
	public synchronized boolean isRecording() {
		return mCamera != null;
	}

	public boolean isCameraSwitchAvailable() {
		return Camera.getNumberOfCameras() > 1;
	}

	/** Moves to the next camera; a running preview restarts on it. */
	public synchronized void switchCamera() {
		int count = Camera.getNumberOfCameras();
		if (count < 2) {
			return;
		}
		// getCameraId runs first so an unset index resolves before advancing. Example: two cameras
		// with the front one at index 1 gives (1 + 1) % 2 = 0.
		mCameraId = (getCameraId() + 1) % count;
		// A closed camera is not reopened here; the new index applies at the next startRecording.
		if (mCamera != null) {
			stopRecording();
			startRecording();
		}
	}

	public synchronized void stopRecording() {
		if (mCamera != null) {
			try {
				// The callback is cleared first so no more frames reach the video stack; a failure
				// here is logged and release still runs.
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
			} catch (Exception e) {
				Log.w("CameraManager error stopping preview: " + e);
			}
			mCamera.release();
			mCamera = null;
		}
	}

	/** Releases the camera and forgets the surface. */
	public synchronized void close() {
		stopRecording();
		mHolder = null;
	}

	private int getCameraId() {
		// Stays 0 when no camera faces the front.
		if (mCameraId < 0) {
			mCameraId = 0;
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0, n = Camera.getNumberOfCameras(); i < n; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					mCameraId = i;
					break;
				}
			}
		}
		return mCameraId;
	}

	private synchronized void startRecording() {
		// Does nothing when a camera is already open, no surface has been supplied, or the device
		// has no camera.
		if (mCamera != null || mHolder == null || Camera.getNumberOfCameras() == 0) {
			return;
		}
		int cameraId = getCameraId();
		try {
			mCamera = Camera.open(cameraId);
			int displayRotation = getDisplayRotation();
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			// Front cameras add the display rotation and set the inverse display orientation:
			// sensor 270 at display 0 gives 270 and orientation 90. A back camera with sensor 90
			// at display 270 gives (90 - 270 + 360) % 360 = 180.
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				mFrameRotation = (info.orientation + displayRotation) % 360;
				mCamera.setDisplayOrientation((360 - mFrameRotation) % 360);
			} else {
				mFrameRotation = (info.orientation - displayRotation + 360) % 360;
				mCamera.setDisplayOrientation(mFrameRotation);
			}
			// Kept in fields because the frame callback reads them for every frame.
			Camera.Size size = mCamera.getParameters().getPreviewSize();
			mPreviewWidth = size.width;
			mPreviewHeight = size.height;
			mCamera.setPreviewDisplay(mHolder);
			mCamera.setPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					PJSIPVideo.onFrameCaptured(data, mPreviewWidth, mPreviewHeight, mFrameRotation);
				}
			});
			mCamera.startPreview();
			Log.d("CameraManager preview started on camera " + cameraId);
		} catch (Exception e) {
			Log.e("CameraManager error starting camera " + cameraId + ": " + e);
			stopRecording();
			return;
		}
		// Copied to a local because setListener is not synchronized and could clear the field
		// between the check and the call.
		CameraPreviewListener listener = mListener;
		if (listener != null) {
			listener.onCameraSelected();
		}
	}

	/**
	 * Display rotation constants mapped to degrees; any other value counts as 0.
	 */
	private int getDisplayRotation() {
		WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		switch (windowManager.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	@Override
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		startRecording();
	}

	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mHolder = holder;
		// A size change does not restart a running preview.
		if (mCamera == null) {
			startRecording();
		}
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		stopRecording();
		mHolder = null;
	}
}
