/*
 * Checks the tilt-shift screen and the circle tilt's touch handling under Robolectric with native
 * graphics. The first test gives the preference and filter singletons the application and a solid
 * 800 by 600 picture. It then opens the activity and samples the bitmap in its result image view,
 * first for the circle tilt and then for the line tilt, and checks what confirming hands back. The
 * second test drives a CircleTilt directly with one- and two-finger events built by fingers, then
 * reads its circle centre.
 */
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
import android.view.MotionEvent;
import android.widget.ImageView;

import com.obrara.mhm.R;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.preference.MHPreferenceManager;
import com.obrara.mhm.tiltshift.CircleTilt;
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

	/**
	 * The casts assume the result view holds a BitmapDrawable; any other drawable kind throws
	 * ClassCastException here.
	 */
	private static Bitmap shown(Activity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ResultImageView)).getDrawable()).getBitmap();
	}

	@Test
	public void composesCircleAndLineTiltsAndConfirmHandsTheResultOn() {
		Application app = RuntimeEnvironment.getApplication();
		// Both singletons get the application before anything is built from them, so setup and the
		// later preference read share one context.
		MHPreferenceManager.getInstance().init(app);
		FilterManager.getInstance().setContext(app);
		Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		// Every later pixel check compares against this one colour, Color.rgb(200, 40, 90).
		picture.eraseColor(Color.rgb(200, 40, 90));
		FilterManager.getInstance().setImages("/picture.jpg", picture);

		ActivityController<TiltShiftActivity> controller = Robolectric.buildActivity(TiltShiftActivity.class).setup();
		// The focus change comes after setup, and the shown bitmap is only read after it.
		controller.windowFocusChanged(true);
		TiltShiftActivity activity = controller.get();

		// Nothing saved: a circle round the middle. Inside the focus the source stays; outside it the
		// blur layer shows, which the GPU stand-in leaves transparent black.
		Bitmap circle = shown(activity);
		// (320, 240) is expected inside the default circle and keeps the source colour, while (5,
		// 5) near the corner lies outside and reads 0.
		assertEquals(Color.rgb(200, 40, 90), circle.getPixel(320, 240));
		assertEquals(0, circle.getPixel(5, 5));

		// The rectangle button switches to the line tilt, and the shown bitmap is read again.
		activity.findViewById(R.id.TiltShiftRectangle).performClick();
		Bitmap line = shown(activity);
		// The focus band runs across: the left edge at mid-height (5, 240) stays sharp, while the
		// top middle (320, 5) falls outside it.
		assertEquals(Color.rgb(200, 40, 90), line.getPixel(5, 240));
		assertEquals(0, line.getPixel(320, 5));

		// assertSame checks identity: the preview must be the very bitmap last shown, not a copy
		// with equal pixels. The -1 default makes a missing "TiltShiftType" key fail.
		activity.findViewById(R.id.RigthButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertSame(line, FilterManager.getInstance().getPreviewBitmap());
		assertEquals(TiltShiftView.TILT_LINE, PreferenceManager.getDefaultSharedPreferences(app).getInt("TiltShiftType", -1));
	}

	/** An event of the given action for fingers 0 and, when given, 1 at x0,y and x1,y. */
	private static MotionEvent fingers(int action, float x0, float x1, float y) {
		// A negative x1 means finger 0 only; for example, fingers(ACTION_DOWN, 100, -1, 100) gives
		// one pointer at (100, 100).
		int count = x1 < 0 ? 1 : 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal their index, so a pointer index shifted into the action refers to
			// the same finger as its id.
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = i == 0 ? x0 : x1;
			at[i].y = y;
		}
		// Down and event times are 0, meta and button state 0, x and y precision 1, and device,
		// edge flags, source and flags 0.
		return MotionEvent.obtain(0, 0, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void aDragAfterAPinchMovesTheCircleOnlyByThatDrag() {
		CircleTilt circle = new CircleTilt();
		circle.init(RuntimeEnvironment.getApplication());
		// The expected (210, 150) is this 400 by 300 area's middle, (200, 150), moved 10 to the
		// right by the last one-finger drag from x 150 to 160. The pinch must leave the centre
		// alone, and the drag must count from where finger 0 was when finger 1 lifted.
		circle.onLayoutInit(true, 0, 0, 400, 300, null);
		circle.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, 100, -1, 100));
		// Finger 1 goes down; pointer index 1 sits in the action's index bits, and the event
		// carries both pointers.
		circle.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 100));
		// Both fingers move apart, finger 0 from 100 to 150 and finger 1 from 200 to 260, making a
		// pinch.
		circle.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 150, 260, 100));
		circle.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 260, 100));
		circle.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 160, -1, 100));
		assertEquals(210, circle.mCircleCenter.x, 0.01f);
		assertEquals(150, circle.mCircleCenter.y, 0.01f);
	}
}
