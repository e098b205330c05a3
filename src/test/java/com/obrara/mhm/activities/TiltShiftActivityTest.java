package com.obrara.mhm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.obrara.mhm.R;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.preference.MHPreferenceManager;
import com.obrara.mhm.view.TiltShiftView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TiltShiftActivityTest {

	private static Bitmap shown(Activity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ResultImageView)).getDrawable()).getBitmap();
	}

	@Test
	public void composesCircleAndLineTiltsAndConfirmHandsTheResultOn() {
		Application app = RuntimeEnvironment.getApplication();
		MHPreferenceManager.getInstance().init(app);
		FilterManager.getInstance().setContext(app);
		Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(200, 40, 90));
		FilterManager.getInstance().setImages("/picture.jpg", picture);

		ActivityController<TiltShiftActivity> controller = Robolectric.buildActivity(TiltShiftActivity.class).setup();
		controller.windowFocusChanged(true);
		TiltShiftActivity activity = controller.get();

		// Nothing saved: a circle round the middle. Inside the focus the source stays; outside it the
		// blur layer shows, which the GPU stand-in leaves transparent black.
		Bitmap circle = shown(activity);
		assertEquals(Color.rgb(200, 40, 90), circle.getPixel(320, 240));
		assertEquals(0, circle.getPixel(5, 5));

		activity.findViewById(R.id.TiltShiftRectangle).performClick();
		Bitmap line = shown(activity);
		assertEquals(Color.rgb(200, 40, 90), line.getPixel(5, 240));
		assertEquals(0, line.getPixel(320, 5));

		activity.findViewById(R.id.RigthButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertSame(line, FilterManager.getInstance().getPreviewBitmap());
		assertEquals(TiltShiftView.TILT_LINE, PreferenceManager.getDefaultSharedPreferences(app).getInt("TiltShiftType", -1));
	}
}
