package com.obrara.mhm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obrara.mhm.tiltshift.CircleTilt;
import com.obrara.mhm.tiltshift.LineTilt;
import com.obrara.mhm.tiltshift.TiltShape;
import com.obrara.mhm.tiltshift.TiltShiftManager;

/**
 * The tilt-shift overlay over the picture: draws the current shape (circle or line band) and lets
 * the user drag or pinch it. Its size is the picture's on screen, which fixPosition scales from.
 */
public class TiltShiftView extends View {
	// Saved as the "TiltShiftType" preference, where -1 means none was ever saved.
	public static final int TILT_NONE = 0;
	public static final int TILT_CIRCLE = 1;
	public static final int TILT_LINE = 2;

	/**
	 * Both shapes stay alive across type changes, so switching back keeps each one's edits.
	 */
	public TiltShape mCircleTilt = new CircleTilt();
	public TiltShape mLineTilt = new LineTilt();
	// Neither a CircleTilt nor a LineTilt, so nothing is rendered for it.
	private TiltShape mNoTilt = new TiltShape();

	private int mTiltType = TILT_CIRCLE;
	private TiltShiftManager.CircleTiltInfo mCircleTiltInfo;
	private TiltShiftManager.LineTiltInfo mLineTiltInfo;
	private InvalidateListener mInvalidateListener;
	private boolean mChanged;

	public interface InvalidateListener {
		public void onInvalidate();
	}

	public TiltShiftView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCircleTilt.init(context);
		mLineTilt.init(context);
	}

	public int getTiltType() {
		return mTiltType;
	}

	public void setTiltType(int type) {
		mTiltType = type;
		invalidate();
	}

	public TiltShape getTiltShape() {
		if (mTiltType == TILT_CIRCLE) {
			return mCircleTilt;
		} else if (mTiltType == TILT_LINE) {
			return mLineTilt;
		}
		// Any type other than circle or line gets this shape, which draws nothing.
		return mNoTilt;
	}

	/**
	 * The saved shapes, used at the next layout in place of the defaults.
	 */
	public void setInitValue(TiltShiftManager.CircleTiltInfo circleTiltInfo, TiltShiftManager.LineTiltInfo lineTiltInfo) {
		mCircleTiltInfo = circleTiltInfo;
		mLineTiltInfo = lineTiltInfo;
	}

	/**
	 * Only the current shape's space changes; the other keeps its own.
	 */
	public void setSpace(int progress) {
		getTiltShape().onSpaceChanged(progress);
		invalidate();
	}

	public void setOnInvalidateListener(InvalidateListener listener) {
		mInvalidateListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only a new size or place sets the shapes up again, so a relayout keeps the user's edits.
		if (changed) {
			mCircleTilt.onLayoutInit(changed, left, top, right, bottom, mCircleTiltInfo);
			mLineTilt.onLayoutInit(changed, left, top, right, bottom, mLineTiltInfo);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		getTiltShape().onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Declining the down lets the touch reach the views below; any other type, known or not,
		// consumes it.
		if (mTiltType == TILT_NONE) {
			return false;
		}
		if (getTiltShape().onTouchEvent(event)) {
			// The flag stays set until an up, so a cancelled changed gesture is reported at the
			// next up.
			mChanged = true;
			invalidate();
		}
		// The picture is composed again once per gesture, when it ends.
		if (event.getActionMasked() == MotionEvent.ACTION_UP && mChanged) {
			mChanged = false;
			if (mInvalidateListener != null) {
				mInvalidateListener.onInvalidate();
			}
		}
		// Every event is consumed, so the view keeps receiving the rest of a gesture the shape
		// ignored at first.
		return true;
	}
}
