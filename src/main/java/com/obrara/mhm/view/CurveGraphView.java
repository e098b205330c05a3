/*
 * Shows an editable tone curve for one colour channel and reports the user's handle points back
 * through a listener. Handle points are kept in view pixels with y measured up from the bottom,
 * while curve data outside the view is a list of points in 0..255; readFilterPoint and
 * saveFilterPoint convert between the two using per-axis densities set in onLayout. Whenever the
 * handles change, getGraphPoint passes them through NativeImageFilter.getSpline and turns the
 * result into the screen-space samples that onDraw strokes. Touch handling drags, inserts or
 * removes handles in a working copy, mTempPts, and commits it to mFilterPts and the listener when
 * a drag ends.
 */
package com.obrara.mhm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obrara.mhm.R;
import com.obrara.mhm.filter.CurvesPoint;
import com.obrara.mhm.filter.NativeImageFilter;

import java.util.ArrayList;

public class CurveGraphView extends View
{
	/**
	 * Channel ids set by setCurveData or setCurrentChannel; onDraw picks the stroke colour from
	 * them, and any other value, including the invalid id, draws yellow.
	 */
	public static int CHANNEL_INVALID_ID = 0;
	public static int CHANNEL_ID_ALL = CHANNEL_INVALID_ID + 1;
	public static int CHANNEL_ID_RED = CHANNEL_ID_ALL + 1;
	public static int CHANNEL_ID_GREEN = CHANNEL_ID_RED + 1;
	public static int CHANNEL_ID_BLUE = CHANNEL_ID_GREEN + 1;

	private Paint mPaint;
	/**
	 * Committed handle points in view pixels as x,y pairs, with y measured upward from the bottom
	 * edge.
	 */
	private float[] mFilterPts;
	/**
	 * Screen-space curve samples from getGraphPoint, with y growing downward; makePath strokes
	 * them and ACTION_DOWN tests touches against them.
	 */
	private float[] mDrawPts;
	private int mCurrentChannel = CHANNEL_INVALID_ID;
	private ViewGroup mParentLayout;
	private boolean mMoveAble = false;
	private boolean mHaveData = false;
	/**
	 * True while a drag moves an existing handle rather than a newly inserted one; it stops
	 * ACTION_DOWN from also trying to insert a point.
	 */
	private boolean mOldPoint = false;
	/**
	 * Index in mTempPts of the x of the handle being dragged; mAddYIndex is always set to the next
	 * index.
	 */
	private int mAddXIndex;
	private int mAddYIndex;
	private ArrayList<CurvesPoint> mFilterData = new ArrayList<CurvesPoint>();

	/**
	 * Working copy of the handles during a drag, including any point inserted on ACTION_DOWN;
	 * onDraw draws a circle at each pair.
	 */
	private float[] mTempPts = null;
	private float mWidth;
	private float mHeight;
	/**
	 * Even index into mDrawPts of the last curve sample left of the touch, used to test whether a
	 * touch lies near the curve.
	 */
	private int mSelected = 0;
	/**
	 * Pixels per curve unit on each axis; onLayout sets them to size / 255 so values 0..255 span
	 * the view.
	 */
	private float mXDensity;
	private float mYDensity;
	/**
	 * Set when handles are sent to the listener; onTouchEvent ignores all input while it is true,
	 * and this class never sets it back to false.
	 */
	public boolean mOnProcessing = false;
	/**
	 * Becomes true at the first layout; until then setCurveData only stores its data.
	 */
	private boolean mLoaded = false;
	
	public interface CurveFilterListener
	{
		/**
		 * Receives a copy of the committed points in 0..255 and the channel they belong to, each
		 * time an edit is committed.
		 */
		public abstract void onCurveOutputValue(ArrayList<CurvesPoint> values, int channel);
	}

	private CurveFilterListener mCurveFilterListener;

	public CurveGraphView(Context context)
	{
		super(context);
		init();
	}

	public CurveGraphView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		if (isInEditMode())
			return;

		mWidth = getWidth();
		mHeight = getHeight();
		// Example: a width of 765 gives mXDensity 3, so curve value 128 lands at x 384.
		mXDensity = mWidth / 255;
		mYDensity = mHeight / 255;
		mHaveData = true;
		// Recomputed on every layout because the density may just have changed.
		mDrawPts = getGraphPoint(mFilterPts);
		
