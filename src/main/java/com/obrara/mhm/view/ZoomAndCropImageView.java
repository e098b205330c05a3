/*
 * Keeps its own reference to the bitmap and draws it through a matrix. The matrix is built from
 * the EXIF base rotation, an optional mirror, the user's quarter turns, a zoom between 1 and 4,
 * and a pan. At zoom 1 the cover scale makes the turned bitmap fill the view, and fit clamps the
 * pan after each change so the frame is never left uncovered. Drag, pinch and double-tap, gated by
 * the setGestureEnabled flags, feed the same state. That state is guarded by the view's monitor
 * because onAlternativeDraw may run on a worker thread.
 */
package com.obrara.mhm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The crop frame: the view's own bounds, sized to the chosen ratio, are what gets cropped. The
 * picture always covers the frame and can be dragged, pinched, double-tapped, turned and mirrored.
 */
public class ZoomAndCropImageView extends ImageView
{
    /**
     * Bit flags, combined with OR when passed to setGestureEnabled.
     */
    public static final int GESTURE_DRAG = 1;
    public static final int GESTURE_ZOOM = 2;
    public static final int GESTURE_DOUBLE_TAP = 4;

    private static final float MAX_ZOOM = 4f;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private Bitmap mBitmap;
    /**
     * Starts at 0, so no gesture works until setGestureEnabled is called.
     */
    private int mGestures;
    private int mBaseRotation;
    private int mUserRotation;
    private boolean mFlip;
    private float mZoom = 1f;
    private float mPanX;
    private float mPanY;
    /**
     * Defaults to 2, a 3:4 frame.
     */
    private int mRatio = 2;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public ZoomAndCropImageView(Context context)
    {
        super(context);
        init(context);
    }

