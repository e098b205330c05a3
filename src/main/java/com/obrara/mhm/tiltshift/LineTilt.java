/*
 * Draws and edits a straight tilt-shift band made of two inner and two outer horizontal lines
 * around a center point. The lines are stored unrotated and turned by mRotation radians only when
 * drawn or exported. onLayoutInit places them from the view bounds or from a saved 16-float array,
 * and must run first because every other method dereferences the points. Touch input drags the
 * band with one finger; with two fingers, a pinch widens or narrows it and a twist rotates it.
 * onSpaceChanged pushes only the outer lines apart.
 */
package com.obrara.mhm.tiltshift;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.obrara.mhm.tiltshift.TiltShiftManager.LineTiltInfo;
import com.obrara.mhm.tiltshift.TiltShiftManager.TiltInfo;

public class LineTilt extends TiltShape {
	/**
	 * Pixel step each line moves per pinch event; density scaling truncates to int, so density 1.5
	 * keeps it at 1.
	 */
	private int mMoveAmount = 1;
	/**
	 * Pixel step per axis for one-finger drags; with density 1.5 it becomes 3.
	 */
	private int mScaleAmount = 2;
	
	private Paint mPaintInner = null;
	private Paint mPaintOuter = null;
	private Paint mPaintCenter = null;
	private PointF mBeginTouchPoint = null;
    public PointF mCenterPoint = null;
    /**
     * Line endpoints in the unrotated frame; every gesture and onSpaceChanged shift both endpoints
     * of a line by the same amount.
     */
    private PointF mInnerTopLineP1 = null;
    private PointF mInnerTopLineP2 = null;
    private PointF mInnerBottomLineP1 = null;
    private PointF mInnerBottomLineP2 = null;
    private PointF mOutterTopLineP1 = null;
    private PointF mOutterTopLineP2 = null;
    private PointF mOutterBottomLineP1 = null;
    private PointF mOutterBottomLineP2 = null;
    /**
     * Pointer positions at the previous two-finger event, used to measure how far the pair has
     * twisted.
     */
    private PointF mPrevPoint1 = null;
    private PointF mPrevPoint2 = null;
    /**
     * Pointer distance at the previous pinch event; each move compares against it and then
     * replaces it.
     */
    private float mInitialDistance = 0;
    public int mLastProgress;
    /**
     * Band angle in radians about mCenterPoint, increased or decreased by two-finger twists.
     */
    public float mRotation = 0.0f;
    private int mDownId = -1;

	@Override
	public void init(Context context) {
		mPaintInner = new Paint();
		mPaintInner.setAntiAlias(true);
		mPaintInner.setColor(Color.WHITE);
		mPaintInner.setStrokeWidth(1);
		mPaintInner.setStyle(Paint.Style.STROKE);
		
		mPaintCenter = new Paint(mPaintInner);
		mPaintCenter.setStyle(Paint.Style.FILL_AND_STROKE);
		
		mPaintOuter = new Paint(mPaintInner);
		mPaintOuter.setStrokeWidth(0.5f);

        float dp = context.getResources().getDisplayMetrics().density;
        mMoveAmount *= dp;
        mScaleAmount *= dp;
	}

