/*
 * A button bar whose layout and button ids come from an event handler; until one is set, it
 * inflates a default layout and wires no buttons. Setting a handler re-inflates the layout and
 * re-registers the buttons. The handler then configures the bar and receives button releases.
 */
package com.dalromex.vcall.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.dalromex.vcall.R;

public class BottomBar extends ButtonGroupView {
	
	public interface BottomBarEventHandler {
		public void bottomBarButtonPressed(Button button);
		public void onSetupBottomBar(BottomBar bottomBar);
		public int[] getBottomBarButtonsId();
		public int getBottomBarLayoutId();
	}

	private BottomBarEventHandler mEventHandler;

	public BottomBar(Context context) {
		super(context);
		init(context);
	}

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
	}

	protected void onButtonUp(Button btn) {
		// Unlike the base class, the release is forwarded even when the button was cancelled.
		btn.actionUp();
		if (mEventHandler != null) {
			mEventHandler.bottomBarButtonPressed(btn);
		}
	}

	public void setupLayout() {
		super.setupLayout();
		
		if (mEventHandler != null) {
			mEventHandler.onSetupBottomBar(this);
		}
	}

	@Override
	protected int getLayoutId() {
		return mEventHandler != null ? mEventHandler.getBottomBarLayoutId() : R.layout.bottom_bar;
	}

	@Override
	protected int[] getButtonsIds() { 
		return mEventHandler != null ? mEventHandler.getBottomBarButtonsId() : null;
	}

	public void setEventHandler(BottomBarEventHandler eventHandler) {
		mEventHandler = eventHandler;
		setupLayout();
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// After this, getButtonsIds returns null, so the handler must be set again before buttons
		// are wired on reattach.
		mEventHandler = null;
	}
	
}
