package com.obrara.mhm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.obrara.mhm.R;

/**
 * A list whose rows can be moved by their drag handle (the row's DragIcon) while a DropListener is
 * set: a picture of the row follows the finger, drag(from, to) tells each new position passed over
 * and drop(from, to) the final one. Without listeners it is a plain ListView.
 */
public class MoveAbleListView extends ListView {

	public interface DragListener {
		void drag(int from, int to);
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	private DragListener mDragListener;
	private DropListener mDropListener;

	private Bitmap mDragBitmap;
	private final Paint mDragPaint = new Paint();
	private int mFrom = INVALID_POSITION;
	private int mTo = INVALID_POSITION;
	private int mDragY;
	private int mGrabOffset;

	public MoveAbleListView(Context context) {
		super(context);
		// An alpha of 180 of 255 lets the rows under the dragged picture show through.
		mDragPaint.setAlpha(180);
	}

	public MoveAbleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDragPaint.setAlpha(180);
	}

	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A drag starts only when a DropListener is set and a finger goes down. Returning true
		// takes the gesture from the children, so the moves come to onTouchEvent.
		if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/** Starts a drag when (x, y) is on the drag handle of a row. */
	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			return false;
		}
		// pointToPosition gives an adapter position, but child indexes count from the first
		// visible row.
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row.findViewById(R.id.DragIcon);
		if (handle == null || handle.getVisibility() != View.VISIBLE) {
			return false;
		}
		Rect r = new Rect();
		handle.getDrawingRect(r);
		// The handle's rect is moved into list coordinates so it can be tested against the touch
		// point.
		if (handle != row) {
			offsetDescendantRectToMyCoords(handle, r);
		} else {
			r.offset(row.getLeft(), row.getTop());
		}
		// A touch outside the handle, or a row with no size, is left to normal list handling.
		if (!r.contains(x, y) || row.getWidth() <= 0 || row.getHeight() <= 0) {
			return false;
		}
		// This snapshot of the row as drawn now is what follows the finger.
		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragBitmap));
		mFrom = mTo = position;
		// This keeps the grabbed point under the finger. For example, a touch at y 130 on a row
		// whose top is 100 gives 30, and the picture is drawn 30 above the finger.
		mGrabOffset = y - row.getTop();
		mDragY = y;
		invalidate();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragBitmap == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				mDragY = (int) ev.getY();
				// The x is the list's middle, so only the finger's height counts. A gap between
				// rows gives INVALID_POSITION and keeps the last target.
				int position = pointToPosition(getWidth() / 2, mDragY);
				if (position != INVALID_POSITION && position != mTo) {
					mTo = position;
					if (mDragListener != null) {
						mDragListener.drag(mFrom, mTo);
					}
				}
				// Scrolls while the finger is near the top or bottom edge.
				if (mDragY < getHeight() / 6) {
					// This happens once per move event, for the top and bottom sixths. For
					// example, a height of 600 makes 100-pixel bands and 75-pixel steps.
					smoothScrollBy(-getHeight() / 8, 50);
				} else if (mDragY > getHeight() * 5 / 6) {
					smoothScrollBy(getHeight() / 8, 50);
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The snapshot is freed on both up and cancel, but only up can drop.
				mDragBitmap.recycle();
				mDragBitmap = null;
				// A drag that ends on its starting row reports no drop.
				if (ev.getAction() == MotionEvent.ACTION_UP && mDropListener != null && mFrom != mTo) {
					mDropListener.drop(mFrom, mTo);
				}
				invalidate();
				break;
		}
		// Every event is consumed while a drag is on, so the list does not scroll or click under
		// it.
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			// The picture is drawn after the children so it sits on top, always at x 0.
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mGrabOffset, mDragPaint);
		}
	}
}
