/*
 * Lays out a horizontal row of equal-width buttons that act as a single-choice selector. addButton
 * builds each button, tags it with its integer id and routes its clicks through one shared
 * listener, which moves the selection and then notifies the outside listener. Font size and color
 * are read only when a button is created, so set them before adding buttons. Background drawables
 * are reapplied to every button on each addButton.
 */
package com.obrara.mhm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class OvjetSegmentedButtonView extends LinearLayout {
	public interface OnSegmentedClickListener {
		public void onClick(View v, int id);
	};

	private ArrayList<Button> mButtonList = new ArrayList<Button>();
	private OnSegmentedClickListener mListener;
	private int mLeftDrawableId = -1, mCenterDrawableId = -1, mRightDrawableId = -1;
	private int mFontColorId = -1;
	private int mFontSize = 18;

	public OvjetSegmentedButtonView(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
	}

	public OvjetSegmentedButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
	}
	
	public void addButton(String title, int id) {
		Button btn = new Button(getContext());
		// A width of 1 with weight 1 lets the weight split the row evenly, so three buttons each
		// take about a third of it.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 1;
		btn.setLayoutParams(params);
		btn.setText(title);
		btn.setTag(id);
		btn.setOnClickListener(mButtonListener);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
		if (mFontColorId != -1) {
			btn.setTextColor(getContext().getResources().getColorStateList(mFontColorId));
		}
		mButtonList.add(btn);
		addView(btn);
		// The first button added starts out selected.
		if (mButtonList.size() == 1) {
			btn.setSelected(true);
		}
		resetDrawable();
	}
	
	public void setSelectedId(int id) {
		for (Button btn : mButtonList) {
			// Every button whose tag equals the id is selected and all others cleared, so
			// duplicate ids select several buttons.
			if (((Integer) btn.getTag()).intValue() == id) {
				btn.setSelected(true);
			} else {
				btn.setSelected(false);
			}
		}
	}
	
	public void setFontSize(int size) {
		mFontSize = size;
	}
	
	public void setOnSegmentedClickListener(OnSegmentedClickListener listener) {
		mListener = listener;
	}
	
	public void setDrawableId(int left, int center, int right) {
		mLeftDrawableId = left;
		mCenterDrawableId = center;
		mRightDrawableId = right;
	}
	
	public void setFontColorId(int id) {
		mFontColorId = id;
	}
	
	private void resetDrawable() {
		// Only the left id is checked. With one button it gets the left drawable; with two, left
		// and right; with four, left, center, center, right.
		if (mLeftDrawableId != -1) {
			int index = 0;
			for (Button btn : mButtonList) {
				if (index == 0) {
					btn.setBackgroundResource(mLeftDrawableId);
				} else if (index == mButtonList.size() - 1) {
					btn.setBackgroundResource(mRightDrawableId);
				} else {
					btn.setBackgroundResource(mCenterDrawableId);
				}
				index++;
			}
		}
	}
	
	private OnClickListener mButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tapping the already selected button does nothing, so the listener fires only when
			// the selection changes.
			if (!v.isSelected()) {
				setSelectedId((Integer) v.getTag());
				if (mListener != null) {
					// The listener receives this whole view rather than the tapped button.
					mListener.onClick(OvjetSegmentedButtonView.this, (Integer) v.getTag());
				}
			}
		}
	};
}
