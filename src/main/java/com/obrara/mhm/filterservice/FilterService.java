package com.obrara.mhm.filterservice;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.IBinder;

import com.obrara.imageframework.gpuimage.ArtFilterManager;
import com.obrara.imageframework.gpuimage.ArtFilterUtils;
import com.obrara.mhm.Global;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.filter.CurvesPoint;
import com.obrara.mhm.filter.Filter;
import com.obrara.mhm.filter.NativeImageFilter;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.tiltshift.TiltShiftManager;
import com.obrara.mhm.utilities.FileUtils;
import com.obrara.mhm.view.TiltShiftView;

import java.io.File;
import java.util.ArrayList;

/**
 * Applies a Filter to pixels, in the app's process: black and white, the red, green and blue
 * curves, the master curve, brightness, contrast, saturation, then the texture (overlay), vignette
 * (multiply) and frame drawables, each found by name and skipped when the app has none.
 */
public class FilterService extends Service {
	private static final String TAG = FilterService.class.getSimpleName();
	/**
	 * Appended to the file name so that two files saved in the same millisecond get different
	 * names.
	 */
	private static int sFileCount;

	/**
	 * Volatile because stopProcessing sets it while a running job reads it, possibly from another
	 * thread.
	 */
	private volatile boolean mStop;
	private volatile boolean mTilt;

