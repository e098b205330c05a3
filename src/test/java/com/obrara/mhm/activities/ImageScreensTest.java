/*
 * Drives the picture screens end to end with native graphics. Each test first runs
 * AppStart.hostWithFilters, builds each screen from the intent the previous one started, and uses
 * waitFor while work runs on other threads. Pictures come from a shadow camera that returns a JPEG
 * made by the test, or from JPEG files under external storage served by small fake media
 * providers. Results are read from FilterManager, from the .jpg files in the picture folder, from
 * the bitmaps the views show, and from shadow state such as started intents, broadcasts and
 * toasts.
 */
package com.obrara.mhm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrara.mhm.AppStart;
import com.obrara.mhm.MainEntryActivity;
import com.obrara.mhm.R;
import com.obrara.mhm.camera.CameraManager;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filter.Filter;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.preference.MHPreferenceManager;
import com.obrara.mhm.view.HelpBalloonView;
import com.obrara.mhm.view.ImageFilteringView;
import com.obrara.mhm.view.SharePopupView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.List;
import java.util.concurrent.Callable;

/** Taking or choosing a picture, and the filter screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ImageScreensTest.ShotCamera.class)
public class ImageScreensTest {

	/** The camera device: focuses at once and delivers the JPEG the test gives it. */
	@Implements(Camera.class)
	public static class ShotCamera extends ShadowCamera {
		/**
		 * Static because Robolectric creates the shadow, not the test; it is set before the
		 * shutter is pressed.
		 */
		static byte[] sJpeg;
		/**
		 * The real Camera, passed back to each callback as its camera.
		 */
		@RealObject Camera mCamera;

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback cb) {
			// Reports a successful focus at once, within the call.
			cb.onAutoFocus(true, mCamera);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Only the JPEG callback is called; the shutter and raw callbacks are never invoked.
			jpeg.onPictureTaken(sJpeg, mCamera);
		}
	}

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test has mounted storage, the bound filter service and
		// the filter data loaded.
		AppStart.hostWithFilters();
	}

	/** The screen the activity started last, which must be of the given class, set up. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes the queued intent, fails if its class differs, then runs the activity's start-up
		// lifecycle.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static byte[] jpeg(int w, int h, int color) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A single flat colour stays close enough to itself through JPEG compression for the loose
		// colour checks.
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** Runs the main looper until the condition holds (work queue jobs run on their own threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 500 rounds of about 10 ms, some 5 seconds, and the final assertion then
		// fails. Idling the main looper each round delivers results that worker threads posted
		// back.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	@Test
	public void photoTakenReachesTheFilterList() throws Exception {
		// A shot that already has the target size (640 x 480, upright).
		ShotCamera.sJpeg = jpeg(640, 480, Color.RED);
		MainEntryActivity main = Robolectric.buildActivity(MainEntryActivity.class).setup().get();
		main.findViewById(R.id.CameraBtn).performClick();
		final CameraActivity camera = next(main, CameraActivity.class);
		((ShadowSurfaceView) Shadow.extract(camera.findViewById(R.id.CameraView))).getFakeSurfaceHolder()
				.emitSurfaceChanged(0, 640, 480);
		camera.findViewById(R.id.TakePictureBtn).performClick();

		// The shot is processed off the main thread, and the filter list is started when that is
		// done.
		waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
		assertEquals(FilterThumbnailActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
		Bitmap preview = FilterManager.getInstance().getPreviewBitmap();
		assertEquals(640, preview.getWidth());
		// The centre pixel is checked within a range, because JPEG does not keep colours exact.
		assertTrue(Color.red(preview.getPixel(320, 240)) > 200 && Color.blue(preview.getPixel(320, 240)) < 50);
	}

	/** The device's pictures: one bucket holding the test's pictures. */
	public static class FakeMedia extends ContentProvider {
		/**
		 * Set before the provider is created; every row asked for points at this one file.
		 */
		static File sPicture;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// One row with exactly the columns asked for: _data is the file path, bucket columns
			// give 1, datetaken and orientation give 0, and every other column gives 7.
			MatrixCursor cursor = new MatrixCursor(projection);
			MatrixCursor.RowBuilder row = cursor.newRow();
			for (String column : projection) {
				row.add(column.equals("_data") ? sPicture.getPath() : column.startsWith("bucket") ? "1" : column.equals("datetaken") ? "0" : column.equals("orientation") ? "0" : "7");
			}
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		/**
		 * The other operations are not used by these tests and do nothing.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	static File pictureFile(int w, int h, int color) throws Exception {
		// Every call writes to the same path, so a later picture replaces the earlier one.
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/picture.jpg");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg(w, h, color));
		}
		return file;
	}

	@Test
	public void pictureFromTheGalleryIsCroppedAndReachesTheFilterList() throws Exception {
		FakeMedia.sPicture = pictureFile(800, 600, Color.BLUE);
		// Registered under the authority media, which MediaStore URIs use, so the gallery's
		// queries reach it.
		Robolectric.buildContentProvider(FakeMedia.class).create("media");
		// With this false, Load starts ImageGalleryActivity, which the next build assumes.
		MHPreferenceManager.getInstance().setDefaultImagePicker(false);
		MainEntryActivity main = Robolectric.buildActivity(MainEntryActivity.class).setup().get();
		main.findViewById(R.id.LoadBtn).performClick();

		final ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final ExpandableListView list = (ExpandableListView) gallery.findViewById(R.id.collage_image_gallery_list);
		// The gallery loads in the background; one group means the single bucket FakeMedia
		// reports.
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
		list.expandGroup(0);
		// Waits until the first item exists and is clickable before clicking it.
		waitFor(() -> list.findViewById(R.id.imageItem1) != null && list.findViewById(R.id.imageItem1).isClickable());
		list.findViewById(R.id.imageItem1).performClick();

		final CropPictureActivity crop = Robolectric.buildActivity(CropPictureActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
		waitFor(() -> ((ImageView) crop.findViewById(R.id.ChoosePicture)).getDrawable() != null);
		shadowOf(Looper.getMainLooper()).idle();
		// The confirm button is pressed only after the bitmap is shown, the looper is idle and the
		// window has focus.
		crop.onWindowFocusChanged(true);
		crop.findViewById(R.id.RigthButton).performClick();

		waitFor(() -> shadowOf(crop).peekNextStartedActivity() != null);
		assertEquals(FilterThumbnailActivity.class.getName(), shadowOf(crop).getNextStartedActivity().getComponent().getClassName());
		Bitmap preview = FilterManager.getInstance().getPreviewBitmap();
		assertEquals(640, preview.getWidth());
		assertEquals(480, preview.getHeight());
		assertTrue(Color.blue(preview.getPixel(320, 240)) > 200);
	}

	@Test
	public void sharedPictureOpensTheCropScreen() throws Exception {
		Uri uri = Uri.fromFile(pictureFile(80, 60, Color.GREEN));
		// ImageUri in the start intent sends the main screen straight to cropping, with the file
		// passed on as a path.
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("ImageUri", uri);
		MainEntryActivity main = Robolectric.buildActivity(MainEntryActivity.class, launch).setup().get();
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals(CropPictureActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(uri.getPath(), crop.getStringExtra(CropPictureActivity.EXTRA_ORIGINAL_PICTURE));

		// While the app runs, the import broadcast first closes the other screens; the main screen stays.
		main.sendBroadcast(new Intent(main.getPackageName() + ".import").putExtra("ImageUri", uri));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CropPictureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(main.isFinishing());
		// The list also holds the test's own .import broadcast; its last entry has to be the
		// .finish one the app sent in reply.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(main.getPackageName() + ".finish", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void cameraOpensAtStartWhenSetSo() {
		// START_ACTIVITY 2 in the MHM preferences makes the start go to the camera.
		RuntimeEnvironment.getApplication().getSharedPreferences("MHM", 0).edit().putInt("START_ACTIVITY", 2).commit();
		MainEntryActivity main = Robolectric.buildActivity(MainEntryActivity.class).setup().get();
		assertEquals(CameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void chosenFilterTakenSavesAJpegOfTheChosenSize() throws Exception {
		// IMAGE_SIZE 800 with a 1024 x 768 picture should save 800 x 600, keeping 4:3.
		RuntimeEnvironment.getApplication().getSharedPreferences("MHM", 0).edit().putInt("IMAGE_SIZE", 800).commit();
		File original = pictureFile(1024, 768, Color.GRAY);
		FilterManager.getInstance().setImages(original.getPath(), BitmapFactory.decodeFile(original.getPath()));
		FilterThumbnailActivity list = Robolectric.buildActivity(FilterThumbnailActivity.class).setup().get();
		// Switches to tab 1, then the second row of its preset list is clicked.
		list.getTabHost().setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) list.findViewById(R.id.PresetListView)).getChildAt(1).findViewById(R.id.MainBg).performClick();

		FilterPreviewActivity preview = next(list, FilterPreviewActivity.class);
		// The preview's title has to be that of preset 1, the clicked row.
		assertEquals(FilterManager.getInstance().getPresetList().get(1).mTitle,
				((TextView) preview.findViewById(R.id.FilterNameText_Bottom)).getText().toString());
		preview.findViewById(R.id.TakeItButton).performClick();
		final File folder = new File(FileManager.getInstance().getPicturePath());
		final FilenameFilter jpg = (dir, name) -> name.endsWith(".jpg");
		// Exactly one .jpg in the folder marks the finished save.
		waitFor(() -> folder.list(jpg).length == 1);
		Bitmap saved = BitmapFactory.decodeFile(folder.listFiles(jpg)[0].getPath());
		assertEquals(800, saved.getWidth());
		assertEquals(600, saved.getHeight());
	}

	static void touch(View view, int action, float x, float y) {
		// A single-pointer event with zero times and meta state, recycled after it is dispatched.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static Bitmap shown(ImageView view) {
		// Assumes a BitmapDrawable; the tests compare these bitmaps by identity to tell a new
		// render from the previous one.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void editedFilterRendersDifferentlyAndIsKeptAsMyFilter() throws Exception {
		// Sets the same paid flag that BillingCheckTest finds false, before the filter list
		// starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("MHM", 0).edit().putBoolean("iab_has_pay_pass", true).commit();
		File original = pictureFile(640, 480, Color.GRAY);
		FilterManager.getInstance().setImages(original.getPath(), BitmapFactory.decodeFile(original.getPath()));
		FilterThumbnailActivity list = Robolectric.buildActivity(FilterThumbnailActivity.class).setup().get();
		list.findViewById(R.id.BottomMakeYourOwnFilterButton).performClick();
		final FilterEditorActivity editor = next(list, FilterEditorActivity.class);
		final ImageView result = (ImageView) editor.findViewById(R.id.ImageFilteringView);
		final Bitmap before = shown(result);

		// A curve point raised in the middle, then more brightness.
		editor.findViewById(R.id.CurvesButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View curve = editor.findViewById(R.id.CurveView);
		// Touches use the curve view's own coordinates: the middle point is dragged up to a
		// quarter of the height.
		float w = curve.getWidth(), h = curve.getHeight();
		touch(curve, MotionEvent.ACTION_DOWN, w / 2, h / 2);
		touch(curve, MotionEvent.ACTION_MOVE, w / 2, h / 4);
		touch(curve, MotionEvent.ACTION_UP, w / 2, h / 4);
		// Each edit is awaited by bitmap identity, since the result view gets a new bitmap when a
		// render finishes.
		waitFor(() -> shown(result) != before);
		final Bitmap curved = shown(result);
		editor.findViewById(R.id.AdjustButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SeekBar brightness = (SeekBar) editor.findViewById(R.id.BrightnessSeekBar);
		// A touch down and up at 90% of the bar's width sets the brightness high.
		touch(brightness, MotionEvent.ACTION_DOWN, brightness.getWidth() * 0.9f, brightness.getHeight() / 2f);
		touch(brightness, MotionEvent.ACTION_UP, brightness.getWidth() * 0.9f, brightness.getHeight() / 2f);
		waitFor(() -> shown(result) != curved);
		// On the grey picture, the edited pixel has to be more than 40 levels redder than before
		// both edits.
		assertTrue(Color.red(shown(result).getPixel(100, 100)) > Color.red(before.getPixel(100, 100)) + 40);

		editor.findViewById(R.id.RigthButton).performClick();
		final FilterSavePreviewActivity savePreview = next(editor, FilterSavePreviewActivity.class);
		// Waits until the save preview shows its own render rather than the plain preview bitmap.
		waitFor(() -> shown((ImageView) savePreview.findViewById(R.id.ImageFilteringView)) != FilterManager.getInstance().getPreviewBitmap());
		savePreview.findViewById(R.id.SaveFilterButton).performClick();
		FilterSaveActivity save = next(savePreview, FilterSaveActivity.class);
		((TextView) save.findViewById(R.id.FilterNameInput)).setText("Warm");
		((TextView) save.findViewById(R.id.SignatureInput)).setText("me");
		// The count before saving is the index the new filter takes.
		final int mine = FilterManager.getInstance().getMyFilterList().size();
		save.findViewById(R.id.RigthButton).performClick();
		waitFor(() -> FilterManager.getInstance().getMyFilterList().size() == mine + 1);
		Filter kept = FilterManager.getInstance().getMyFilterList().get(mine).mFilter;
		// The kept filter's values show that both edits, the curve and the brightness, were saved.
		assertEquals(3, kept.mAll.size());
		assertTrue(kept.mBrightness > 50);
	}

	@Test
	public void shareFromThePreviewShowsThePopupWithThatPictureThenSaveRendersAgain() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("MHM", 0).edit().putInt("IMAGE_SIZE", 800).commit();
		File original = pictureFile(1024, 768, Color.GRAY);
		FilterManager.getInstance().setImages(original.getPath(), BitmapFactory.decodeFile(original.getPath()));
		// FILTER_DATA carries the preset itself, so the save preview opens without the list
		// screens.
		Intent open = new Intent().putExtra("FILTER_DATA", FilterManager.getInstance().getPresetList().get(1));
		FilterSavePreviewActivity preview = Robolectric.buildActivity(FilterSavePreviewActivity.class, open).setup().get();
		preview.findViewById(R.id.ShareButton).performClick();
		final SharePopupView popup = (SharePopupView) preview.findViewById(R.id.SharePopupView);
		waitFor(() -> popup.getVisibility() == View.VISIBLE);
		String shared = (String) ReflectionHelpers.getField(popup, "mShareFileName");
		// The shared picture is 640 wide although IMAGE_SIZE is 800; the save after it is rendered
		// again at 800.
		assertEquals(640, BitmapFactory.decodeFile(shared).getWidth());

		// The same request saved afterwards is rendered again at the chosen size.
		preview.findViewById(R.id.SaveImageButton).performClick();
		final File folder = new File(FileManager.getInstance().getPicturePath());
		final FilenameFilter jpg = (dir, name) -> name.endsWith(".jpg");
		waitFor(() -> folder.list(jpg).length == 1);
		assertEquals(800, BitmapFactory.decodeFile(folder.listFiles(jpg)[0].getPath()).getWidth());

		// Home returns to the main screen.
		preview.findViewById(R.id.RigthButton).performClick();
		// The right button here starts the main screen and finishes the preview.
		Intent home = shadowOf(preview).getNextStartedActivity();
		assertEquals(MainEntryActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(preview.isFinishing());
	}

	@Test
	public void aStartFromKakaoTalkSharesBackThroughKakaoLinkAndALauncherStartDoesNot() throws Exception {
		ComponentName talk = new ComponentName("com.kakao.talk", "com.kakao.talk.Send");
		// A send activity for images is registered under that package, so the share has a target
		// there.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(talk);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(talk,
				new IntentFilter(Intent.ACTION_SEND, "image/*"));
		File original = pictureFile(400, 300, Color.GRAY);
		FilterManager.getInstance().setImages(original.getPath(), BitmapFactory.decodeFile(original.getPath()));
		Intent open = new Intent().putExtra("FILTER_DATA", FilterManager.getInstance().getPresetList().get(1));

		// A clientToken in the main screen's start intent makes the next share go to that package,
		// carrying the same token.
		Robolectric.buildActivity(MainEntryActivity.class, new Intent().putExtra("clientToken", "chat-7")).setup();
		final FilterSavePreviewActivity fromKakao = Robolectric.buildActivity(FilterSavePreviewActivity.class, open).setup().get();
		fromKakao.findViewById(R.id.ShareButton).performClick();
		waitFor(() -> shadowOf(fromKakao).peekNextStartedActivity() != null);
		Intent sent = shadowOf(fromKakao).getNextStartedActivity();
		assertEquals("com.kakao.talk", sent.getPackage());
		assertEquals("chat-7", sent.getStringExtra("clientToken"));

		// A plain start afterwards drops that, so the share shows the popup and starts no
		// activity.
		Robolectric.buildActivity(MainEntryActivity.class).setup();
		FilterSavePreviewActivity fromLauncher = Robolectric.buildActivity(FilterSavePreviewActivity.class, open).setup().get();
		fromLauncher.findViewById(R.id.ShareButton).performClick();
		final SharePopupView popup = (SharePopupView) fromLauncher.findViewById(R.id.SharePopupView);
		waitFor(() -> popup.getVisibility() == View.VISIBLE);
		assertNull(shadowOf(fromLauncher).getNextStartedActivity());
	}

	// The filter views of these screens.

	@Test
	public void filteringViewAttachedWhenItsThumbnailArrivesGoesOnToThePreview() throws Exception {
		File original = pictureFile(1024, 768, Color.GRAY);
		FilterManager.getInstance().setImages(original.getPath(), BitmapFactory.decodeFile(original.getPath()));
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		final ImageFilteringView view = new ImageFilteringView(host);
		final com.obrara.imageframework.view.ImageFilteringView frameworkView = new com.obrara.imageframework.view.ImageFilteringView(host);
		LinearLayout both = new LinearLayout(host);
		both.addView(view);
		both.addView(frameworkView);
		host.setContentView(both);

		// The thumbnail is not cached yet, so it arrives while the views are attached.
		view.setPreviewImageAfterSetThumbnail(true);
		view.setImageLocalId(FilterManager.getInstance().getPresetList().get(2), 2);
		com.obrara.imageframework.filter.FilterData data = new com.obrara.imageframework.filter.FilterData();
		data.mServerId = FilterManager.getInstance().getPresetList().get(3).mServerId;
		frameworkView.setPreviewImageAfterSetThumbnail(true);
		frameworkView.setImageLocalId(data, 2);
		// Each view has to end up showing a 640-wide bitmap once its thumbnail has arrived.
		waitFor(() -> view.getDrawable() != null && shown(view).getWidth() == 640
				&& frameworkView.getDrawable() != null && shown(frameworkView).getWidth() == 640);
	}

	@Test
	@Config(qualifiers = "xlarge-hdpi")
	public void helpBalloonTextIsTwiceAsLargeOnAnExtraLargeScreen() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// An empty attribute set, so the balloon takes its defaults.
		HelpBalloonView balloon = new HelpBalloonView(host, Robolectric.buildAttributeSet().build());
		float plain = new TextView(host).getTextSize();
		// On an xlarge screen the balloon text is twice the default TextView size in the same
		// activity.
		assertEquals(plain * 2, ((TextView) balloon.findViewById(R.id.BalloonText)).getTextSize(), 0.01f);
	}

	// The gallery, crop and base screens: their sort, picked pictures and spinner.

	static ImageGalleryActivity.ChildItemObject firstChild(ExpandableListView list) {
		// The first picture of the first group, read from the adapter rather than from a laid-out
		// view.
		return (ImageGalleryActivity.ChildItemObject) list.getExpandableListAdapter().getChild(0, 0);
	}

	/** FakeMedia that keeps the order it was last asked for. */
	public static class SortedMedia extends FakeMedia {
		/**
		 * volatile because the provider can be queried off the test thread while the test reads
		 * the value.
		 */
		static volatile String sSort;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			sSort = sort;
			return super.query(uri, projection, selection, args, sort);
		}
	}

	@Test
	public void galleryShownAgainKeepsTheNameSort() throws Exception {
		FakeMedia.sPicture = pictureFile(80, 60, Color.BLUE);
		Robolectric.buildContentProvider(SortedMedia.class).create("media");
		ActivityController<ImageGalleryActivity> gallery = Robolectric.buildActivity(ImageGalleryActivity.class).setup();
		final ExpandableListView list = (ExpandableListView) gallery.get().findViewById(R.id.collage_image_gallery_list);
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
		// The right button switches the gallery to sorting by name.
		gallery.get().findViewById(R.id.RigthButton).performClick();
		// Name sort describes each picture by its title (FakeMedia answers "7").
		waitFor(() -> "7".equals(firstChild(list).desc));
		final ImageGalleryActivity.ChildItemObject shown = firstChild(list);
		// Pausing and resuming reloads the list; a new child object marks the reload, which must
		// have asked for the name order again.
		gallery.pause().resume();
		waitFor(() -> firstChild(list) != shown);
		assertEquals("_display_name ASC", SortedMedia.sSort);
		assertEquals("7", firstChild(list).desc);
	}

	/** A picture provider that has no file path column. */
	public static class NoPathMedia extends FakeMedia {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Only _display_name is offered, so no _data column can supply a path.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_display_name" });
			cursor.addRow(new Object[] { "picture.jpg" });
			return cursor;
		}
	}

	@Test
	public void pictureFromAProviderWithoutAFilePathOpensTheCropScreenWithItsUriPath() {
		Robolectric.buildContentProvider(NoPathMedia.class).create("docs");
		Intent crop = CropPictureActivity.createCropPictureIntent(RuntimeEnvironment.getApplication(),
				new Intent().setData(Uri.parse("content://docs/picture/5")));
		// With no path column, the URI's own path is passed on as the picture path.
		assertEquals("/picture/5", crop.getStringExtra(CropPictureActivity.EXTRA_ORIGINAL_PICTURE));
	}

	@Test
	public void cancelOnTheSpinnerRemovesIt() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.showIndicator(true, true, null);
		about.findViewById(R.id.CancelBtn).performClick();
		assertNull(about.findViewById(R.id.CancelBtn));
	}

	// The camera device and the gallery's thumbnails and headers.

	@Test
	public void aFrontCameraIsKnownAsFrontAndTurnedByItsOrientation() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 90;
		// Two cameras are registered, the back one at 0 and the front one at 1, and camera 1 is
		// opened.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		CameraManager manager = new CameraManager(new DisplayMetrics());
		assertTrue(manager.createDevice(1));
		assertTrue(manager.isFrontCamera());
		assertEquals(180, manager.getCameraRotation());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void galleryShowsAThumbnailItsCacheCannotKeepUnderAHeaderSizedOnce() throws Exception {
		FakeMedia.sPicture = pictureFile(80, 60, Color.BLUE);
		Robolectric.buildContentProvider(FakeMedia.class).create("media");
		File cache = new File(Environment.getExternalStorageDirectory(), "MagicHourForMe/.gallerycache");
		cache.getParentFile().mkdirs();
		// An empty file is left where the gallery keeps its cache, and the thumbnail still has to
		// show.
		new FileOutputStream(cache).close();
		ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class).setup().get();
		final ExpandableListView list = (ExpandableListView) gallery.findViewById(R.id.collage_image_gallery_list);
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
		TextView header = (TextView) list.getExpandableListAdapter().getGroupView(0, false, null, list);
		// The header's text size has to match the resource dimension at xhdpi, within half a
		// pixel.
		assertEquals(gallery.getResources().getDimension(R.dimen.image_gallery_group_textsize), header.getTextSize(), 0.5f);

		list.expandGroup(0);
		waitFor(() -> list.findViewById(R.id.imageItem1) != null && list.findViewById(R.id.imageItem1).isClickable());
		// The 80-wide picture is shown at its own width.
		assertEquals(80, shown((ImageView) list.findViewById(R.id.imageItem1)).getWidth());
	}

	/** Sharing again from the filter preview shares that filter's picture, whatever was rendered since. */
	@Test
	public void aSecondShareOfAFilterInThePreviewSharesItsOwnPicture() throws Exception {
		File original = pictureFile(400, 300, Color.GRAY);
		FilterManager.getInstance().setImages(original.getPath(), BitmapFactory.decodeFile(original.getPath()));
		// These two extras pick preset 1 for the preview.
		Intent open = new Intent().putExtra("SELECTED_FILTERED_IDX", 1).putExtra("SELECTED_FILTER", "preset");
		FilterPreviewActivity preview = Robolectric.buildActivity(FilterPreviewActivity.class, open).setup().get();
		final SharePopupView popup = (SharePopupView) preview.findViewById(R.id.SharePopupView);
		preview.findViewById(R.id.ShareButton).performClick();
		waitFor(() -> popup.getVisibility() == View.VISIBLE);
		// The first shared file's name is read by reflection, to compare with the second share.
		String shared = (String) ReflectionHelpers.getField(popup, "mShareFileName");
		// Back closes the popup before the arrows are used.
		preview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		// The next filter is taken, then the first one shared again.
		preview.onRightArrowButtonClicked(null);
		shadowOf(Looper.getMainLooper()).idle();
		preview.findViewById(R.id.TakeItButton).performClick();
		final File folder = new File(FileManager.getInstance().getPicturePath());
		waitFor(() -> folder.list((dir, name) -> name.endsWith(".jpg")).length == 1);
		preview.onLeftArrowButtonClicked(null);
		shadowOf(Looper.getMainLooper()).idle();
		preview.findViewById(R.id.ShareButton).performClick();
		waitFor(() -> popup.getVisibility() == View.VISIBLE);
		// The second share of the same filter has to name the same file as the first.
		assertEquals(shared, ReflectionHelpers.getField(popup, "mShareFileName"));
	}

	/** A share whose rendering failed leaves the next save a save, in the filter preview and in the save preview. */
	@Test
	public void aSaveAfterAFailedShareRenderSavesThePicture() throws Exception {
		File original = pictureFile(400, 300, Color.GRAY);
		FilterManager.getInstance().setImages(original.getPath(), BitmapFactory.decodeFile(original.getPath()));
		Intent open = new Intent().putExtra("SELECTED_FILTERED_IDX", 1).putExtra("SELECTED_FILTER", "preset")
				.putExtra("FILTER_DATA", FilterManager.getInstance().getPresetList().get(1));
		final File folder = new File(FileManager.getInstance().getPicturePath());
		final FilenameFilter jpg = (dir, name) -> name.endsWith(".jpg");
		// One intent holds the extras that either screen reads.
		Activity[] screens = { Robolectric.buildActivity(FilterPreviewActivity.class, open).setup().get(),
				Robolectric.buildActivity(FilterSavePreviewActivity.class, open).setup().get() };
		int[] saveButtons = { R.id.TakeItButton, R.id.SaveImageButton };
		for (int i = 0; i < 2; i++) {
			// The picture is missing while the share renders, and back when the save does.
			assertTrue(original.renameTo(new File(original.getPath() + ".away")));
			ShadowToast.reset();
			screens[i].findViewById(R.id.ShareButton).performClick();
			// A toast reports that the share's render failed.
			waitFor(() -> ShadowToast.getLatestToast() != null);
			assertTrue(new File(original.getPath() + ".away").renameTo(original));
			// The save has to write a picture anyway, so the count grows by one per screen.
			screens[i].findViewById(saveButtons[i]).performClick();
			final int saved = i + 1;
			waitFor(() -> folder.list(jpg).length == saved);
		}
	}
}
