/*
 * Extends TextView to draw its text rotated about the view's center, by a degree count and
 * typeface name read from a custom attribute namespace. Rotation is applied only on the canvas in
 * onDraw, so measurement and layout stay those of the unrotated text.
 */
package com.obrara.mhm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obrara.mhm.Global;

public class RotateTextView extends TextView {
	private static final String TAG = RotateTextView.class.getSimpleName();
	
	private final String MHM_XMLNS = "http://schemas.mhm.com/mhm";
	private final String TYPE_FACE = "typeface";
	private final String ROTATE_DEGREE = "rotate";

	private TextPaint mPaint;
	private String mTypeface;
	private int mRotateDegree;

	public RotateTextView(Context context) {
		super(context);
		init(null);
	}

	public RotateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public RotateTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		mPaint = getPaint();
		
		if (attrs != null) {
			mTypeface = attrs.getAttributeValue(MHM_XMLNS, TYPE_FACE);
			if (mTypeface != null) {
				mPaint.setTypeface(Global.getTypeface(mTypeface));
			}
			
			// Rotation defaults to 0 degrees when the attribute is missing or no attributes are
			// given.
			mRotateDegree = attrs.getAttributeIntValue(MHM_XMLNS, ROTATE_DEGREE, 0); 
		}
	}
	
	/**
	 * Does not call invalidate, so the new angle shows on the next redraw.
	 */
	public void setRotate(int rotate) {
		this.mRotateDegree = rotate;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int cX = getWidth() / 2;
		int cY = getHeight() / 2;
		
		canvas.save();
		// For a 100 by 40 view, the rotation pivots at (50, 20).
		canvas.rotate(mRotateDegree, cX, cY);
		
		super.onDraw(canvas);
		
		canvas.restore();
	}
}
