/*
 * Pages through an adapter by laying its children side by side, each as wide as the view, and
 * scrolling horizontally between them. Only the pages from the current index minus mSideBuffer to
 * the current index plus mSideBuffer exist as children; mFirstPosition maps child indices to
 * adapter positions. rebuild recreates this window when the current page or the adapter's data
 * changes. On release a drag calls snapToScreen, which starts a Scroller animation; computeScroll
 * follows it and, once it ends, commits the new page, rebuilds the window and notifies the
 * indicator and listener. Scroll values are local to the window, so onScrollChanged adds
 * mFirstPosition * width before passing them to the indicator.
 */
package com.dalromex.vcall.widget.viewflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.dalromex.vcall.R;

/**
 * Shows one view of its adapter at a time, full width, and pages to the next or previous one when
 * the user swipes sideways. Only the shown view and "sidebuffer" views on each side (attribute
 * ViewFlow_sidebuffer, default 2) are built. A CircleFlowIndicator shows which page is shown, and
 * a ViewSwitchListener is told when the shown page changes.
 */
public class ViewFlow extends AdapterView<Adapter> {

	/**
	 * Told when another page has become the shown one.
	 */
	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private static final int DEFAULT_SIDE_BUFFER = 2;
	/**
	 * Horizontal speed in pixels per second above which a release moves one page, however little
	 * of it was dragged.
	 */
	private static final int SNAP_VELOCITY = 1000;
	/**
	 * Marks that computeScroll has no pending snap to commit.
	 */
	private static final int INVALID_SCREEN = -1;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	/**
	 * At least 1, so each side keeps a neighbouring page when the adapter has one.
	 */
	private final int mSideBuffer;
	private final Scroller mScroller;
	private final int mTouchSlop;
	private final int mMaximumVelocity;
	private VelocityTracker mVelocityTracker;
	private int mTouchState = TOUCH_STATE_REST;
	private float mLastMotionX;

	private Adapter mAdapter;
	private int mCurrentAdapterIndex;
	/**
	 * Adapter position of the first child.
	 */
	private int mFirstPosition;
	/**
	 * Child index that the running snap ends on, or INVALID_SCREEN.
	 */
	private int mNextScreen = INVALID_SCREEN;

