/*
 * Draws and edits a circular focus region as two concentric circles, an inner and an outer radius,
 * around a movable center. onLayoutInit sets the center and radii from the view bounds or from a
 * saved TiltInfo, and must run before onDraw or onTouchEvent, since both dereference
 * mCircleCenter. onTouchEvent drags the center with one finger and grows or shrinks both radii
 * with a two-finger pinch. onSpaceChanged widens or narrows only the outer radius by the change in
 * a progress value.
 */
package com.obrara.mhm.tiltshift;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.obrara.mhm.tiltshift.TiltShiftManager.CircleTiltInfo;
import com.obrara.mhm.tiltshift.TiltShiftManager.TiltInfo;

public class CircleTilt extends TiltShape {
    /**
     * Pixel step added to or taken from the radii per pinch event; init multiplies it by screen
     * density and the int truncates, so density 2.625 turns 2 into 5.
     */
    private int mScaleAmount = 2;

    private Paint mPaintInner = null;
    private Paint mPaintOuter = null;
    private PointF mBeginTouchPoint = null;
    public PointF mCircleCenter = null;
    public float mInnerCircleRadius;
    public float mOuterCircleRadius;
    /**
     * Pointer distance at the previous pinch event; each move compares against it and then
     * replaces it, so resizing follows the direction of change, not its size.
     */
    private float mInitialDistance = 0;
    /**
     * Progress value already folded into mOuterCircleRadius; onSpaceChanged adds only the
     * difference from it.
     */
    public int mLastProgress;
    /**
     * Id of the pointer that started the gesture, or -1 between gestures; one-finger moves by any
     * other pointer are ignored.
     */
    private int mDownId = -1;

    @Override
    public void init(Context context)
    {
        mPaintInner = new Paint();
        mPaintInner.setAntiAlias(true);
        mPaintInner.setColor(Color.WHITE);
        mPaintInner.setStrokeWidth(1);
        mPaintInner.setStyle(Paint.Style.STROKE);

        mPaintOuter = new Paint(mPaintInner);
        mPaintOuter.setStrokeWidth(0.5f);

        float dp = context.getResources().getDisplayMetrics().density;
        mScaleAmount *= dp;
    }

    @Override
    public void onLayoutInit(boolean changed, int left, int top, int right, int bottom, TiltInfo ti) {
        if(ti == null){
            int width = right - left;
            int height = bottom - top;
            mCircleCenter   = new PointF(width/2f, height/2f);
            // Integer division: a 1080-pixel-wide view gives 1080/10*2 = 216 for the outer radius
            // and 108 for the inner one.
            mOuterCircleRadius = width/10*2;
            mInnerCircleRadius = mOuterCircleRadius/2f;
        }
        else
        {
            mCircleCenter = new PointF(ti.center.x, ti.center.y);
            mOuterCircleRadius = ((CircleTiltInfo)ti).outerCircleRadius;
            mInnerCircleRadius = ((CircleTiltInfo)ti).innerCircleRadius;
            mLastProgress = ti.lastProgress;
            mProgress = ti.progress;
            // Applies the difference between the saved lastProgress and progress to the restored
            // outer radius.
            onSpaceChanged(ti.progress);
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if(getVisibility()) {
            canvas.drawCircle(mCircleCenter.x, mCircleCenter.y, mInnerCircleRadius, mPaintInner);
            canvas.drawCircle(mCircleCenter.x, mCircleCenter.y, mOuterCircleRadius, mPaintOuter);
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
        PointF plusPoint = null;
        switch(evCode)
        {
            case MotionEvent.ACTION_DOWN:
                mBeginTouchPoint = new PointF(x, y);
                mDownId = event.getPointerId(0);
                bInvalid = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if(bIsTwoPointers)
                {
                    PointF p1 = new PointF(event.getX(0), event.getY(0));
                    PointF p2 = new PointF(event.getX(1), event.getY(1));

                    float currentDist = distanceTwoPoints(p1, p2);

                    // Pinch out grows both circles, pinch in shrinks them down to a minimum inner radius
                    if(currentDist > mInitialDistance)
                    {
                        // Each pinch event changes the radii by the fixed step, however far the
                        // fingers moved.
                        mInnerCircleRadius += mScaleAmount;
                        mOuterCircleRadius += mScaleAmount;
                    }
                    else if(currentDist < mInitialDistance)
                    {
                        mInnerCircleRadius -= mScaleAmount;
                        // Once the inner radius reaches the 25-pixel floor, the outer radius is
                        // left as it is for that event; for example, inner 27 with a step of 5
                        // becomes 25 while outer stays put.
                        if(mInnerCircleRadius < 25)
                        {
                            mInnerCircleRadius = 25;
                        }else{
                            mOuterCircleRadius -= mScaleAmount;
                        }
                    }
                    mInitialDistance = currentDist;
                    // The first finger's place is kept, so a drag after the second finger lifts
                    // moves the center from here.
                    mBeginTouchPoint = new PointF(x, y);
                    bInvalid = true;
                }else{
                    int currId = event.getPointerId(0);
                    if(mDownId != currId)
                        break;

                    PointF newTouchPoint = new PointF(x, y);
                    // The center moves by exactly the finger's offset since the last event; a move
                    // from (100,100) to (112,95) shifts it by (12,-5).
                    plusPoint =  new PointF(newTouchPoint.x - mBeginTouchPoint.x, newTouchPoint.y - mBeginTouchPoint.y);
                    mCircleCenter.x += plusPoint.x;
                    mCircleCenter.y += plusPoint.y;
                    mBeginTouchPoint = newTouchPoint;
                    bInvalid = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Ends the gesture, so the next pinch starts from a fresh distance and no pointer
                // id matches.
                mInitialDistance = 0;
                mDownId = -1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if(bIsTwoPointers)
                {
                    PointF p1 = new PointF(event.getX(0), event.getY(0));
                    PointF p2 = new PointF(event.getX(1), event.getY(1));
                    mInitialDistance = distanceTwoPoints(p1, p2);
                }
                break;
        }
        return bInvalid;
    }

    @Override
    public boolean onSpaceChanged(int space) {
        // The outer radius grows by the progress change; lastProgress 10 and space 25 add 15
        // pixels, and a smaller space shrinks it.
        mOuterCircleRadius += (space-mLastProgress);
        mLastProgress = space;
        return true;
    }
}
