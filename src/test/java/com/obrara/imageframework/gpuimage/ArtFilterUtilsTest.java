/*
 * Runs ArtFilterUtils.processArtFilter on an 8 x 6 picture for each listed filter name and checks
 * that the size is kept. It also checks that an unknown name throws IllegalArgumentException.
 */
package com.obrara.imageframework.gpuimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArtFilterUtilsTest {

	@Test
	public void runsEachFilterByNameAndRefusesAnUnknownOne() {
		Context context = RuntimeEnvironment.getApplication();
		Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		// GL is set up before any filter runs; the finally releases it even when an assertion
		// fails.
		ArtFilterManager.getInstance().initGL(1, 1);
		try {
			for (String name : new String[] { "Gaussian blur", "Dilation", "RGB dilation", "RGB erosion", "A/F7", "Custom14" }) {
				Bitmap result = ArtFilterUtils.processArtFilter(context, picture, name, new float[] { 3f, 0.1f, 0.5f });
				assertEquals(name, 8, result.getWidth());
				assertEquals(name, 6, result.getHeight());
			}
			try {
				ArtFilterUtils.processArtFilter(context, picture, "Sepia", new float[] { 1f });
				fail();
			} catch (IllegalArgumentException expected) {
			}
		} finally {
			ArtFilterManager.getInstance().deinitGL();
		}
	}
}
