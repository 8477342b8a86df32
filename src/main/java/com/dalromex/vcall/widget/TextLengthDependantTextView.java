package com.dalromex.vcall.widget;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view whose text size follows the length of its text: the text is shown at the maximum
 * size (setMaxSizeInDP) when it fits, and smaller, down to half of it, when it would not fit the
 * view's width on its lines (android:maxLines / singleLine; with no line limit the maximum size is
 * kept).
 */
public class TextLengthDependantTextView extends TextView {

	private static final float MIN_SIZE_RATIO = 0.5f;
	private static final float SIZE_STEP_PX = 1f;

	private float mMaxSizePx;
	private final TextPaint mMeasurePaint = new TextPaint();

	public TextLengthDependantTextView(Context context) {
		super(context);
		mMaxSizePx = getTextSize();
	}

	public TextLengthDependantTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxSizePx = getTextSize();
	}

	public TextLengthDependantTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMaxSizePx = getTextSize();
	}

	public void setMaxSizeInDP(int maxSizeDp) {
		mMaxSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxSizeDp, getResources().getDisplayMetrics());
		fitText(getWidth());
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fitText(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) {
			fitText(w);
		}
	}

	private void fitText(int viewWidth) {
		if (mMaxSizePx <= 0) {
			return;
		}

		float size = mMaxSizePx;
		int lines = getMaxLines();
		int available = viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (lines > 0 && lines != Integer.MAX_VALUE && available > 0) {
			String text = getText().toString();
			float minSize = mMaxSizePx * MIN_SIZE_RATIO;
			mMeasurePaint.set(getPaint());
			mMeasurePaint.setTextSize(size);
			while (size > minSize && mMeasurePaint.measureText(text) > (float) available * lines) {
				size -= SIZE_STEP_PX;
				mMeasurePaint.setTextSize(size);
			}
		}

		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