	@Override
	public void onLayoutInit(boolean changed, int left, int top, int right, int bottom, TiltInfo ti) {
		if(ti == null){
			int width = right - left;
			int height = bottom - top;
			mCenterPoint 	= new PointF(width/2f, height/2f);
			// For a 1080×1920 view, the center is (540,960), the inner lines sit at y 940 and 980,
			// the outer lines at 900 and 1020, and each line runs from x -300 to 1380.
			mInnerTopLineP1 = new PointF(-300, height/2f-20); 
			mInnerTopLineP2 = new PointF(width + 300, height/2f-20); 
			mInnerBottomLineP1 = new PointF(-300, height/2f+20); 
			mInnerBottomLineP2 = new PointF(width + 300, height/2f+20);
			mOutterTopLineP1 = new PointF(-300, height/2f-60); 
			mOutterTopLineP2 = new PointF(width + 300, height/2f-60); 
			mOutterBottomLineP1 = new PointF(-300, height/2f+60); 
			mOutterBottomLineP2 = new PointF(width + 300, height/2f+60);
		}
		else
		{
            mCenterPoint = new PointF(ti.center.x, ti.center.y);
            // Indices follow the order of getOriginalPoints: inner top, inner bottom, outer top,
            // outer bottom, each as two x,y endpoints.
            mInnerTopLineP1 = new PointF(((LineTiltInfo)ti).points[0], ((LineTiltInfo)ti).points[1]);
            mInnerTopLineP2 = new PointF(((LineTiltInfo)ti).points[2], ((LineTiltInfo)ti).points[3]);
            mInnerBottomLineP1 = new PointF(((LineTiltInfo)ti).points[4], ((LineTiltInfo)ti).points[5]);
            mInnerBottomLineP2 = new PointF(((LineTiltInfo)ti).points[6], ((LineTiltInfo)ti).points[7]);
            mOutterTopLineP1 = new PointF(((LineTiltInfo)ti).points[8], ((LineTiltInfo)ti).points[9]);
            mOutterTopLineP2 = new PointF(((LineTiltInfo)ti).points[10], ((LineTiltInfo)ti).points[11]);
            mOutterBottomLineP1 = new PointF(((LineTiltInfo)ti).points[12], ((LineTiltInfo)ti).points[13]);
            mOutterBottomLineP2 = new PointF(((LineTiltInfo)ti).points[14], ((LineTiltInfo)ti).points[15]);
            mRotation = ((LineTiltInfo)ti).rotation;
            mLastProgress = ti.lastProgress;
            mProgress = ti.progress;
            // Moves the restored outer lines by the difference between the saved lastProgress and
            // progress.
            onSpaceChanged(ti.progress);
		}
        // -9999 marks "no pinch distance measured yet"
        mInitialDistance = -9999;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(getVisibility()) {
			canvas.save();
			canvas.rotate((float) (mRotation*(180/Math.PI)), mCenterPoint.x, mCenterPoint.y);
			canvas.drawLine(mInnerTopLineP1.x, mInnerTopLineP1.y, mInnerTopLineP2.x, mInnerTopLineP2.y, mPaintInner);
			canvas.drawLine(mInnerBottomLineP1.x, mInnerBottomLineP1.y, mInnerBottomLineP2.x, mInnerBottomLineP2.y, mPaintInner);
			canvas.drawLine(mOutterTopLineP1.x, mOutterTopLineP1.y, mOutterTopLineP2.x, mOutterTopLineP2.y, mPaintOuter);
			canvas.drawLine(mOutterBottomLineP1.x, mOutterBottomLineP1.y, mOutterBottomLineP2.x, mOutterBottomLineP2.y, mPaintOuter);
			canvas.restore();
			canvas.drawCircle(mCenterPoint.x, mCenterPoint.y, 5, mPaintCenter);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		boolean bInvalid = false;
		int numberOfPointers = event.getPointerCount();
		boolean bIsTwoPointers = 1 < numberOfPointers ? true : false;
		int action = event.getAction();
		int evCode = action & MotionEvent.ACTION_MASK;
		
		switch(evCode){
			case MotionEvent.ACTION_DOWN:
				mBeginTouchPoint = new PointF(x, y);
				mDownId = event.getPointerId(0);
				bInvalid = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if(bIsTwoPointers)
				{
					int newDownId = event.getPointerId(0);
					PointF n1 = new PointF(event.getX(0), event.getY(0));
					PointF n2 = new PointF(event.getX(1), event.getY(1));
					
					// Keep the first pressed pointer as p1 so the rotation angle is stable
					PointF p1 = mDownId == newDownId ? n1 : n2;
					PointF p2 = mDownId == newDownId ? n2 : n1;
					
					float currentDist = distanceTwoPoints(p1, p2);
					
					// The first two-finger move without a prior measure only records the distance,
					// so it neither widens nor narrows the band.
					if(mInitialDistance == -9999){
						mInitialDistance = currentDist;
					}
					
					if(currentDist > mInitialDistance)
					{						
						// Widening moves each top line up and each bottom line down by
						// mMoveAmount, so both gaps grow by twice the step.
						mInnerTopLineP1.y -= mMoveAmount;
						mInnerTopLineP2.y -= mMoveAmount;
						mInnerBottomLineP1.y += mMoveAmount;
						mInnerBottomLineP2.y += mMoveAmount;
						mOutterTopLineP1.y -= mMoveAmount;
						mOutterTopLineP2.y -= mMoveAmount;
						mOutterBottomLineP1.y += mMoveAmount;
						mOutterBottomLineP2.y += mMoveAmount;
					}
					else if(currentDist < mInitialDistance && mInnerBottomLineP1.y-mInnerTopLineP1.y > 40)
					{						
						// Narrowing happens only while the inner gap exceeds 40 pixels, checked
						// before the step; the default layout starts at exactly 40, so a pinch-in
						// does nothing until the band has been widened.
						mInnerTopLineP1.y += mMoveAmount;
						mInnerTopLineP2.y += mMoveAmount;
						mInnerBottomLineP1.y -= mMoveAmount;
						mInnerBottomLineP2.y -= mMoveAmount;
						mOutterTopLineP1.y += mMoveAmount;
						mOutterTopLineP2.y += mMoveAmount;
						mOutterBottomLineP1.y -= mMoveAmount;
						mOutterBottomLineP2.y -= mMoveAmount;
					}
					mInitialDistance = currentDist;	
					// Rotation adds the change in angle of the vector from p1 to p2; a previous
					// (100,0) at 0 rad and a current (100,100) at 0.785 rad add 0.785.
					float newAngle = (float) Math.atan2(p2.y - p1.y, p2.x - p1.x);
					float oldAngle = (float) Math.atan2(mPrevPoint2.y - mPrevPoint1.y, mPrevPoint2.x - mPrevPoint1.x);
					mRotation += newAngle-oldAngle;
					mPrevPoint1 = p1;
					mPrevPoint2 = p2;
					mBeginTouchPoint = new PointF(x, y);
					bInvalid = true;
				}
				else if(!bIsTwoPointers){
					int currId = event.getPointerId(0);
					if(mDownId != currId)
						break;
					
					PointF newTouchPoint = new PointF(x, y);
					// A one-finger drag uses only the direction of movement, so a move 40 pixels
					// right and 3 up shifts everything +mScaleAmount in x and -mScaleAmount in y.
					if(mBeginTouchPoint.x-newTouchPoint.x>0)
					{
					mInnerTopLineP1.x -= mScaleAmount;
					mInnerTopLineP2.x -= mScaleAmount;
					mInnerBottomLineP1.x -= mScaleAmount;
					mInnerBottomLineP2.x -= mScaleAmount;
					mOutterTopLineP1.x -= mScaleAmount;
					mOutterTopLineP2.x -= mScaleAmount;
					mOutterBottomLineP1.x -= mScaleAmount;
					mOutterBottomLineP2.x -= mScaleAmount;
					// The center shifts with the lines, so the drawing pivot moves with them.
					mCenterPoint.x -= mScaleAmount;
					}
					else if(mBeginTouchPoint.x-newTouchPoint.x<0){
					mInnerTopLineP1.x += mScaleAmount;
					mInnerTopLineP2.x += mScaleAmount;
					mInnerBottomLineP1.x += mScaleAmount;
					mInnerBottomLineP2.x += mScaleAmount;
					mOutterTopLineP1.x += mScaleAmount;
					mOutterTopLineP2.x += mScaleAmount;
					mOutterBottomLineP1.x += mScaleAmount;
					mOutterBottomLineP2.x += mScaleAmount;	
					mCenterPoint.x += mScaleAmount;
					}
					
					if(mBeginTouchPoint.y-newTouchPoint.y>0){
						mInnerTopLineP1.y -= mScaleAmount;
						mInnerTopLineP2.y -= mScaleAmount;
						mInnerBottomLineP1.y -= mScaleAmount;
						mInnerBottomLineP2.y -= mScaleAmount;
						mOutterTopLineP1.y -= mScaleAmount;
						mOutterTopLineP2.y -= mScaleAmount;
						mOutterBottomLineP1.y -= mScaleAmount;
						mOutterBottomLineP2.y -= mScaleAmount;
						mCenterPoint.y -= mScaleAmount;
					}
					else if(mBeginTouchPoint.y-newTouchPoint.y<0){
						mInnerTopLineP1.y += mScaleAmount;
						mInnerTopLineP2.y += mScaleAmount;
						mInnerBottomLineP1.y += mScaleAmount;
						mInnerBottomLineP2.y += mScaleAmount;
						mOutterTopLineP1.y += mScaleAmount;
						mOutterTopLineP2.y += mScaleAmount;
						mOutterBottomLineP1.y += mScaleAmount;
						mOutterBottomLineP2.y += mScaleAmount;
						mCenterPoint.y += mScaleAmount;
					}
					mBeginTouchPoint = newTouchPoint;
					bInvalid = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				// Resets the sentinel and the pointer id so the next gesture starts fresh.
				mInitialDistance = -9999;
				mDownId = -1;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if(bIsTwoPointers)
				{
					int newDownId = event.getPointerId(0);
					PointF n1 = new PointF(event.getX(0), event.getY(0));
					PointF n2 = new PointF(event.getX(1), event.getY(1));
					
					// Uses the same ordering as ACTION_MOVE, so the stored vector points the same
					// way as the next move's vector and the angle difference does not jump by π.
					PointF p1 = mDownId == newDownId ? n1 : n2;
					PointF p2 = mDownId == newDownId ? n2 : n1;
					
					// Sets a baseline distance that replaces any -9999, so the first pinch move
					// compares against the spacing at press time.
					mInitialDistance = distanceTwoPoints(p1, p2);
					mPrevPoint1 = p1;
					mPrevPoint2 = p2;
				}
				break;
		}
		return bInvalid;
	}

	@Override
	public boolean onSpaceChanged(int space) {
		// The outer top line moves up and the outer bottom line moves down by the progress change;
		// lastProgress 10 and space 30 move each by 20 and widen the outer gap by 40, while the
		// inner lines stay put.
		mOutterTopLineP1.y -= (space-mLastProgress);
		mOutterTopLineP2.y -= (space-mLastProgress);
		mOutterBottomLineP1.y += (space-mLastProgress);
		mOutterBottomLineP2.y += (space-mLastProgress);
		mLastProgress = space;
		return true;
	}

    public float[] getPoints(){
    	// Rotates the fresh point array about the center by the same angle onDraw uses, giving
    	// on-screen positions.
    	Matrix mat = new Matrix();
    	float[] pointsArr = getOriginalPoints();
    	mat.preRotate((float) (mRotation*(180/Math.PI)), mCenterPoint.x, mCenterPoint.y);
    	mat.mapPoints(pointsArr);
    	return pointsArr;
    }
    
    public float[] getOriginalPoints(){
    	// Returns a new 16-float array on each call, in the index order onLayoutInit reads back
    	// from LineTiltInfo.points.
    	return new float[]{
    			mInnerTopLineP1.x, mInnerTopLineP1.y, 
    			mInnerTopLineP2.x, mInnerTopLineP2.y, 
    			mInnerBottomLineP1.x, mInnerBottomLineP1.y, 
    			mInnerBottomLineP2.x, mInnerBottomLineP2.y,
    			mOutterTopLineP1.x, mOutterTopLineP1.y, 
    			mOutterTopLineP2.x, mOutterTopLineP2.y, 
    			mOutterBottomLineP1.x, mOutterBottomLineP1.y, 
    			mOutterBottomLineP2.x, mOutterBottomLineP2.y
    			};
    }
}
