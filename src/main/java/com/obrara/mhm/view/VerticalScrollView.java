/*
 * A ScrollView that takes a touch gesture from its children only when the drag is more vertical
 * than horizontal, leaving mostly horizontal drags to them.
 */
package com.obrara.mhm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView{
	
	private static final String TAG = VerticalScrollView.class.getSimpleName();
	
	private float mLastX;
	private float mLastY;
	
	/**
	 * Set once a gesture is claimed as vertical, so later moves in it are intercepted without
	 * rechecking direction; cleared on down and up.
	 */
	private boolean mVerticalDragClaimed = false;

	public VerticalScrollView(Context context) {
		super(context, null);
	}
	
	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		boolean isAccept = super.onInterceptTouchEvent(ev);
		int action = ev.getAction();
		
		if(mVerticalDragClaimed && action == MotionEvent.ACTION_MOVE && isAccept){
			return true;
		}
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getX();
			mLastY = ev.getY();
			mVerticalDragClaimed = false;
			break;
			
		case MotionEvent.ACTION_MOVE:
			// Distances are measured from the down point, since mLastX and mLastY change only on
			// ACTION_DOWN. Example: down at (100,100), move to (110,140) gives 10 < 40, so the
			// gesture is claimed if the parent also accepts it.
			if(isAccept && (Math.abs(mLastX - ev.getX()) < Math.abs(mLastY - ev.getY()))){
				mVerticalDragClaimed = true;
				return true;
			}
		
		// A move that is not claimed falls through to here, clearing the flag and returning false.
		case MotionEvent.ACTION_UP :
			mVerticalDragClaimed = false;
			return false;
			
		default:
			return false;
		}
		// Reached only after ACTION_DOWN, which passes on the parent's decision.
		return isAccept;
	}
	
}
