/*
 * Draws a row of page circles for a ViewFlow, with the active circle placed at the ViewFlow's
 * scroll position, so it slides between circles during a swipe. The ViewFlow pushes state in:
 * setViewFlow (via ViewFlow.setFlowIndicator) sets the starting scroll, onScrolled passes the
 * scroll in adapter space as it changes, and onSwitched resets it to the start of the new page.
 * The page count is read from the ViewFlow's adapter on each measure and draw. Each of these
 * updates restarts the fade-out timer when fadeOut is set.
 */
package com.dalromex.vcall.widget.viewflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dalromex.vcall.R;

/**
 * One circle per page of a ViewFlow, with the circle of the shown page drawn over it and moving
 * along while the user swipes. Attributes (CircleFlowIndicator_*): activeColor, inactiveColor,
 * radius, centered (the circles centred in the view rather than from its left), fadeOut (ms after
 * the last move before the indicator fades away; 0 = never), activeType and inactiveType (0 stroke,
 * 1 fill).
 */
public class CircleFlowIndicator extends View {

	private static final int STYLE_STROKE = 0;
	private static final int STYLE_FILL = 1;

	private float mRadius;
	private boolean mCentered;
	private int mFadeOutTime;
	private final Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private ViewFlow mViewFlow;
	/**
	 * The ViewFlow's scroll in adapter space: page p starts at p * its width.
	 */
	private int mCurrentScroll;

	/**
	 * Fades over half the fadeOut time; showThenFade cancels this and restores full opacity on the
	 * next update.
	 */
	private final Runnable mFadeOut = new Runnable() {
		@Override
		public void run() {
			animate().alpha(0f).setDuration(mFadeOutTime / 2);
		}
	};

	public CircleFlowIndicator(Context context) {
		super(context);
		init(null);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		// Defaults are a 4dp radius, an opaque white filled active circle and translucent white
		// stroked inactive circles; each attribute overrides its default.
		float defaultRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		int activeColor = 0xFFFFFFFF;
		int inactiveColor = 0x44FFFFFF;
		int activeType = STYLE_FILL;
		int inactiveType = STYLE_STROKE;
		mRadius = defaultRadius;

		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);
			activeColor = a.getColor(R.styleable.CircleFlowIndicator_activeColor, activeColor);
			inactiveColor = a.getColor(R.styleable.CircleFlowIndicator_inactiveColor, inactiveColor);
			mRadius = a.getDimension(R.styleable.CircleFlowIndicator_radius, defaultRadius);
			mCentered = a.getBoolean(R.styleable.CircleFlowIndicator_centered, false);
			mFadeOutTime = a.getInt(R.styleable.CircleFlowIndicator_fadeOut, 0);
			activeType = a.getInt(R.styleable.CircleFlowIndicator_activeType, activeType);
			inactiveType = a.getInt(R.styleable.CircleFlowIndicator_inactiveType, inactiveType);
			a.recycle();
		}

		setPaint(mActivePaint, activeColor, activeType);
		setPaint(mInactivePaint, inactiveColor, inactiveType);
	}

	/**
	 * Any type other than 0 is drawn filled.
	 */
	private static void setPaint(Paint paint, int color, int type) {
		paint.setColor(color);
		paint.setStyle(type == STYLE_STROKE ? Paint.Style.STROKE : Paint.Style.FILL);
		paint.setStrokeWidth(1f);
	}

	public void setViewFlow(ViewFlow viewFlow) {
		mViewFlow = viewFlow;
		// The width is 0 before the ViewFlow is laid out; onDraw then falls back to the current
		// index.
		mCurrentScroll = viewFlow.getmCurrentAdapterIndex() * viewFlow.getWidth();
		requestLayout();
		invalidate();
		showThenFade();
	}

	/**
	 * Called by the ViewFlow as it scrolls, h in adapter space.
	 */
	public void onScrolled(int h, int v, int oldh, int oldv) {
		mCurrentScroll = h;
		invalidate();
		showThenFade();
	}

	/**
	 * Called by the ViewFlow when the shown page changed.
	 */
	public void onSwitched(View view, int position) {
		// Drops any fractional scroll, so the active circle sits exactly on the new page.
		mCurrentScroll = position * (mViewFlow != null ? mViewFlow.getWidth() : 0);
		invalidate();
		showThenFade();
	}

	private int getCount() {
		return (mViewFlow != null && mViewFlow.getAdapter() != null) ? mViewFlow.getAdapter().getCount() : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// At least one circle is measured, so an empty adapter still gets a size. Each circle
		// takes 2r plus r between circles: 3 pages with r = 4px give 24 + 8 + 1 = 33px plus
		// padding.
		int count = Math.max(1, getCount());
		int desiredWidth = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + (count - 1) * mRadius + 1);
		int desiredHeight = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
		setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}

		// Centres lie 3r apart, a 2r diameter plus an r gap, matching onMeasure.
		float spacing = 3 * mRadius;
		float left = getPaddingLeft() + mRadius;
		// Centred mode ignores the left padding and centres the whole row in the view.
		if (mCentered) {
			float total = count * 2 * mRadius + (count - 1) * mRadius;
			left = (getWidth() - total) / 2 + mRadius;
		}
		float y = getPaddingTop() + mRadius;

		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * spacing, y, mRadius, mInactivePaint);
		}

		int flowWidth = mViewFlow.getWidth();
		// The position is fractional: a scroll of 540 in a 360px-wide ViewFlow gives 1.5, halfway
		// between the second and third circles. It is then clamped to the first and last circles.
		float position = flowWidth > 0 ? (float) mCurrentScroll / flowWidth : mViewFlow.getmCurrentAdapterIndex();
		position = Math.max(0f, Math.min(count - 1, position));
		canvas.drawCircle(left + position * spacing, y, mRadius, mActivePaint);
	}

	private void showThenFade() {
		// With fadeOut 0 no timer is posted and the indicator stays visible.
		if (mFadeOutTime > 0) {
			removeCallbacks(mFadeOut);
			animate().cancel();
			setAlpha(1f);
			postDelayed(mFadeOut, mFadeOutTime);
		}
	}
}