	private CircleFlowIndicator mIndicator;
	private ViewSwitchListener mViewSwitchListener;

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild(true);
		}

		@Override
		public void onInvalidated() {
			rebuild(true);
		}
	};

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		int sideBuffer = DEFAULT_SIDE_BUFFER;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewFlow);
			sideBuffer = a.getInt(R.styleable.ViewFlow_sidebuffer, DEFAULT_SIDE_BUFFER);
			a.recycle();
		}
		mSideBuffer = Math.max(1, sideBuffer);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Shows the adapter's first page.
	 */
	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		mCurrentAdapterIndex = 0;
		// Old children are removed first so rebuild cannot reuse views that belong to the previous
		// adapter.
		removeAllViewsInLayout();
		rebuild(false);
	}

	@Override
	public View getSelectedView() {
		// Null when the current page has no child, as with an empty adapter.
		int index = mCurrentAdapterIndex - mFirstPosition;
		return (index >= 0 && index < getChildCount()) ? getChildAt(index) : null;
	}

	/**
	 * Shows the page at once, without scrolling.
	 */
	@Override
	public void setSelection(int position) {
		if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
			return;
		}
		// Cancels a running snap so computeScroll cannot later commit a different page.
		mScroller.forceFinished(true);
		mNextScreen = INVALID_SCREEN;
		mCurrentAdapterIndex = position;
		rebuild(false);
		notifySwitched();
	}

	public int getmCurrentAdapterIndex() {
		return mCurrentAdapterIndex;
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		mViewSwitchListener = listener;
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		mIndicator = indicator;
		// The indicator must not be null; it reads this flow's index and width at once.
		mIndicator.setViewFlow(this);
	}

	/**
	 * Builds the children for the pages around the current one, reusing the views of pages that
	 * stay. With dataChanged every view is asked from the adapter again.
	 */
	private void rebuild(boolean dataChanged) {
		// Old children are keyed by adapter position, so a page that stays in the window keeps its
		// view while its child index shifts. Example: with side buffer 2, moving from page 5 to
		// page 6 changes the window from 3..7 to 4..8; pages 4 to 7 are reused and only page 8 is
		// requested from the adapter.
		SparseArray<View> previous = new SparseArray<View>();
		for (int i = 0; i < getChildCount(); i++) {
			previous.put(mFirstPosition + i, getChildAt(i));
		}
		removeAllViewsInLayout();

		int count = mAdapter != null ? mAdapter.getCount() : 0;
		if (count == 0) {
			mCurrentAdapterIndex = 0;
			mFirstPosition = 0;
		} else {
			// Keeps the current page within the count after items were removed.
			mCurrentAdapterIndex = Math.min(mCurrentAdapterIndex, count - 1);
			mFirstPosition = Math.max(0, mCurrentAdapterIndex - mSideBuffer);
			int last = Math.min(count - 1, mCurrentAdapterIndex + mSideBuffer);
			for (int position = mFirstPosition; position <= last; position++) {
				View old = previous.get(position);
				// On a data change the old view is still handed over as convertView, so the
				// adapter can recycle it.
				View child = (old != null && !dataChanged) ? old : mAdapter.getView(position, old, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				}
				// Adding in layout avoids a layout request per child; the single requestLayout
				// below covers them all.
				addViewInLayout(child, -1, params, true);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Every child gets exactly the view's width, so pages start at multiples of it.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = heightMode == MeasureSpec.EXACTLY
				? heightMeasureSpec
				: MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), heightMode);

		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}

		// The exact height when one is given, otherwise the tallest child, capped by an AT_MOST
		// limit.
		int height = heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)
				: (heightMode == MeasureSpec.AT_MOST ? Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec)) : maxHeight);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, 0, left + width, child.getMeasuredHeight());
			left += width;
		}
		// The scroll is set only when no animation or drag is running, so a relayout mid-swipe
		// does not jump. After rebuild this brings the current page into view at child index
		// mCurrentAdapterIndex - mFirstPosition times the width.
		if (mScroller.isFinished() && mTouchState == TOUCH_STATE_REST) {
			scrollTo((mCurrentAdapterIndex - mFirstPosition) * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch that lands during a running snap is taken at once, so the user can catch the
			// moving page.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only horizontal movement beyond the touch slop takes the gesture from the children;
			// smaller moves leave taps to them.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return mTouchState == TOUCH_STATE_SCROLLING;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = ev.getX();
			mTouchState = TOUCH_STATE_SCROLLING;
			return true;

		case MotionEvent.ACTION_MOVE:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				int deltaX = (int) (mLastMotionX - ev.getX());
				mLastMotionX = ev.getX();
				// Dragging stays within the built window, from 0 to the start of the last child.
				int maxScroll = (getChildCount() - 1) * getWidth();
				int x = Math.max(0, Math.min(maxScroll, getScrollX() + deltaX));
				scrollTo(x, 0);
			}
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mTouchState == TOUCH_STATE_SCROLLING) {
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				int velocityX = (int) mVelocityTracker.getXVelocity();
				// Example: a release at +1500 px/s (finger moving right) on child 2 snaps to child
				// 1; a slow release at scroll 560 in a 360px view snaps to (560 + 180) / 360 = 2,
				// the nearest child.
				int currentScreen = mCurrentAdapterIndex - mFirstPosition;
				// Keeps the division below from failing on a zero width before layout.
				int width = Math.max(1, getWidth());
				if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
					snapToScreen(currentScreen - 1);
				} else if (velocityX < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
					snapToScreen(currentScreen + 1);
				} else {
					snapToScreen((getScrollX() + width / 2) / width);
				}
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mTouchState = TOUCH_STATE_REST;
			return true;
		}
		return false;
	}

	private void snapToScreen(int screen) {
		mNextScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int newX = mNextScreen * getWidth();
		int delta = newX - getScrollX();
		// The duration is 2ms per pixel of distance: 180px takes 360ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Each animation step scrolls and schedules another draw until the Scroller finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != INVALID_SCREEN) {
			// The snapped child index becomes an adapter position; rebuild then recentres the
			// window on it and the following layout scrolls to its child.
			int position = mFirstPosition + mNextScreen;
			mNextScreen = INVALID_SCREEN;
			// A snap back to the same page changes nothing and notifies no one.
			if (position != mCurrentAdapterIndex) {
				mCurrentAdapterIndex = position;
				rebuild(false);
				notifySwitched();
			}
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (mIndicator != null) {
			// in adapter space: page p starts at p * width
			int offset = mFirstPosition * getWidth();
			mIndicator.onScrolled(h + offset, v, oldh + offset, oldv);
		}
	}

	/**
	 * The indicator is told before the listener; both get the child now at the current page.
	 */
	private void notifySwitched() {
		View view = getSelectedView();
		if (mIndicator != null) {
			mIndicator.onSwitched(view, mCurrentAdapterIndex);
		}
		if (mViewSwitchListener != null) {
			mViewSwitchListener.onSwitched(view, mCurrentAdapterIndex);
		}
	}
}
