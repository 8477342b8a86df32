package com.dalromex.vcall.ui;

import android.view.View;
import android.view.animation.Animation;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Visibility changes that play an animation. Showing makes the view visible and then animates
 * it in; hiding animates it out and applies the visibility once the animation ends.
 */
public class AnimationHelper {

	/** The hide still pending per view; a later change of the same view cancels it. */
	private static final Map<View, Animation> sPendingHides = new WeakHashMap<View, Animation>();

	private AnimationHelper() {
	}

	/** A view already at the requested visibility is left alone. A null animation changes at once. */
	public static void setVisibilityWithAnim(final View view, final int visibility, Animation anim) {
		sPendingHides.remove(view);
		if (view.getVisibility() == visibility) {
			return;
		}
		if (anim == null) {
			view.setVisibility(visibility);
			return;
		}
		if (visibility == View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
			view.startAnimation(anim);
		} else {
			sPendingHides.put(view, anim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (sPendingHides.get(view) == animation) {
						sPendingHides.remove(view);
						view.setVisibility(visibility);
					}
				}
			});
			view.startAnimation(anim);
		}
	}
}
