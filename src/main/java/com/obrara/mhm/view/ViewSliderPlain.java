package com.obrara.mhm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A gallery that pages: one item fills the slider, and a fling moves exactly one item.
 */
@SuppressWarnings("deprecation")
public class ViewSliderPlain extends Gallery {

	public ViewSliderPlain(Context context) {
		super(context);
		init();
	}

	public ViewSliderPlain(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// No gap and full alpha, so the neighbouring item looks the same as the selected one while
		// it slides in.
		setSpacing(0);
		setUnselectedAlpha(1.0f);
		setHorizontalFadingEdgeEnabled(false);
		// The selection is reported once a fling settles, not for each item passed.
		setCallbackDuringFling(false);
	}

	/**
	 * The left and right keys step one item within the list's bounds; Gallery's own handling
	 * moves only to a neighbour that is laid out, and no neighbour is while one item fills it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
			return super.onKeyDown(keyCode, event);
		}
		int position = getSelectedItemPosition() + (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
		if (position < 0 || position >= getCount()) {
			// At either end the key is not consumed, so it can move focus on.
			return false;
		}
		setSelection(position);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Either event can be null when the gesture's down was not seen.
		if (e1 == null || e2 == null) {
			return false;
		}
		// A fling to the right shows the previous item. The null event never reaches super, since
		// only left or right is passed.
		onKeyDown(e2.getX() > e1.getX() ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return true;
	}
}
