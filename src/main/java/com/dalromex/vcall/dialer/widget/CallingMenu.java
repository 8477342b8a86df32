package com.dalromex.vcall.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalromex.vcall.R;
import com.jalvatra.sip.ISipCall;

/**
 * In-call menu: the buttons CallingMenuContentFactory builds for the active call, laid out in
 * screens that scroll sideways, with one dot per screen under them. A release snaps the scroll to
 * the nearest screen.
 */
public class CallingMenu extends LinearLayout {

	/** Actions of the menu buttons; the comments give the button id of CallingMenuContentFactory. */
	public interface CallingMenuItemsListener {
		void onMuteToggle(); // 0

		void onHoldToggle(); // 1

		void onSpeakerToggle(); // 2

		void onAddCall(); // 3

		void onKeyPadShow(); // 4

		void onVideoToggle(); // 5

		void onConferenceToggle(); // 6

		void onBlindTransferCall(); // 7

		void onRecordToggle(); // 8

		void onSendMessage(); // 9

		void onAttendedTransferCall(); // 10
	}

	private CallingMenuContentFactory mContentFactory;
	private HorizontalScrollView mScrollView;
	private LinearLayout mDotsView;
	private int mCurrentScreen;

	public CallingMenu(Context context) {
		super(context);
		init(context);
	}

	public CallingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.calling_menu_view, this);
		mScrollView = (HorizontalScrollView) findViewById(R.id.calling_menu_menu_scroll_view);
		mDotsView = (LinearLayout) findViewById(R.id.calling_menu_dots_view);
		mContentFactory = new CallingMenuContentFactory(context);
		mScrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					snapToScreen();
					return true;
				}
				return false;
			}
		});
	}

	public void setListener(CallingMenuItemsListener listener) {
		if (mContentFactory != null) {
			mContentFactory.setMenuItemsListener(listener);
		}
	}

	/**
	 * Rebuilds the buttons for the given calls. Without a confirmed active call the factory keeps
	 * the buttons it built last.
	 */
	public void update(CallsList callsList, ISipCall activeCall) {
		if (mContentFactory == null) {
			return;
		}
		LinearLayout content = mContentFactory.getMenuContent(callsList, activeCall);
		mScrollView.removeAllViews();
		if (content != null) {
			mScrollView.addView(content);
		}
		int screens = mContentFactory.getMenuScreensCount();
		if (mCurrentScreen >= screens) {
			mCurrentScreen = Math.max(0, screens - 1);
		}
		updateDots(screens);
	}

	private void snapToScreen() {
		int width = mScrollView.getWidth();
		int screens = mContentFactory != null ? mContentFactory.getMenuScreensCount() : 0;
		if (width <= 0 || screens <= 0) {
			return;
		}
		mCurrentScreen = Math.min(screens - 1, (mScrollView.getScrollX() + width / 2) / width);
		mScrollView.smoothScrollTo(mCurrentScreen * width, 0);
		updateDots(screens);
	}

	/** One dot per screen; only the current screen's dot is fully opaque. No dots for one screen. */
	private void updateDots(int screens) {
		mDotsView.removeAllViews();
		if (screens < 2) {
			mDotsView.setVisibility(View.GONE);
			return;
		}
		mDotsView.setVisibility(View.VISIBLE);
		for (int i = 0; i < screens; i++) {
			ImageView dot = new ImageView(getContext());
			dot.setImageResource(R.drawable.calling_good_quality_dot);
			dot.setAlpha(i == mCurrentScreen ? 1.0f : 0.4f);
			dot.setPadding(4, 4, 4, 4);
			mDotsView.addView(dot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mContentFactory != null) {
			mContentFactory.destroy();
			mContentFactory = null;
		}
	}
}
