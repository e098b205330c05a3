/*
 * Makes a horizontal SeekBar work upright. Width and height are swapped while measuring and on
 * size changes, and the canvas is turned a quarter turn before the base class draws. Touches are
 * read from Y in onTouchEvent, which does not call the base class, so the listener is kept here to
 * report the start and stop of tracking.
 */
package com.obrara.mhm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn upright: the bottom is 0 and the top is the maximum.
 */
public class VerticalSeekBar extends SeekBar
{
    private OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context)
    {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l)
    {
        mListener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The base class gets swapped sizes, so its track runs along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        // Rotating by -90 and then shifting by the height maps the base class's track start to the
        // bottom of the view and its end to the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * Sets the progress (clamped to 0..max, listener notified) and moves the drawn thumb at once.
     */
    public synchronized void setProgressAndThumb(int progress)
    {
        setProgress(progress);
        // Passing the current size back in makes the base class lay the thumb out again for the
        // new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled() || getHeight() == 0)
        {
            return false;
        }

        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            if (mListener != null)
            {
                mListener.onStartTrackingTouch(this);
            }
            // fall through
        case MotionEvent.ACTION_MOVE:
            // Y is inverted so the top gives the maximum: with max 100 and height 200, a touch at
            // y 50 gives 100 - 25 = 75.
            setProgressAndThumb(getMax() - (int) (getMax() * event.getY() / getHeight()));
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mListener != null)
            {
                mListener.onStopTrackingTouch(this);
            }
            break;
        }
        return true;
    }
}
