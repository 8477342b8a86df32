/*
 * Shows a video call: remote video fills the view and the local camera preview sits in a small
 * inset at its top-left. Visibility drives everything, as setVisibility and update start or stop
 * the preview, the remote video and the waiting spinner together. Remote video events reach
 * VideoViewListener, which sends messages to a Handler that shows or hides the spinner through
 * runOnUiThread. A camera change reruns onLayout to place the preview again. onFinishInflate wires
 * the views and the CameraManager, and onDetachedFromWindow releases them, leaving those fields
 * null.
 */
package com.dalromex.vcall.dialer.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.util.camera.CameraManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.util.Log;

@SuppressWarnings("deprecation")
public class VideoContent extends CallingContent {
	/**
	 * Message codes sent by VideoViewListener and handled by mHandler.
	 */
	private static final int MSG_VIDEO_RECEIVED = 0;
	private static final int MSG_VIDEO_INTERRUPTED = 1;

	@SuppressWarnings("unused")
	private ISipCall mCall;
	private Rect mPreviewRect = new Rect();
	private CameraPreview mCameraView;
	private VideoView mVideoView;
	private LinearLayout mTouchInterceptor;
	private ProgressBar mWaitingForVideoSpinner;
	private TextView mWaitingForVideoTextView;
	private CameraManager mCameraManager;

	private CameraPreviewListenerImpl mCameraPreviewListener = new CameraPreviewListenerImpl();

	private VideoViewListener mVideoViewListener = new VideoViewListener();

	/**
	 * Created with the view, so it is bound to the Looper of the thread that builds the view.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_VIDEO_RECEIVED:
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						hideWaitingForVideoSpinner();
					}
				});
				break;
			case MSG_VIDEO_INTERRUPTED:
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showWaitingForVideoSpinner();
					}
				});
				break;
			}
			super.handleMessage(msg);
		};
	};

	public VideoContent(Context context) {
		super(context);
	}

	public VideoContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// In the layout editor nothing is looked up and no camera is opened, so the fields stay
		// null.
		if (!this.isInEditMode()) {

			mVideoView = (VideoView) findViewById(R.id.calling_video_view);
			mVideoView.setListener(mVideoViewListener);

			mCameraView = (CameraPreview) findViewById(R.id.calling_camera_view);

			mTouchInterceptor = (LinearLayout) findViewById(R.id.calling_video_touch_interceptor);

			mWaitingForVideoSpinner = (ProgressBar) findViewById(R.id.calling_video_waiting_spinner);

			mWaitingForVideoTextView = (TextView) findViewById(R.id.calling_video_waiting_textView);

			mCameraManager = new CameraManager(getContext());
			mCameraManager.setListener(mCameraPreviewListener);
		}

	}

	public void setListener(View.OnClickListener listener) {
		// Does nothing before inflation or after detach, when the interceptor is null.
		if (mTouchInterceptor != null) {
			mTouchInterceptor.setOnClickListener(listener);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		Log.i("VideoContent onLayout()");
		mVideoView.layout(l, t, r, b);

		int width = mCameraView.getMeasuredWidth();
		int height = mCameraView.getMeasuredHeight();
		// The inset starts r/40 from the left and b/50 from the top, with the measured width and
		// height swapped. Example: l 0, r 720, b 1280, preview measured 200x150 gives (18,
		// 25)-(168, 225).
		mPreviewRect.set(r / 40 + l, b / 50, r / 40 + l + height, b / 50 + width);
		mCameraView.layout(mPreviewRect.left, mPreviewRect.top, mPreviewRect.right, mPreviewRect.bottom);

		mVideoView.layout(l, t, r, b);

	}

	@Override
	public void setVisibility(int visibility) {
		// Start or stop happens before the visibility change is applied.
		updateViews(visibility == View.VISIBLE);
		super.setVisibility(visibility);
	}

	@Override
	protected int getContentLayout() {
		return R.layout.calling_video_view;
	}

	@Override
	public void setCall(ISipCall call) {
		mCall = call;
	}

	/**
	 * Showing puts the camera surface above the video surface, starts both, and shows the spinner
	 * until a MSG_VIDEO_RECEIVED arrives. Hiding stops both and removes the spinner.
	 */
	private void updateViews(boolean visible) {
		if (visible) {
			mCameraView.setZOrderMediaOverlay(true);
			mCameraView.startPreview(mCameraManager);
			mCameraView.setVisibility(View.VISIBLE);

			mVideoView.start();
			mVideoView.setVisibility(View.VISIBLE);

			showWaitingForVideoSpinner();
		} else {
			mCameraView.stopPreview();
			mCameraView.setVisibility(View.GONE);

			mVideoView.stop();
			mVideoView.setVisibility(View.GONE);

			hideWaitingForVideoSpinner();
		}
	}

	void showWaitingForVideoSpinner() {
		mWaitingForVideoSpinner.setVisibility(View.VISIBLE);
		mWaitingForVideoTextView.setVisibility(View.VISIBLE);
	}

	void hideWaitingForVideoSpinner() {
		mWaitingForVideoSpinner.setVisibility(View.GONE);
		mWaitingForVideoTextView.setVisibility(View.GONE);
	}

	@Override
	public void update() {
		// Re-applies the current visibility, restarting or stopping preview and video to match it.
		updateViews(this.getVisibility() == View.VISIBLE);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mCall = null;

		if (mCameraView != null) {
			mCameraView = null;
		}

		mCameraPreviewListener = null;

		if (mVideoView != null) {
			mVideoView.stop();
			mVideoView = null;
		}
		mVideoViewListener = null;

		if (mTouchInterceptor != null) {

			mTouchInterceptor.setOnClickListener(null);
			mTouchInterceptor = null;
		}
		// mCameraManager is used without a null check, so this relies on onFinishInflate having
		// created it outside edit mode.
		mCameraManager.setListener(null);
		mCameraManager.close();
		mCameraManager = null;
	}

	/**
	 * Turns video events into handler messages, so callbacks from any thread end up changing the
	 * spinner on the UI thread.
	 */
	private class VideoViewListener implements VideoView.IVideoViewListener {
		@Override
		public void onIncomingVideoReceived() {
			mHandler.sendEmptyMessage(MSG_VIDEO_RECEIVED);
		}

		@Override
		public void onIncomingVideoInterrupted() {
			mHandler.sendEmptyMessage(MSG_VIDEO_INTERRUPTED);
		}
	}

	private class CameraPreviewListenerImpl implements CameraManager.CameraPreviewListener {
		@Override
		public void onCameraSelected() {
			// Reruns the layout with the current bounds so the inset is computed again from the
			// preview's measured size.
			VideoContent.this.onLayout(false, VideoContent.this.getLeft(), VideoContent.this.getTop(),
					VideoContent.this.getRight(), VideoContent.this.getBottom());
		}
	}

	public void switchCamera() {
		// Needs mCameraManager, which is null in edit mode and after detach.
		mCameraManager.switchCamera();
	}

	public boolean isCameraSwitchAvailable() {
		return mCameraManager.isCameraSwitchAvailable();
	}
}