    public ZoomAndCropImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                setZoom(mZoom * detector.getScaleFactor());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // A drag during a pinch is ignored, so the two gestures never move the picture at
                // the same time.
                if ((mGestures & GESTURE_DRAG) == 0 || mScaleDetector.isInProgress())
                {
                    return false;
                }
                synchronized (ZoomAndCropImageView.this)
                {
                    // distanceX is the previous position minus the new one, so subtracting it
                    // moves the picture with the finger.
                    mPanX -= distanceX;
                    mPanY -= distanceY;
                    fit();
                }
                invalidate();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                if ((mGestures & GESTURE_DOUBLE_TAP) == 0)
                {
                    return false;
                }
                // Toggles: any zoom above 1 goes back to 1, and zoom 1 goes to 2.
                setZoom(mZoom > 1f ? 1f : 2f);
                return true;
            }
        });
    }

    public void setGestureEnabled(int flags)
    {
        mGestures = flags;
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        synchronized (this)
        {
            mBitmap = bm;
            // A new bitmap resets the user's turn, mirror, zoom and pan; the base rotation is
            // kept.
            mUserRotation = 0;
            mFlip = false;
            mZoom = 1f;
            mPanX = 0;
            mPanY = 0;
        }
        super.setImageBitmap(bm);
    }

    /** The EXIF rotation of the bitmap (0/90/180/270); -1 (unknown) counts as 0. */
    public synchronized void setBaseRotation(int degrees)
    {
        mBaseRotation = degrees < 0 ? 0 : degrees;
        fit();
        invalidate();
    }

    public synchronized void rotateImage()
    {
        mUserRotation = (mUserRotation + 90) % 360;
        // The pan turns clockwise with the picture: a pan of (10, 0) becomes (0, 10).
        float x = mPanX;
        mPanX = -mPanY;
        mPanY = x;
        fit();
        invalidate();
    }

    public synchronized void flipImage()
    {
        // Mirroring turns any later user rotation the other way.
        mFlip = !mFlip;
        // 90 becomes 270 and 0 stays 0, so the sides keep their orientation and the pan limits
        // stay the same; that is why fit is not called here.
        mUserRotation = (360 - mUserRotation) % 360;
        mPanX = -mPanX;
        invalidate();
    }

    /** 1 = 1:1, 2 = 3:4, 3 = 4:3: the view resizes itself to that frame. */
    public void setImageRatio(int ratio)
    {
        mRatio = ratio;
        requestLayout();
        invalidate();
    }

    private synchronized void setZoom(float zoom)
    {
        // Clamped to 1..4, so the picture never shrinks below covering the frame.
        mZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
        fit();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The ratio is width over height; any value other than 1 or 3 gives 3:4.
        float ratio = mRatio == 1 ? 1f : (mRatio == 3 ? 4f / 3f : 3f / 4f);

        // The frame fits inside the offered size. With 600 x 1000 offered at 3:4, 600 < 750, so
        // the height becomes 800. A zero height also sizes the frame from the width.
        if (height == 0 || width < height * ratio)
        {
            height = Math.round(width / ratio);
        }
        else
        {
            width = Math.round(height * ratio);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        synchronized (this)
        {
            // The cover scale depends on the view's size, so the pan limits have to be applied
            // again.
            fit();
        }
    }

    private float coverScale()
    {
        boolean quarter = ((mBaseRotation + mUserRotation) / 90) % 2 != 0;
        float bw = quarter ? mBitmap.getHeight() : mBitmap.getWidth();
        float bh = quarter ? mBitmap.getWidth() : mBitmap.getHeight();
        // For a 400 x 300 view and a 4000 x 3000 bitmap turned 90 degrees, max(400/3000, 300/4000)
        // is about 0.133, giving 400 x 533. Callers make sure mBitmap is non-null first.
        return Math.max(getWidth() / bw, getHeight() / bh);
    }

    /** Keeps the pan within the limits where the picture still covers the frame. */
    private void fit()
    {
        if (mBitmap == null || mBitmap.isRecycled())
        {
            return;
        }
        boolean quarter = ((mBaseRotation + mUserRotation) / 90) % 2 != 0;
        float s = coverScale() * mZoom;
        // The limit is half the overflow. A 600-wide scaled picture in a 400-wide view may pan 100
        // each way; a picture no wider than the view gets a limit of 0.
        float limitX = Math.max(0f, ((quarter ? mBitmap.getHeight() : mBitmap.getWidth()) * s - getWidth()) / 2f);
        float limitY = Math.max(0f, ((quarter ? mBitmap.getWidth() : mBitmap.getHeight()) * s - getHeight()) / 2f);
        mPanX = Math.max(-limitX, Math.min(limitX, mPanX));
        mPanY = Math.max(-limitY, Math.min(limitY, mPanY));
    }

    private Matrix buildMatrix()
    {
        Matrix matrix = new Matrix();
        // The bitmap's centre goes to the origin first, so the rotations, the mirror and the scale
        // all act about it. The last translate moves it to the view's centre plus the pan.
        matrix.postTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
        matrix.postRotate(mBaseRotation);
        // The mirror comes after the base rotation, so it flips the upright picture, and before
        // the user's turn.
        if (mFlip)
        {
            matrix.postScale(-1f, 1f);
        }
        matrix.postRotate(mUserRotation);
        float s = coverScale() * mZoom;
        matrix.postScale(s, s);
        matrix.postTranslate(getWidth() / 2f + mPanX, getHeight() / 2f + mPanY);
        return matrix;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if ((mGestures & GESTURE_ZOOM) != 0)
        {
            mScaleDetector.onTouchEvent(event);
        }
        mGestureDetector.onTouchEvent(event);
        // Every touch is consumed, so the detectors see whole gestures.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        onAlternativeDraw(canvas);
    }

    /**
     * Draws the picture with the current crop in view coordinates and nothing else. It may run on
     * a worker thread.
     */
    public synchronized void onAlternativeDraw(Canvas canvas)
    {
        if (mBitmap == null || mBitmap.isRecycled() || getWidth() == 0 || getHeight() == 0)
        {
            return;
        }
        canvas.drawBitmap(mBitmap, buildMatrix(), mPaint);
    }
}
