/*
 * Moves a view by rewriting its margin layout params as a pointer drags. A down event records the
 * start point (unless one was given to the constructor) and the view's current margins. Move
 * events set each margin to its initial value plus the raw pointer's offset from the start. Up
 * events re-apply the start point, which restores the initial margins. A listener can inspect or
 * adjust the params before they are applied.
 */
package com.dalromex.vcall.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class Drag {

	private View mView;
	private int mStartX;
	private int mStartY;
	private int mInitialLeftMargin;
	private int mInitialTopMargin;
	private boolean areStartPointsSet = false;
	private ILayoutParamsChangeListener mLayoutParamsChangeListener;

	public interface ILayoutParamsChangeListener {
		/** Called when layout was changed.
		 * 
		 * @param LayoutParams MarginLayoutParams of new layout
		 * @param deltaX difference in the X axis
		 * @param deltaY difference in the Y axis
		 */
		void onLayoutParamsChange(Drag drag, ViewGroup.MarginLayoutParams LayoutParams, int deltaX, int deltaY);
	}

	public Drag(View view){
		mView = view;
	}
	
	public Drag(View view, int startX, int startY){
		mView = view;
		mStartX = startX;
		mStartY = startY;
		areStartPointsSet = true;
	}
	
	public void update(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN : {
				if (!areStartPointsSet) {
					mStartX = (int)event.getRawX();
					mStartY = (int)event.getRawY();
				}
				// The view's layout params must be MarginLayoutParams, or this cast throws.
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
				mInitialTopMargin = lp.topMargin;
				mInitialLeftMargin = lp.leftMargin;
				break;
			}
			case MotionEvent.ACTION_UP : {
				updateLayoutParams(mStartX, mStartY);
			} break;
			case MotionEvent.ACTION_POINTER_UP : {
				 updateLayoutParams(mStartX, mStartY);
			} break;
			case MotionEvent.ACTION_MOVE : {
					// Raw screen coordinates keep the delta independent of the dragged view's own
					// movement.
					int x = (int) event.getRawX();
					int y = (int) event.getRawY();
					updateLayoutParams(x, y);
				} break;
		}
	}

	public int getStartX() {
		return mStartX;
	}

	public int getStartY() {
		return mStartY;
	}

	public int getInitialTopMargin() {
		return mInitialTopMargin;
	}

	public int getInitialLeftMargin() {
		return mInitialLeftMargin;
	}

	private void updateLayoutParams(int x, int y) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
		int deltaX = x - mStartX;
		int deltaY = y - mStartY;
		// Example: start (100, 200), initial margins (10, 20), pointer at (130, 180) gives deltas
		// (30, -20) and margins left 40, top 0.
		lp.leftMargin = mInitialLeftMargin + deltaX;
		lp.topMargin = mInitialTopMargin + deltaY;
		ILayoutParamsChangeListener l = mLayoutParamsChangeListener;
		if (l != null) {
			l.onLayoutParamsChange(this, lp, deltaX, deltaY);
		}


		mView.setLayoutParams(lp);
	}

	public View getView() {
		return mView;
	}

	public void setLayoutParamsChangeListener(ILayoutParamsChangeListener listener) {
		mLayoutParamsChangeListener = listener;
		
	}
}
