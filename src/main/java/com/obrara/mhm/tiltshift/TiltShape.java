/*
 * Base type for tilt-shift overlay shapes: the drawing, init, layout, slider and touch hooks are
 * empty defaults, and the slider and touch hooks return false. It also holds the visibility flag
 * and a distance helper.
 */
package com.obrara.mhm.tiltshift;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

public class TiltShape {
	public boolean mVisibility = true;
	public int mProgress;
	public int mDirection;

	public void onDraw(Canvas canvas) {
		
	};
	
	public void init(Context ctx) { 

	}
	
	public void onLayoutInit(boolean changed, int left, int top, int right, int bottom, TiltShiftManager.TiltInfo tiltInfo) {
		
	}
	
	public boolean onSpaceChanged(int progress){
		return false;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	
	/**
	 * Euclidean distance between two points, for example (0,0) to (3,4) gives 5.
	 */
	protected static float distanceTwoPoints(PointF point1, PointF point2) {
		return (float)Math.sqrt((point2.x - point1.x) * (point2.x - point1.x) + (point2.y - point1.y) * (point2.y - point1.y));
	}
	
	public void setVisibility(boolean visibility) {
		mVisibility = visibility;
	};
	
	public boolean getVisibility() {
		return mVisibility;
	}
}
