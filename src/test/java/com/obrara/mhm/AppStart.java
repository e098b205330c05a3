package com.obrara.mhm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.filterservice.FilterService;
import com.obrara.mhm.preference.MHPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the launcher does, in Robolectric, and writes what the main screen shows:
 * target/main-screen.png and target/main-screen.txt (its visible texts). Run with the README's
 * start command; the host's part (mounted storage, the service binding) is done here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		host();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup() takes the activity through create, start and resume to visible.
		Activity activity = Robolectric.buildActivity(MainEntryActivity.class, launch).setup().get();
		// Runs the work the start posted to the main looper before the screen is drawn.
		shadowOf(activity.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		// A fixed 480 x 800 screen gives the same picture whatever the test configuration.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// The native graphics mode makes this draw real pixels into the bitmap.
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		try (PrintWriter out = new PrintWriter("target/main-screen.txt", "UTF-8")) {
			for (String text : texts) {
				out.println(text);
			}
		}
		System.out.println("main screen written to target/main-screen.png; its texts: " + texts);
	}

	/**
	 * The host's part of a start: mounted external storage, and the binding of the app's own
	 * filter service (Robolectric does not create bound services by itself).
	 */
	public static void host() {
		// The app sees external storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// A bind to FilterService receives the binder of a service Robolectric has created.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FilterService.class),
				Robolectric.setupService(FilterService.class).onBind(null));
	}

	/**
	 * The host's part, then the app's preference, file and filter initialisation for this test's
	 * application (the start's own initialisation runs once a process).
	 */
	public static Application hostWithFilters() throws Exception {
		host();
		Application app = RuntimeEnvironment.getApplication();
		MHPreferenceManager.getInstance().init(app);
		FileManager.getInstance().setContext(app);
		FilterManager.getInstance().setContext(app);
		// What the initialisation posted to the main looper runs before the filter data is built.
		shadowOf(Looper.getMainLooper()).idle();
		FilterManager.getInstance().createFilterInfoData();
		return app;
	}

	private static void collectTexts(View view, List<String> texts) {
		// A view that is not visible hides its whole subtree from the list.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Texts are collected depth first in tree order; empty ones are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
