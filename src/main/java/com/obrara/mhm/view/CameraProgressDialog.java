/*
 * A translucent, dimmed full-window dialog that shows a spinner and an optional caption, using
 * either a normal or a rotated pair of views.
 */
package com.obrara.mhm.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obrara.mhm.R;

public class CameraProgressDialog extends Dialog {
	private String mTitle;
	private View mSpinner;
	private TextView mCommentText;
	private boolean mRotate;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		// Darkens what lies behind the dialog to 80%, relying on FLAG_DIM_BEHIND being set.
		lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);

		setContentView(R.layout.indicator_camera_icon_layout);
		// Runs once, when the dialog is first created, so setRotate and setTitle must be called
		// before the first show to take effect.
		setLayout();
	}

	@Override
	public void show() {
		// Skips showing a dialog that is already visible.
		if (!isShowing() && getWindow() != null) {
			super.show();
		}
	}

	@Override
	public void hide() {
		if (isShowing() && getWindow() != null) {
			// Dismisses instead of hiding, so the window is removed rather than just made
			// invisible.
			super.dismiss();
		}
	}

	public CameraProgressDialog(final Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	public CameraProgressDialog(final Context context, final String title) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mTitle = title;
	}

	public CameraProgressDialog(final Context context, final String title, final boolean fullscreen) {
		super(context, fullscreen ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen : android.R.style.Theme_Translucent_NoTitleBar);
		mTitle = title;
	}

	public void setTitle(final String title) {
		mTitle = title;
	}

	@Override
	public void setTitle(final int resId) {
		mTitle = getContext().getText(resId).toString();
	}

	private void setLayout() {
		if (mRotate) {
			mSpinner = findViewById(R.id.RotateProgress);
			mCommentText = (TextView) findViewById(R.id.RotatedCommentText);
		} else {
			mSpinner = findViewById(R.id.progress);
			mCommentText = (TextView) findViewById(R.id.CommentText);
		}

		mSpinner.setVisibility(View.VISIBLE);

		// An empty or null title leaves the caption view in whatever visibility the layout gives
		// it.
		if (!TextUtils.isEmpty(mTitle)) {
			mCommentText.setVisibility(View.VISIBLE);
			mCommentText.setText(mTitle);
		}

	}

	public void setRotate(final boolean rotate) {
		mRotate = rotate;
	}
}
