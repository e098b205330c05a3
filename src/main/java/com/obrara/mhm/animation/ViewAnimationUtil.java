/*
 * Runs one-shot view animations loaded from animation resources and reports their end to a
 * ViewAnimationListener supplied by the caller. waveScaleAnimation makes the view visible,
 * attaches a ViewAnimationEndListener and starts the animation. When the animation ends, the
 * listener detaches it, can hide the view, and then calls back.
 */
package com.obrara.mhm.animation;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obrara.mhm.R;

public class ViewAnimationUtil {
	public static final int ANIMATION_DIR_TOP = 0;
	public static final int ANIMATION_DIR_BOTTOM = 1;
	public static final int ANIMATION_DIR_LEFT = 2;
	public static final int ANIMATION_DIR_RIGHT = 3;
	public static final int ANIMATION_DIR_CENTER = 4;
	
	/**
	 * Passes the framework's animation callbacks on to a ViewAnimationListener; only the end event
	 * does any work.
	 */
	private static final class ViewAnimationEndListener implements Animation.AnimationListener {
		private View mView;
		private ViewAnimationListener mListener;
		private boolean mHideAfterComplete = false;
		private boolean mClearAni = true;

		public ViewAnimationEndListener( View aView, ViewAnimationListener aListener, boolean aHideAfterComplete) {
			mView = aView;
			mListener = aListener;
			mHideAfterComplete = aHideAfterComplete;
			mClearAni = true;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The constructor always sets mClearAni to true and nothing changes it, so the
			// finished animation is always detached before the callback runs.
			if(mClearAni) {
				mView.clearAnimation();
			}
			
			if(mHideAfterComplete) { 
				mView.setVisibility(View.GONE); 
			}
			
			// A null listener is allowed; the view is then only cleaned up.
			if ( mListener != null) {
				mListener.onAnimationComplete(mView);
			}
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
	
	public static void waveScaleAnimation( Context ctx, View aView, ViewAnimationListener aListener) {
		// The view is made visible first so that a hidden view shows while it scales.
		aView.setVisibility(View.VISIBLE);
		
		final Animation ani = AnimationUtils.loadAnimation(ctx, R.anim.wave_scale);
		// Passing false keeps the view visible after the animation ends.
		ani.setAnimationListener( new ViewAnimationEndListener(aView, aListener, false));
		
		aView.startAnimation(ani);
		
	}
}
