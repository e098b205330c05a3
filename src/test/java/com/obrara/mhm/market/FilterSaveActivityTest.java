/*
 * Tests the save screen that stores a user filter and shares it to the market. open sets a 320 by
 * 240 picture as the source and a copy as the first filtered image, then passes a black-and-white
 * FilterData in the FILTER_DATA extra. It also fills in the name and signature and selects market
 * sharing. save clicks RigthButton and waits for the toast that ends the save. One test covers a
 * successful save and the failures for a taken title or signature; the other removes the images
 * before saving.
 */
package com.obrara.mhm.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.EditText;

import com.obrara.mhm.R;
import com.obrara.mhm.activities.FilterSaveActivity;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filter.Filter;
import com.obrara.mhm.filter.FilterData;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.view.OnOffToggleButton;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterSaveActivityTest extends MarketTestBase {

	/** Opens the save screen on a black-and-white filter with a title, shared to the market, as the save preview hands it over. */
	private FilterSaveActivity open(String title, String signature) throws Exception {
		Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(200, 120, 40));
		FilterManager.getInstance().setImages(null, picture);
		// The filtered image is a mutable copy, not the source bitmap object.
		FilterManager.getInstance().setFilteredImageOne(picture.copy(Bitmap.Config.ARGB_8888, true));
		FilterData data = new FilterData();
		data.mFilter = new Filter();
		data.mFilter.mBWMode = true;
		Application app = RuntimeEnvironment.getApplication();
		FilterSaveActivity activity = Robolectric.buildActivity(FilterSaveActivity.class,
				new Intent(app, FilterSaveActivity.class).putExtra("FILTER_DATA", data)).setup().get();
		((EditText) activity.findViewById(R.id.FilterNameInput)).setText(title);
		((EditText) activity.findViewById(R.id.SignatureInput)).setText(signature);
		((OnOffToggleButton) activity.findViewById(R.id.MarketShareToggleBtn)).setSelected(true);
		return activity;
	}

	/** Saves the filter opened by open. */
	private FilterSaveActivity save(String title, String signature) throws Exception {
		FilterSaveActivity activity = open(title, signature);
		activity.findViewById(R.id.RigthButton).performClick();
		// This waits for any toast, so the caller resets ShadowToast between saves to keep an
		// older toast from ending the wait.
		await(() -> ShadowToast.getLatestToast() != null);
		return activity;
	}

	@Test
	public void aSavedFilterIsMyFilterAndSharingGivesItAServerIdWhileATakenTitleOrSignatureFails() throws Exception {
		ArrayList<FilterData> mine = FilterManager.getInstance().getMyFilterList();
		int count = mine.size();
		save("Deep Mono", "tester");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.filter_save_complete), toast());
		// The saved filter is appended to the end of the manager's own list.
		FilterData saved = mine.get(mine.size() - 1);
		assertEquals(count + 1, mine.size());
		assertEquals("Deep Mono", saved.mTitle);
		assertTrue(saved.mServerId >= 1000);
		for (String side : new String[] { "_before.jpg", "_after.jpg" }) {
			// Both pictures, server_<id>_before.jpg and server_<id>_after.jpg, must decode.
			assertNotNull(BitmapFactory.decodeFile(new File(FileManager.getInstance().getFilterImagePath(), "server_" + saved.mServerId + side).getPath()));
		}

		ShadowToast.reset();
		// "deep mono" differs from the saved title only in case, yet the upload fails, and the
		// list keeps its count.
		save("deep mono", "tester");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.upload_fail_and_check_filter_name), toast());
		assertEquals(count + 1, mine.size());

		// A signature another user has taken (a seeded filter's) fails with its own message.
		ShadowToast.reset();
		// "color lab" is a seeded market filter's signature, so the new title passes but the
		// signature fails.
		save("Deep Sepia", "color lab");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.upload_fail_and_check_sign), toast());
		assertEquals(count + 1, mine.size());
	}

	@Test
	public void aFailedRenderEndsTheSaveWithItsMessage() throws Exception {
		FilterSaveActivity activity = open("Lost Mono", "tester");
		// The picture is let go (as going home does) before the filter is rendered for saving.
		FilterManager.getInstance().removeImages();
		activity.findViewById(R.id.RigthButton).performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.filter_save_fail), toast());
		// The private progress dialog, read by reflection, must no longer be showing after the
		// failure.
		assertFalse(((Dialog) ReflectionHelpers.getField(activity, "mCameraProgressDialog")).isShowing());
	}
}
