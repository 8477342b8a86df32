package com.dalromex.vcall.dialer.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.jalvatra.sip.ISipCall;

/**
 * Base of the content panes of the calling screen. It inflates the subclass layout into itself
 * when built, so the children exist by the time onFinishInflate runs.
 */
public abstract class CallingContent extends FrameLayout {

	private final Handler mUiHandler = new Handler(Looper.getMainLooper());

	public CallingContent(Context context) {
		super(context);
		init(context);
	}

	public CallingContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CallingContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/** getContentLayout runs from the constructor, so it must return a constant. */
	private void init(Context context) {
		int layout = getContentLayout();
		if (layout != 0) {
			LayoutInflater.from(context).inflate(layout, this);
		}
	}

	/** Runs the action at once on the UI thread, otherwise posts it there. */
	public void runOnUiThread(Runnable action) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run();
		} else {
			mUiHandler.post(action);
		}
	}

	protected abstract int getContentLayout();

	public abstract void setCall(ISipCall call);

	public abstract void update();
}
