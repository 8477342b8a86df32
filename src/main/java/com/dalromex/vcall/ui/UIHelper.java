package com.dalromex.vcall.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

/**
 * Screen measures for placing popups.
 */
public final class UIHelper {

	private UIHelper() {
	}

	/**
	 * Density-independent pixels to pixels, rounded; e.g. 60 dp at density 2.0 gives 120 px.
	 */
	public static int getDpAsPx(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	/**
	 * The view's bounds in screen coordinates; an empty rect at 0,0 when the view is null.
	 */
	public static Rect locateView(View view) {
		Rect rect = new Rect();
		if (view == null) {
			return rect;
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		rect.left = location[0];
		rect.top = location[1];
		rect.right = rect.left + view.getWidth();
		rect.bottom = rect.top + view.getHeight();
		return rect;
	}
}