		// Curve data given before the first layout is only stored; it is converted here once the
		// densities are known, and again when the view gets a new frame, whose size sets them.
		if(!mLoaded || changed)
		{
			mLoaded = true;
			loadCurveData();
		}
		else
		{
			invalidateAll();
		}
	}
	
	/**
	 * Redraws the view and its parent. The parent is looked up lazily because init runs from the
	 * constructor, when the view has no parent yet, so the value cached there is null.
	 */
	private void invalidateAll()
	{
		invalidate();
		if (mParentLayout == null)
			mParentLayout = (ViewGroup) getParent();
		if (mParentLayout != null)
			mParentLayout.invalidate();
	}
	
	public void init()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint(Paint.FILTER_BITMAP_FLAG));
		}
		
		// The view takes no focus until setCurveData supplies data.
		setFocusable(false);
		setFocusableInTouchMode(false);

		DisplayMetrics dm = getResources().getDisplayMetrics();

		// Provisional densities, used only until the first layout replaces them with size / 255.
		mXDensity = dm.density;
		mYDensity = dm.density;

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setFilterBitmap(true);
		
		mFilterPts = new float[] { 0, 0, 384, 384 };
		mParentLayout = (ViewGroup) getParent();
	}

	public void setListener(CurveFilterListener listener)
	{
		mCurveFilterListener = listener;
	}

	// Start Curve Point Extractor
	private void saveFilterPoint(float[] p)
	{
		// Converts pixel handles to 0..255 curve points, clamping each axis, and replaces
		// mFilterData with them. Example: with mXDensity 3, x 400 gives 133 and x 800 gives 266,
		// which is clamped to 255.
		int size = p.length;
		mFilterData.clear();

		for (int i = 0; i < size; i += 2)
		{
			CurvesPoint point = new CurvesPoint();
			point.mX = (short) (p[i] / mXDensity);
			point.mY = (short) (p[i + 1] / mYDensity);
			
			if (point.mX > 255)
				point.mX = 255;
			else if (point.mX < 0)
				point.mX = 0;
			if (point.mY > 255)
				point.mY = 255;
			else if (point.mY < 0)
				point.mY = 0;
			
			mFilterData.add(point);
		}

		if (mCurveFilterListener != null)
		{
			// The listener gets a clone, so clearing or refilling mFilterData later does not
			// change the list it holds.
			mOnProcessing = true;
			mCurveFilterListener.onCurveOutputValue((ArrayList<CurvesPoint>) mFilterData.clone(), mCurrentChannel);
		}
	}

	private float[] readFilterPoint()
	{
		// Inverse of saveFilterPoint: scales each 0..255 curve point back to view pixels, e.g.
		// (128, 64) with densities 3 and 2 becomes (384, 128).
		int size = mFilterData.size();

		float[] pts = new float[size * 2];
		for (int i = 0, j = 0; i < size; i++)
		{
			pts[j] = mFilterData.get(i).mX * mXDensity;
			pts[j + 1] = mFilterData.get(i).mY * mYDensity;
			j += 2;
		}

		return pts;
	}

	public void setCurveData(ArrayList<CurvesPoint> data, int channelIndex)
	{
		// Data arrival makes the view focusable, undoing the setting made in init.
		setFocusable(true);
		setFocusableInTouchMode(true);

		mCurrentChannel = channelIndex;
		mFilterData.clear();
		mFilterData.addAll(data);
		
		if(mLoaded)
		{
			loadCurveData();
		}
	}

	private void loadCurveData()
	{
		// Rebuilds the handles, the curve and the working copy from mFilterData; mTempPts is a
		// separate array so dragging does not alter mFilterPts until a commit.
		mFilterPts = readFilterPoint();
		mHaveData = true;
		mDrawPts = getGraphPoint(mFilterPts);
		
		int size = mFilterPts.length;
		mTempPts = new float[size];
		for (int i = 0; i < size; i++)
		{
			mTempPts[i] = mFilterPts[i];
		}

		invalidateAll();
	}

	// Start Spline Graph Algorithm
	private float[] getGraphPoint(float[] p)
	{
		// Each handle is scaled to 0..255 and clamped, the native spline is computed on those
		// shorts, and each spline value at index k becomes the pair (k * mXDensity, flipped scaled
		// value). Example: with both densities 2 and a height of 510, value 100 at k 10 gives (20,
		// 510 - 200 = 310).
		int size = p.length;
		short[] pts = new short[size];

		for (int i = 0; i < size; i++)
		{
			if (i % 2 == 0)
				pts[i] = (short) (p[i] / mXDensity);
			else
				pts[i] = (short) (p[i] / mYDensity);

			if (pts[i] > 255)
				pts[i] = 255;
			else if (pts[i] < 0)
				pts[i] = 0;
		}

		short[] splinePts = NativeImageFilter.getSpline(pts);

		size = splinePts.length;
		float curvePts[] = new float[size * 2];
		// Even slots take the x position, odd slots the spline value; k advances after each pair
		for (int k = 0, j = 0; k < size; j++)
		{
			if (j % 2 == 0)
				curvePts[j] = k * mXDensity;
			else
			{
				curvePts[j] = splinePts[k] * mYDensity;
				// Spline values above 255 are capped at the top of the graph.
				if (curvePts[j] > 255 * mYDensity)
					curvePts[j] = 255 * mYDensity;
				// Values are flipped because screen y grows downward; a value of 0 ends up at the
				// bottom, 255 * mYDensity, as the handles do.
				curvePts[j] = 255 * mYDensity - curvePts[j];
				k++;
			}
		}

		return curvePts;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Nothing is drawn until onLayout or loadCurveData has produced mDrawPts.
		if (mHaveData)
		{
			Paint paint = mPaint;
			paint.setStyle(Paint.Style.STROKE);

			if (mCurrentChannel == CHANNEL_ID_ALL)
				paint.setColor(Color.GRAY);
			else if (mCurrentChannel == CHANNEL_ID_RED)
				paint.setColor(Color.RED);
			else if (mCurrentChannel == CHANNEL_ID_GREEN)
				paint.setColor(Color.GREEN);
			else if (mCurrentChannel == CHANNEL_ID_BLUE)
				paint.setColor(Color.BLUE);
			else
				paint.setColor(Color.YELLOW);

			Path p = makePath();
			PathEffect effect = new CornerPathEffect(10);
			paint.setPathEffect(effect);
			// The curve stroke widens with the horizontal density.
			paint.setStrokeWidth(3 + (1 * mXDensity));
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(p, paint);

			canvas.save();
			// The clip is widened by 20 pixels past each edge so handle circles on the border are
			// not cut off.
			canvas.clipRect(-20, -20, mWidth + 20, mHeight + 20, Region.Op.UNION);

			if (mTempPts != null)
			{
				int len = mTempPts.length;
				for (int i = 0; i < len; i += 2)
				{
					// Handle y is stored from the bottom, so it is flipped to screen space here.
					canvas.drawCircle(mTempPts[i], mHeight - mTempPts[i + 1], (1 * mXDensity) + 10, paint);
				}

				paint.setStrokeWidth(1 + (1 * mXDensity));
			}

			canvas.restore();
		}
	}

	// Touch to know where to move
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();

		int pointCount = event.getPointerCount();

		// Touches are consumed without effect while the listener is busy, with several pointers
		// down, or before any curve exists.
		if (mOnProcessing || pointCount > 1 || !mHaveData)
			return true;

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			int size = mDrawPts.length;
			// Leaves mSelected at the last sample whose x is left of the touch; if there is none,
			// it keeps its value from the previous touch.
			for (int i = 0; i < size && mDrawPts[i] < x; i += 2)
				mSelected = i;

			if (mFilterPts != null && mFilterPts.length != 0)
			{
				int p = mFilterPts.length;
				for (int k = 0; k < p; k += 2)
				{
					// Hit test in a square reaching 40 pixels on each side of a handle, comparing
					// against mHeight - y because handle y is measured from the bottom.
					if (x > mFilterPts[k] - 40 && x < mFilterPts[k] + 40 && (mHeight - y) > mFilterPts[k + 1] - 40
							&& (mHeight - y) < mFilterPts[k + 1] + 40)
					{
						mAddXIndex = k;
						mAddYIndex = k + 1;
						mMoveAble = true;
						mOldPoint = true;
						setGridBackground(true);
						break;
					}
				}
			}

			if (!mOldPoint)
			{
				// A new point is inserted only when the touch is within 30 pixels vertically of
				// the curve sample found above and inside the view's width.
				if ((y < mDrawPts[mSelected + 1] + 30 && y > mDrawPts[mSelected + 1] - 30) && x > 0 && x < mWidth)
				{
					setGridBackground(true);
					int p = mFilterPts.length;
					// The new point goes before the first handle to its right, or after the last
					// handle when none is. Example: handles at x 0 and 384 and a touch at x 200
					// give mAddXIndex 2 and mTempPts (0,0, 200,h-y, 384,384).
					for (int k = 0; k < p; k += 2)
					{
						if (mFilterPts[k] > x)
						{
							mAddXIndex = k;
							mAddYIndex = k + 1;
							break;
						}
					}

					if (mFilterPts[p - 2] < x)
					{
						mAddXIndex = p;
						mAddYIndex = p + 1;
					}

					size = mFilterPts.length + 2;
					mTempPts = new float[size];

					for (int i = 0, j = 0; i < size;)
					{
						if (i < mAddXIndex)
						{
							mTempPts[i++] = mFilterPts[j++];
							continue;
						}
						else if (i == mAddXIndex)
						{
							mTempPts[i++] = x;
							mTempPts[i++] = mHeight - y;

							continue;
						}
						else
						{
							mTempPts[i++] = mFilterPts[j++];
						}
					}

					mMoveAble = true;
				}
				else
				{
					// A touch far from both the handles and the curve starts no drag, so the
					// following move and up events do nothing.
					mMoveAble = false;
				}

				invalidateAll();
			}

			return true;
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			if (mMoveAble)
			{
				int size = mTempPts.length;

				// The first and last handles snap to the left or right edge and end the drag when
				// brought within 40 pixels of their neighbour, while an inner handle is removed
				// when it comes within 10 pixels of either neighbour.
				if (mAddXIndex == 0)
				{
					// Reaching the neighbour commits the current points and ends the drag; with
					// mMoveAble false the remaining events of this gesture do nothing.
					if (x > mTempPts[mAddXIndex + 2] - 40)
					{
						size = mTempPts.length;
						mFilterPts = new float[size];

						for (int i = 0; i < size; i++)
						{
							mFilterPts[i] = mTempPts[i];
						}

						mMoveAble = false;
						mOldPoint = false;
						saveFilterPoint(mFilterPts);
						mDrawPts = getGraphPoint(mTempPts);
						setGridBackground(false);
					}
					else if (x < 10)
					{
						// Within 10 pixels of the left edge the handle is pinned to x 0; near the
						// top or bottom its height snaps to mHeight or 0.
						if (y < 10)
						{
							mTempPts[mAddXIndex] = 0;
							mTempPts[mAddYIndex] = mHeight;
						}
						else if (y > mHeight - 10)
						{
							mTempPts[mAddXIndex] = 0;
							mTempPts[mAddYIndex] = 0;
						}
						else
						{
							mTempPts[mAddXIndex] = 0;
							mTempPts[mAddYIndex] = mHeight - y;
						}

						mDrawPts = getGraphPoint(mTempPts);
					}
					else if (y < 10)
					{
						mTempPts[mAddXIndex] = x;
						mTempPts[mAddYIndex] = mHeight;

						mDrawPts = getGraphPoint(mTempPts);
					}
					else if (y > mHeight - 10)
					{
						mTempPts[mAddXIndex] = x;
						// Near the bottom edge, away from the pinned column, the handle keeps a
						// height of 5 pixels rather than 0.
						mTempPts[mAddYIndex] = 5;

						mDrawPts = getGraphPoint(mTempPts);
					}
					else
					{
						mTempPts[mAddXIndex] = x;
						mTempPts[mAddYIndex] = mHeight - y;

						mDrawPts = getGraphPoint(mTempPts);
					}
				}
				else if (mAddXIndex + 1 == size - 1)
				{
					// This branch is the last pair (mAddXIndex == size - 2); it mirrors the
					// first-handle case, pinning to x mWidth once the touch passes the right edge.
					if (mTempPts[mAddXIndex - 2] + 40 > x)
					{
						size = mTempPts.length;
						mFilterPts = new float[size];

						for (int i = 0; i < size; i++)
						{
							mFilterPts[i] = mTempPts[i];
						}

						mMoveAble = false;
						mOldPoint = false;
						saveFilterPoint(mFilterPts);
						mDrawPts = getGraphPoint(mTempPts);
						setGridBackground(false);
					}
					else if (x > mWidth)
					{
						if (y < 10)
						{
							mTempPts[mAddXIndex] = mWidth;
							mTempPts[mAddYIndex] = mHeight;
						}
						else if (y > mHeight - 10)
						{
							mTempPts[mAddXIndex] = mWidth;
							mTempPts[mAddYIndex] = 0;
						}
						else
						{
							mTempPts[mAddXIndex] = mWidth;
							mTempPts[mAddYIndex] = mHeight - y;
						}

						mDrawPts = getGraphPoint(mTempPts);
					}
					else if (y < 10)
					{
						mTempPts[mAddXIndex] = x;
						mTempPts[mAddYIndex] = mHeight;

						mDrawPts = getGraphPoint(mTempPts);
					}
					else if (y > mHeight - 10)
					{
						mTempPts[mAddXIndex] = x;
						mTempPts[mAddYIndex] = 5;

						mDrawPts = getGraphPoint(mTempPts);
					}
					else
					{
						mTempPts[mAddXIndex] = x;
						mTempPts[mAddYIndex] = mHeight - y;

						mDrawPts = getGraphPoint(mTempPts);
					}
				}
				else if ((mTempPts[mAddXIndex - 2] + 10 > x || mTempPts[mAddXIndex + 2] - 10 < x))
				{
					// An inner handle brought within 10 pixels of either neighbour is deleted and
					// the result committed at once. Example: mTempPts (0,0, 200,150, 384,384) with
					// mAddXIndex 2 leaves (0,0, 384,384).
					float keptPts[];
					int keptSize = mTempPts.length - 2;
					keptPts = new float[keptSize];

					int j = 0;
					for (int i = 0; i < keptSize; j++)
					{
						if (i < mAddXIndex)
							keptPts[i++] = mTempPts[j];
						else
						{
							// Past the removed pair, reads are shifted by two to skip it.
							keptPts[i++] = mTempPts[j + 2];
						}
					}

					mTempPts = new float[keptSize];
					mFilterPts = new float[keptSize];

					for (int i = 0; i < keptSize; i++)
					{
						mTempPts[i] = keptPts[i];
						mFilterPts[i] = keptPts[i];
					}

					saveFilterPoint(mFilterPts);

					mMoveAble = false;
					mOldPoint = false;
					mDrawPts = getGraphPoint(mTempPts);
					setGridBackground(false);
				}
				else if (y < 10)
				{
					mTempPts[mAddXIndex] = x;
					mTempPts[mAddYIndex] = mHeight;

					mDrawPts = getGraphPoint(mTempPts);
				}
				else if (y > mHeight - 10)
				{
					mTempPts[mAddXIndex] = x;
					mTempPts[mAddYIndex] = 5;

					mDrawPts = getGraphPoint(mTempPts);
				}
				else
				{
					mTempPts[mAddXIndex] = x;
					mTempPts[mAddYIndex] = mHeight - y;

					mDrawPts = getGraphPoint(mTempPts);
				}

				invalidateAll();
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			// Releasing a handle that is still being dragged commits mTempPts, notifies the
			// listener and hides the grid.
			if (mMoveAble)
			{
				mMoveAble = false;
				mOldPoint = false;

				if (mTempPts != null)
				{
					int size = mTempPts.length;
					mFilterPts = new float[size];
					for (int i = 0; i < size; i++)
						mFilterPts[i] = mTempPts[i];

					saveFilterPoint(mFilterPts);

					mDrawPts = getGraphPoint(mTempPts);
					setGridBackground(false);
					invalidateAll();
				}
			}
		}
		return true;
	}

	private Path makePath()
	{
		// Builds the path from every fifth sample of mDrawPts, since i steps by 10 floats. Each
		// later sample adds a quadratic segment whose control point is the pair just before it and
		// whose end lies halfway between the two; the final lineTo reaches the last sample, which
		// the stride can skip.
		Path p = new Path();
		int size = mDrawPts.length;
		for (int i = 0; i < size; i += 10)
		{
			if (i == 0)
			{
				// Move to the first point
				p.moveTo(mDrawPts[i], mDrawPts[i + 1]);
			}
			else if (i == 2)
			{
				// Line to the secondary point
				float prevX = mDrawPts[i - 2];
				float prevY = mDrawPts[i - 1];
				// calculate the ending point
				float toX = (prevX + mDrawPts[i]) / 2;
				float toY = (prevY + mDrawPts[i + 1]) / 2;

				p.lineTo(toX, toY);
			}
			else
			{
				// calculate mid point
				float prevX = mDrawPts[i - 2];
				float prevY = mDrawPts[i - 1];
				float midX = (prevX + mDrawPts[i]) / 2;
				float midY = (prevY + mDrawPts[i + 1]) / 2;
				p.quadTo(prevX, prevY, midX, midY);
			}

		}
		// End Point
		p.lineTo(mDrawPts[size - 2], mDrawPts[size - 1]);

		return p;
	}

	public int getCurrentChannel()
	{
		return mCurrentChannel;
	}

	/**
	 * Changes only the id and the stroke colour used at the next draw; it does not redraw or
	 * reload data.
	 */
	public void setCurrentChannel(int channel)
	{
		mCurrentChannel = channel;
	}
	
	public void setGridBackground(boolean visibility)
	{
		// Resource 0 removes the background, so the grid shows only while a handle is being placed
		// or dragged.
		if (visibility)
			setBackgroundResource(R.drawable.create_curve_grid);
		else
			setBackgroundResource(0);
	}
}
