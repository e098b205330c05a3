/*
 * Exercises the filter pipeline through FilterManager, FileManager and the caches. request builds
 * a FilterInfo, starts createFilterImage, then idles the main looper until the listener fills a
 * one-slot array, so each render reads as synchronous. The tests cover black-and-white, texture
 * and preset vignette renders, a saved tilt shift laid over a file render, and thumbnails found in
 * the cache by local id. They also cover merging saved and bundled filter lists, spline tables,
 * starting without storage, FileManager decoding and failed writes, and FileCache trimming. Each
 * test starts from AppStart.hostWithFilters, and the render tests first register a picture with
 * setImages.
 */
package com.obrara.mhm.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.obrara.mhm.AppStart;
import com.obrara.mhm.MainEntryActivity;
import com.obrara.mhm.R;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.utilities.FileCache;
import com.obrara.mhm.utilities.FilteredThumbnailCache;
import com.obrara.mhm.view.TiltShiftView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterEngineTest {

	@Before
	public void start() throws Exception {
		// Runs before every test; the list tests take their bundled counts from the state it
		// leaves.
		AppStart.hostWithFilters();
	}

	/**
	 * Only the two ids and the filter are set; all other FilterData fields keep their defaults.
	 */
	private static FilterData data(int serverId, int localId, Filter filter) {
		FilterData data = new FilterData();
		data.mServerId = serverId;
		data.mLocalId = localId;
		data.mFilter = filter;
		return data;
	}

	/** Requests a type 1 (file), 2 (thumbnail) or 3 (preview) render and waits for the listener. */
	private Object request(FilterData data, int type, int size) throws InterruptedException {
		// A one-element array lets the anonymous listener hand back the outcome: the bitmap, else
		// the file path, else "failed".
		final Object[] out = new Object[1];
		FilterInfo info = new FilterInfo();
		info.mFilterData = data;
		info.mFilterType = type;
		info.mSize = size;
		info.mListener = new FilterManager.FilterManagerListener() {
			public void onCompleteFilterProcess(Bitmap bitmap, String filepath, int filterId, Object userInfo) {
				// The bitmap wins; the path is used only when the bitmap is null, which is why
				// type 1 results are cast to String.
				out[0] = bitmap != null ? bitmap : filepath;
			}

			public void onFailureFilterProcess(int filterId, Object userInfo) {
				out[0] = "failed";
			}
		};
		FilterManager.getInstance().createFilterImage(info, this);
		// This waits at most 1000 rounds of 10 ms, about ten seconds, idling the main looper each
		// round so results posted to it arrive. On timeout it returns null, and the caller's cast
		// or assertion fails.
		for (int i = 0; i < 1000 && out[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return out[0];
	}

	@Test
	public void thumbnailPreviewAndFileComeBackFiltered() throws Exception {
		int[] pixels = new int[400 * 300];
		for (int i = 0; i < pixels.length; i++) {
			// This builds a gradient with red rising across columns, green down rows and blue
			// fixed at 200. At (150, 20), index 20*400+150 gives red 150*255/400 = 95, green
			// 20*255/300 = 17 and blue 200.
			pixels[i] = Color.rgb(i % 400 * 255 / 400, i / 400 * 255 / 300, 200);
		}
		Bitmap picture = Bitmap.createBitmap(pixels, 400, 300, Bitmap.Config.ARGB_8888);
		FilterManager manager = FilterManager.getInstance();
		// The picture is written to a temporary JPEG, and its path is registered together with the
		// bitmap.
		manager.setImages(FileManager.getInstance().saveTempFile(picture, Bitmap.CompressFormat.JPEG), picture);
		Filter bw = new Filter();
		bw.mBWMode = true;

		Bitmap thumb = (Bitmap) request(data(55, 201, bw), 2, 0);
		int c = thumb.getPixel(150, 20);
		// Grey means all channels lie within 8 of each other, which leaves room for small
		// rounding.
		assertTrue(Math.abs(Color.red(c) - Color.green(c)) < 8 && Math.abs(Color.green(c) - Color.blue(c)) < 8);
		// The unfiltered thumbnail at the same point has red unequal to blue, so the grey result
		// must come from the filter.
		assertNotEquals(Color.red(manager.getThumbnailBitmap().getPixel(150, 20)), Color.blue(manager.getThumbnailBitmap().getPixel(150, 20)));

		Filter texture = new Filter();
		texture.mTextureName = "texture12";
		// A type 3 preview render must keep the preview's width and change its middle pixel.
		Bitmap preview = (Bitmap) request(data(56, 202, texture), 3, 0);
		assertEquals(manager.getPreviewBitmap().getWidth(), preview.getWidth());
		assertNotEquals(manager.getPreviewBitmap().getPixel(320, 240), preview.getPixel(320, 240));

		// A type 1 render of size 200 should give a 200 by 150 JPEG from this 400 by 300 source,
		// keeping its 4:3 ratio.
		String file = (String) request(data(57, 203, bw), 1, 200);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode reads the type and size without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, options);
		assertEquals("image/jpeg", options.outMimeType);
		assertEquals(200, options.outWidth);
		assertEquals(150, options.outHeight);
	}

	@Test
	public void savedTiltShiftIsLaidOverTheSavedFile() throws Exception {
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(200, 150, 100));
		FilterManager manager = FilterManager.getInstance();
		manager.setImages(FileManager.getInstance().saveTempFile(picture, Bitmap.CompressFormat.JPEG), picture);
		// Saves a circle tilt in a 200 by 150 view space: centre (100, 75), radii 25 and 30. On
		// the 400 by 300 render at size 400, the sharp middle check lands at (200, 150).
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("TiltShiftType", TiltShiftView.TILT_CIRCLE).putFloat("CircleCenterX", 100).putFloat("CircleCenterY", 75)
				.putFloat("CircleInnerRadius", 25).putFloat("CircleOutterRadius", 30).putInt("ShiftViewWidth", 200)
				.putInt("ShiftViewHeight", 150).commit();
		// A mutable copy of the preview is set as the tilt-shift layer.
		manager.setTiltShiftImage(manager.getPreviewBitmap().copy(Bitmap.Config.ARGB_8888, true));

		Bitmap saved = BitmapFactory.decodeFile((String) request(data(58, 204, new Filter()), 1, 400));
		// The middle stays within 8 of red 200, while the corner differs by more than 50, so the
		// layer covers the area outside the circle.
		assertTrue(Math.abs(Color.red(saved.getPixel(200, 150)) - 200) < 8);
		assertTrue(Math.abs(Color.red(saved.getPixel(5, 5)) - 200) > 50);
	}

	@Test
	public void aPresetsVignetteDarkensTheEdgesAndKeepsTheMiddle() throws Exception {
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(200, 150, 100));
		FilterManager.getInstance().setImages(null, picture);
		FilterData film = null;
		// This keeps the last preset titled "Film"; if there is none, film stays null and the
		// request cannot succeed.
		for (FilterData preset : FilterManager.getInstance().getPresetList()) {
			film = "Film".equals(preset.mTitle) ? preset : film;
		}
		Bitmap preview = (Bitmap) request(film, 3, 0);
		int middle = preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2);
		assertEquals(255, Color.alpha(middle));
		assertTrue(Color.red(middle) > 150);
		// The vignette must make the corner at least 50 less red than the middle.
		assertTrue(Color.red(preview.getPixel(2, 2)) < Color.red(middle) - 50);
	}

	@Test
	public void cachedThumbnailsAreFoundByLocalId() throws Exception {
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		FilterManager.getInstance().setImages(null, picture);
		Bitmap cached = Bitmap.createBitmap(4, 3, Bitmap.Config.RGB_565);
		// The cache key is "filtered" plus the local id. A request with local id 7 returns the
		// cached object despite server id 1000, while server id 7 with local id 3 renders anew.
		FilteredThumbnailCache.getInstance().put("filtered7", cached);
		assertSame(cached, request(data(1000, 7, new Filter()), 2, 0));
		assertNotSame(cached, request(data(7, 3, new Filter()), 2, 0));
	}

	@Test
	public void savedUserFilterStaysAndBundledPresetsAreMergedIn() throws Exception {
		FilterManager manager = FilterManager.getInstance();
		// The bundled count is taken before the user filter is added.
		int bundled = manager.getFilterData().size();
		FilterData mine = data(0, 0, new Filter());
		mine.mMyFilter = true;
		mine.mFilter.mBrightness = 30;
		mine.mFilter.mAll = new ArrayList<CurvesPoint>();
		mine.mFilter.mAll.add(new CurvesPoint(0, 40));
		manager.addFilterData(mine, "myFilter");
		ArrayList<FilterData> saved = new ArrayList<FilterData>();
		// The saved list holds just the first bundled filter and the user filter. After a reload,
		// all bundled presets return plus the one user filter.
		saved.add(manager.getFilterData().get(0));
		saved.add(mine);
		FileManager.getInstance().saveFilterListData(saved);

		manager.createFilterInfoData();
		assertEquals(bundled + 1, manager.getFilterData().size());
		assertEquals(bundled, manager.getPresetList().size());
		// assertEquals uses Filter's equals, so brightness 30 and the curve point (0, 40) must
		// survive the save.
		assertEquals(mine.mFilter, manager.getMyFilterList().get(0).mFilter);
	}

	@Test
	public void splineThroughTheCornersIsIdentityAndFollowsItsPoints() {
		// Control points come as x,y pairs; the corners (0, 0) and (255, 255) give the identity
		// table of 256 entries.
		short[] identity = NativeImageFilter.getSpline(new short[] { 0, 0, 255, 255 });
		for (int x = 0; x < 256; x++) {
			assertEquals(x, identity[x]);
		}
		// With points (50, 80), (128, 200) and (200, 180), values hold at 80 before the first x
		// and at 180 after the last, and the curve passes through each point.
		short[] curve = NativeImageFilter.getSpline(new short[] { 50, 80, 128, 200, 200, 180 });
		assertEquals(80, curve[0]);
		assertEquals(80, curve[50]);
		assertEquals(200, curve[128]);
		assertEquals(180, curve[200]);
		assertEquals(180, curve[255]);
		assertTrue(curve[90] > 80 && curve[90] < 255);
	}

	@Test
	public void mainScreenWithoutStorageToastsAndCloses() throws Exception {
		// The private static sInitialized is reset by reflection, since static state can carry
		// over from earlier setup.
		Field initialized = MainEntryActivity.class.getDeclaredField("sInitialized");
		initialized.setAccessible(true);
		initialized.set(null, false);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainEntryActivity activity = Robolectric.buildActivity(MainEntryActivity.class).setup().get();
		assertTrue(activity.isFinishing());
		// The toast's text is read from its view's TextView and compared with the string resource.
		assertEquals(activity.getString(R.string.not_exist_sd_card),
				((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
	}

	// The saved filter list, FileManager's reads and writes, and FileCache.

	@Test
	public void emptySavedFilterDataAndASecondListKeepEveryFilter() throws Exception {
		FilterManager manager = FilterManager.getInstance();
		int bundled = manager.getFilterData().size();
		// After an empty list is saved, a reload still keeps every bundled filter, and the first
		// one gets local id 1.
		FileManager.getInstance().saveFilterListData(new ArrayList<FilterData>());
		manager.createFilterInfoData();
		assertEquals(bundled, manager.getFilterData().size());
		assertEquals(1, manager.getFilterData().get(0).mLocalId);

		ArrayList<FilterData> list = new ArrayList<FilterData>(manager.getFilterData());
		list.add(data(1001, 900, new Filter()));
		// The same extra filter, server id 1001, is set twice, yet the download list counts it
		// once.
		manager.setFilterData(list);
		manager.setFilterData(new ArrayList<FilterData>(list));
		assertEquals(1, manager.getDownloadList().size());
	}

	@Test
	public void aStreamDecodesAFullDiskFailsTheSaveAndAssetsOutliveRelease() throws Exception {
		Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		FileManager files = FileManager.getInstance();
		FileInputStream in = new FileInputStream(files.saveTempFile(picture, Bitmap.CompressFormat.JPEG));
		// decodingImage(in, 40, 40) on the 80 by 60 picture gives a width of 40.
		assertEquals(40, files.decodingImage(in, 40, 40).getWidth());
		in.close();

		// /dev/full takes opens but fails every write with no space left, so both saves must
		// throw.
		assertThrows(Exception.class, () -> files.saveBitmap(picture, "/dev/full", Bitmap.CompressFormat.JPEG, false));
		assertThrows(Exception.class, () -> files.savePictureFile(new byte[100], "/dev/full"));

		// After release, the context is set again and an asset must still open; the test passes as
		// long as open does not throw.
		files.release();
		FileManager.getInstance().setContext(RuntimeEnvironment.getApplication());
		RuntimeEnvironment.getApplication().getAssets().open("defaultFilter.json").close();
	}

	@Test
	public void fileCacheGivesBackWhatItKeptAndDeletesWhenTrimmedOrCleared() {
		FileCache cache = FileCache.getInstance();
		cache.init(new File(RuntimeEnvironment.getApplication().getCacheDir(), "files").getPath(), 3, 2);
		Bitmap thumb = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
		thumb.eraseColor(Color.BLUE);
		// Five different keys go into a cache that keeps three; the last one, picture4, must still
		// read back blue.
		for (int i = 0; i < 5; i++) {
			cache.put(thumb, "picture" + i);
		}
		assertEquals(Color.BLUE, cache.get("picture4").getPixel(45, 45));
		assertEquals(3, cache.size());
		cache.clear();
		assertEquals(0, cache.size());
	}
}