	private final IFilterService.Stub mBinder = new IFilterService.Stub() {

		@Override
		public void setTilt(boolean isTilt) {
			mTilt = isTilt;
		}

		@Override
		public void stopProcessing(boolean stop) {
			mStop = stop;
		}

		@Override
		public Bitmap processingImageBitmap(Bitmap src, Filter filter) {
			// Filters a mutable ARGB_8888 copy, so the caller's bitmap is not changed.
			return applyFilter(src.copy(Bitmap.Config.ARGB_8888, true), filter);
		}

		/**
		 * Decodes the picture with its longer side at most size, re-applies the saved tilt-shift
		 * when the preview has one, filters it and writes a JPEG under a new name.
		 */
		@Override
		public String processingImageFile(String filePath, int size, Filter filter) {
			try {
				Bitmap decoded = FileManager.getInstance().decodingImage(filePath, size, size);
				if (decoded == null) {
					return null;
				}
				// The pixel loop and the Canvas need a mutable ARGB_8888 bitmap. The decoded one
				// is copied into that form, then recycled.
				Bitmap image = decoded.copy(Bitmap.Config.ARGB_8888, true);
				decoded.recycle();
				// Tilt comes before the colour filter, so the blur layer is made from unfiltered
				// pixels.
				if (mTilt) {
					image = applyTilt(image);
				}
				image = applyFilter(image, filter);
				if (image == null) {
					return null;
				}
				String path = new File(FileManager.getInstance().getTempPath(), "FILTERED_" + System.currentTimeMillis()
						+ "_" + (++sFileCount) + ".jpg").getAbsolutePath();
				FileUtils.saveBitmap(image, path, Bitmap.CompressFormat.JPEG);
				image.recycle();
				// A stop raised during the job returns null even after the file has been written.
				return mStop ? null : path;
			} catch (Throwable t) {
				// Any Throwable, out-of-memory included, ends as null instead of reaching the
				// caller.
				SmartLog.e(TAG, "processingImageFile", t);
				return null;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Filters bitmap (a mutable copy owned here) in place; null when the job was stopped.
	 */
	private Bitmap applyFilter(Bitmap bitmap, Filter filter) {
		if (filter != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			// The master curve and each channel curve are splined once into 256-entry tables. The
			// per-pixel work is then three lookups.
			short[] all = curve(filter.mAll);
			int[][] tables = { tone(all, curve(filter.mRed), filter), tone(all, curve(filter.mGreen), filter),
					tone(all, curve(filter.mBlue), filter) };
			float saturation = filter.mSaturation;
			// mStop is checked on every pixel, so a stop ends the loop early. The bitmap is then
			// recycled below.
			for (int i = 0; i < pixels.length && !mStop; i++) {
				int c = pixels[i];
				int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				if (filter.mBWMode) {
					// Integer luma weights. For example, r=200, g=100, b=50 gives
					// (59800+58700+5700)/1000 = 124.
					r = g = b = (299 * r + 587 * g + 114 * b) / 1000;
				}
				r = tables[0][r];
				g = tables[1][g];
				b = tables[2][b];
				// Saturation scales each channel's distance from this luma. 0 gives grey, 1 keeps
				// the colour, and 2 doubles the distance before clamping.
				float l = 0.299f * r + 0.587f * g + 0.114f * b;
				// Alpha is carried over unchanged.
				pixels[i] = (c & 0xff000000) | clamp(l + (r - l) * saturation) << 16 | clamp(l + (g - l) * saturation) << 8
						| clamp(l + (b - l) * saturation);
			}
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			Canvas canvas = new Canvas(bitmap);
			// Drawn in this order: texture, then vignette, then the frame fully opaque on top.
			drawOverlay(canvas, "texture_", filter.mTextureName, filter.mTextureAlpha, PorterDuff.Mode.OVERLAY);
			drawOverlay(canvas, "vignetting_", filter.mVignetteName, filter.mVignetteAlpha, PorterDuff.Mode.DARKEN);
			drawOverlay(canvas, "frame_", filter.mFrameName, 255, PorterDuff.Mode.SRC_OVER);
		}
		if (mStop) {
			bitmap.recycle();
			return null;
		}
		return bitmap;
	}

	private static short[] curve(ArrayList<CurvesPoint> points) {
		if (points == null) {
			return null;
		}
		short[] xy = new short[points.size() * 2];
		for (int i = 0; i < points.size(); i++) {
			xy[i * 2] = points.get(i).mX;
			xy[i * 2 + 1] = points.get(i).mY;
		}
		return NativeImageFilter.getSpline(xy);
	}

	/**
	 * The channel's curve, then the master curve, brightness and contrast, as one table.
	 */
	private static int[] tone(short[] all, short[] channel, Filter filter) {
		int[] table = new int[256];
		for (int v = 0; v < 256; v++) {
			// The channel curve runs first and its result indexes the master curve. Both tables
			// hold 0..255, so the lookup stays in range.
			int level = channel == null ? v : channel[v];
			level = all == null ? level : all[level];
			// Contrast pivots at 128 after brightness. For example, level 100, brightness 20,
			// contrast 1.5 gives (100+20-128)*1.5+128 = 116.
			table[v] = clamp((level + filter.mBrightness - 128) * filter.mContrast + 128);
		}
		return table;
	}

	private static int clamp(float v) {
		// Values are clamped before rounding, and NaN falls through to Math.round, which gives 0.
		return v < 0 ? 0 : v > 255 ? 255 : Math.round(v);
	}

	/**
	 * Draws the drawable prefix + name over the whole picture, preferring its _ratio34 (portrait)
	 * or _ratio43 (landscape) variant.
	 */
	private void drawOverlay(Canvas canvas, String prefix, String name, int alpha, PorterDuff.Mode mode) {
		if (name == null || name.length() == 0 || "none".equals(name) || mStop) {
			return;
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		Resources res = getResources();
		// The aspect variant is tried first. A square picture, or one with no variant, uses the
		// plain drawable.
		int id = res.getIdentifier(prefix + name + (height > width ? "_ratio34" : "_ratio43"), "drawable", getPackageName());
		if (id == 0 || width == height) {
			id = res.getIdentifier(prefix + name, "drawable", getPackageName());
		}
		// getIdentifier returns 0 when no such drawable exists.
		Bitmap overlay = id == 0 ? null : BitmapFactory.decodeResource(res, id);
		if (overlay == null) {
			return;
		}
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAlpha(alpha);
		paint.setXfermode(new PorterDuffXfermode(mode));
		// Stretched over the whole canvas, so the overlay's own aspect ratio is not kept.
		canvas.drawBitmap(overlay, null, new Rect(0, 0, width, height), paint);
		overlay.recycle();
	}

	/**
	 * The tilt-shift that the tilt-shift screen saved, laid over the full picture: its shape is
	 * scaled from the screen's view to the picture, and the blur layer is made as the screen makes
	 * it, with the radius scaled from the preview to the picture.
	 */
	private Bitmap applyTilt(Bitmap image) {
		// -1 means nothing was saved. Any type other than circle or line returns the image
		// untouched.
		int type = TiltShiftManager.loadPreferenceTiltShiftType(this, -1);
		TiltShiftManager.TiltInfo info;
		if (type == TiltShiftView.TILT_CIRCLE) {
			info = TiltShiftManager.loadPreferenceCircleTiltParam(this);
		} else if (type == TiltShiftView.TILT_LINE) {
			TiltShiftManager.LineTiltInfo lineInfo = TiltShiftManager.loadPreferenceLineTiltParam(this);
			lineInfo.rotatePoints();
			info = lineInfo;
		} else {
			return image;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		info.fixPosition(width, height, info.shiftViewWidth, info.shiftViewHeight, this);
		// A GL context is set up only for this blur and torn down right after it.
		ArtFilterManager.getInstance().initGL(1, 1);
		Bitmap blurred = ArtFilterUtils.processArtFilter(this, image.copy(Bitmap.Config.ARGB_8888, true), "Gaussian blur",
				new float[] { 8.0f * Math.max(width, height) / Global.PREVIEW_SIZE });
		ArtFilterManager.getInstance().deinitGL();
		Bitmap result = TiltShiftManager.adJustTiltShift(image, blurred, info);
		// Both inputs are recycled, and only the adjusted result is handed on.
		blurred.recycle();
		image.recycle();
		return result;
	}
}
