/*
 * Shows short messages through one shared Toast that every call reuses, so a new message replaces
 * the view, duration and centered position of the previous one rather than queuing another toast.
 * Both show overloads inflate a plain text layout, while rotateShow inflates a different layout
 * and sets text on its second child. Every path ends in showView.
 */
package com.obrara.mhm.view;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrara.mhm.R;

public class ToastManager {
	private static Toast sToast = null; 
	
	public static void show(Context context, int resId, int duration) {
		ToastManager.show(context, context.getResources().getText(resId), duration);
	}

	public static void show(Context context, CharSequence text, int duration) {
		LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
		TextView layout = (TextView) inflater.inflate(R.layout.toast_layout, null);

		layout.setText(text);
		
		showView(context, layout, duration);
	}
	
	/**
	 * Expects child index 1 of rotate_toast_layout to be a TextView; otherwise the cast fails.
	 */
	public static void rotateShow(Context context, int resId, int duration) {
		LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.rotate_toast_layout, null);

		((TextView) layout.getChildAt(1)).setText(resId);

		showView(context, layout, duration);
	}

	private static void showView(Context context, View layout, int duration) {
		if(sToast == null)
		{
			// The Toast is bound to the application context, since it is kept for later calls.
			sToast = new Toast(context.getApplicationContext());
		}
		
		// Below Honeycomb the current toast is cancelled before it is shown again with the new
		// view.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			sToast.cancel();
		}
		
		sToast.setView(layout);
		sToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		sToast.setDuration(duration);
		sToast.show();
	}
}
