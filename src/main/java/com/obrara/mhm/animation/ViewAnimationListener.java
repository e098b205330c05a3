package com.obrara.mhm.animation;

import android.view.View;

/**
 * Told when a view animation of ViewAnimationUtil has ended.
 */
public interface ViewAnimationListener {
	/**
	 * Called once the animation has ended, with the view that was animated.
	 */
	void onAnimationComplete(View view);
}
