/*
 * Inflates a layout into a linear group and routes touches from the listed buttons into
 * overridable hooks. setupLayout inflates the layout, then initButtons replaces the listener
 * registrations with ones for the ids the subclass returns. Detaching drops the registrations, and
 * attaching re-registers if none are held. Touch down, up, and cancel or outside map to
 * onButtonDown, onButtonUp and onButtonCancel, and long clicks map to onButtonLongClick; each
 * calls the matching Button action.
 */
package com.dalromex.vcall.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class ButtonGroupView extends LinearLayout {

	private Button[] mButtons; 

	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Button btn = (Button) v;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN : {
					onButtonDown(btn);
					break;
				}
				case MotionEvent.ACTION_UP : {
					onButtonUp(btn);
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				case 4 /* MotionEvent.ACTION_OUTSIDE */: {
					onButtonCancel(btn);
					break;
				}
			}
			// Returning false lets the button's own touch handling run too, which is what detects
			// the long click delivered to the listener below.
			return false;
		}
	};

	private OnLongClickListener mOnLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			return onButtonLongClick((Button)v);
		}
	};

	public ButtonGroupView(Context context) {
		super(context);
		// This runs while subclass fields are still unassigned, so getLayoutId and getButtonsIds
		// see subclass defaults here.
		setupLayout();
	}

	public ButtonGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupLayout();
	}

	public void setupLayout() {
		int layoutId = getLayoutId();
		if (layoutId != 0) {
			// Clearing first keeps repeated calls from stacking inflated copies.
			removeAllViewsInLayout();
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());
			layoutInflater.inflate(layoutId, this);
			initButtons();
		} 
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mButtons == null) {
			initButtons();
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		unregisterFromButtonsEvents();
	}

	private void registerForButtonsEvents(int[] buttonIds) {
		mButtons = new Button[buttonIds.length];
		for (int i=0; i<buttonIds.length; i++) {
			// Every id must resolve to a Button in the inflated layout, or this cast or the
			// listener call throws.
			Button button = (Button)findViewById(buttonIds[i]);
			mButtons[i] = button;
			button.setOnTouchListener(mOnTouchListener);
			button.setOnLongClickListener(mOnLongClickListener);
		}
	}

	private void unregisterFromButtonsEvents() {
		if (mButtons != null) {
			for (Button button : mButtons) {
				button.setOnTouchListener(null);
				button.setOnLongClickListener(null);
			}
			mButtons = null;
		}
	}

	public void cancelAllButtons() {
		int[] buttonIds = getButtonsIds();
		// Requires getButtonsIds to return non-null.
		for (int i=0; i<buttonIds.length; i++) {
			Button button = (Button)findViewById(buttonIds[i]);
			button.actionCancel();
		}		
	}
	
	public void initButtons() {
		unregisterFromButtonsEvents();
		int[] buttonIds = getButtonsIds();
		if (buttonIds != null) {
			registerForButtonsEvents(buttonIds);
		}
	}

	protected void onButtonDown(Button btn) {
		btn.actionDown();
	} 

	protected void onButtonUp(Button btn) {
		// A cancelled press stays cancelled until the next actionDown clears the flag.
		if (!btn.isCanceled()) {
			btn.actionUp();
		}
	}

	protected void onButtonCancel(Button btn) {
		btn.actionCancel();
	}

	/** @return True if Long-press was handled. */
	protected boolean onButtonLongClick(Button btn) {
		return btn.actionLongClick();
	}

	protected Button getButton(int id) {
		return (Button) findViewById(id);
	}
	
	protected abstract int getLayoutId();

	protected abstract int[] getButtonsIds();

}
