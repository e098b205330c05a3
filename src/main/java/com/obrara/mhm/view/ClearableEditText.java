/*
 * An EditText that draws a clear icon at its right edge and empties its text when that area is
 * touched. Its background comes from a custom "type" XML attribute. onLayout places the icon and
 * widens the right padding so text stops before it. onDraw paints the icon only while there is
 * text.
 */
package com.obrara.mhm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.obrara.mhm.R;

public class ClearableEditText extends EditText {
	private BitmapDrawable mClear;
	private String mType;

	public ClearableEditText(final Context context) {
		super(context);
		init(null);
	}

	public ClearableEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		if (attrs != null) {
			// Picks a background from the type attribute: "red", "round" and "none" each have
			// their own drawable, and a missing or other value falls back to the default.
			mType = attrs.getAttributeValue("http://schemas.ovjet.com/ovjet", "type");

			if (mType != null) {
				if (mType.equals("red")) {
					setBackgroundResource(R.drawable.textedit_bg_red);
				} else if (mType.equals("round")) {
					setBackgroundResource(R.drawable.bg_roundrect_white);
				} else if (mType.equals("none")) {
					setBackgroundResource(R.drawable.bg_rect_transparent);
				} else {
					setBackgroundResource(R.drawable.textedit_bg);
				}
			} else {
				setBackgroundResource(R.drawable.textedit_bg);
			}
		} else {
			setBackgroundResource(R.drawable.textedit_bg);
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		final int margin = getResources().getDimensionPixelSize(R.dimen.six_dp);
		final Bitmap clearBtn = BitmapFactory.decodeResource(getResources(), R.drawable.textedit_clear);
		mClear = new BitmapDrawable(getResources(), clearBtn);

		if (mType != null && mType.equals("none")) {
			// For the "none" type the icon sits at the top, one margin down, rather than centred
			// vertically.
			mClear.setBounds(right - left - clearBtn.getWidth() - margin * 2, margin, right - left - margin * 2, clearBtn.getHeight() + margin);
		} else {
			// Example: width 300, a 40x40 icon, margin 6 and height 100 give the bounds left 248,
			// top 30, right 288 and bottom 70.
			mClear.setBounds(right - left - clearBtn.getWidth() - margin * 2, (bottom - top - clearBtn.getHeight()) >> 1, right - left - margin * 2, (bottom - top + clearBtn.getHeight()) >> 1);
		}

		// The right padding becomes two margins plus the icon width, for example 12 + 40 = 52,
		// which keeps text out from under the icon.
		setPadding(getPaddingLeft(), getPaddingTop(), margin * 2 + (mClear.getBounds().right - mClear.getBounds().left), getPaddingBottom());
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Any touch event to the right of the icon's left edge and above its bottom clears the
		// text, whether or not there is text; the event still reaches EditText.
		if (mClear != null && event.getX() > mClear.getBounds().left && event.getY() < mClear.getBounds().bottom && isEnabled() && isClickable()) {
			setText("");
		}
		return super.onTouchEvent(event);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (getText().length() > 0 && mClear != null) {
			canvas.save();
			// The icon bounds are relative to the view, so translating by the scroll offset keeps
			// the icon fixed while the text scrolls.
			canvas.translate(getScrollX(), getScrollY());

			mClear.draw(canvas);

			canvas.restore();
		}
	}
}
