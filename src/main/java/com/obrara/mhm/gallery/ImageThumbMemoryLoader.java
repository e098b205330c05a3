/*
 * Loads gallery thumbnails through the shared WorkQueue with a three-step lookup: the in-memory
 * FilteredThumbnailCache keyed "gallery" plus the item id, then a per-id file in a hidden cache
 * folder on external storage, then a downsampled decode of the original file. Freshly decoded
 * thumbnails are written to that folder. Results are posted through a Handler and applied only if
 * the view still carries the same tag object; that step also sets the item's valid flag and fills
 * the memory cache. pause clears the queue and drops new requests until resume; release only
 * clears the queue.
 */
package com.obrara.mhm.gallery;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import com.obrara.mhm.Global;
import com.obrara.mhm.R;
import com.obrara.mhm.activities.ImageGalleryActivity.ChildItemObject;
import com.obrara.mhm.file.FileManager;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.utilities.FileUtils;
import com.obrara.mhm.utilities.FilteredThumbnailCache;
import com.obrara.mhm.utils.thread.PoolWorkerRunnable;
import com.obrara.mhm.utils.thread.WorkQueue;
import com.obrara.mhm.view.RotateImageView;

import java.io.File;
import java.io.IOException;

public class ImageThumbMemoryLoader {
	private final static String TAG = ImageThumbMemoryLoader.class.getSimpleName();

	/**
	 * Folder under the app's home directory on external storage; each thumbnail file is named by
	 * the item id alone, with no extension.
	 */
	protected static final String CACHE_THUMBNAIL_FILE_PATH = ".gallerycache";

	private static ImageThumbMemoryLoader sInstance;

	private boolean   mPause   = false;
	/**
	 * A no-argument Handler binds to the looper of the thread that first calls getInstance, so
	 * posted results run on that thread.
	 */
	private Handler   mHandler = new Handler();

	private ImageThumbMemoryLoader() {
	}

	public static ImageThumbMemoryLoader getInstance() {
		if (sInstance == null) {
			sInstance = new ImageThumbMemoryLoader();
		}

		return sInstance;
	}

	private static class ImageThumbInfo {
		public RotateImageView image;
		public ChildItemObject data;

		public ImageThumbInfo(RotateImageView image, ChildItemObject data) {
			this.image = image;
			this.data = data;
		}

		@Override
		public String toString() {
			return "Id:" + data.id;
		}
	}

	/**
	 * One task per slot request; it captures the view's tag when created so the posted result can
	 * detect reuse.
	 */
	private class ImageThumbLoader extends PoolWorkerRunnable {
		private ImageThumbInfo info;
		private BitmapFactory.Options mCheckBitmapOptions;

		public ImageThumbLoader(RotateImageView imageView) {
			// The view's tag must already be a ChildItemObject; its id goes to the
			// PoolWorkerRunnable constructor.
			super(((ChildItemObject) imageView.getTag()).id);
			mCheckBitmapOptions = new BitmapFactory.Options();
			info = new ImageThumbInfo(imageView, (ChildItemObject) imageView.getTag());
			// The first decode reads only the image size and allocates no pixels.
			mCheckBitmapOptions.inJustDecodeBounds = true;
		}

		@Override
		public void run() {
			try {
				// The memory cache is checked again because another task may have filled it since
				// this one was queued.
				Bitmap bmp = ImageThumbMemoryLoader.getCachedImage(info.image);

				if (bmp == null) {
					bmp = readCacheFile(info.data.id);
				}

				if (bmp == null) {
					// With inJustDecodeBounds set, decodeFile fills outWidth and outHeight; values
					// of zero or less leave bmp null, which later shows the damaged-file image.
					BitmapFactory.decodeFile(info.data.data, mCheckBitmapOptions);

					if (mCheckBitmapOptions.outHeight > 0 && mCheckBitmapOptions.outWidth > 0) {
						bmp = decodingThumbnailImage(mCheckBitmapOptions.outWidth, mCheckBitmapOptions.outHeight, info.data.data);

						if (bmp != null) {
							// A cache file that cannot be written leaves the decoded thumbnail shown.
							try {
								saveCacheFile(bmp, info.data.id, CompressFormat.JPEG);
							} catch (IOException e) {
								SmartLog.e(ImageThumbMemoryLoader.TAG, "ImageThumbMemoryLoader", e);
							}
						}
					}
				}

				final Bitmap result = bmp;

				if(ImageThumbMemoryLoader.this.mHandler != null) {
					ImageThumbMemoryLoader.this.mHandler.post(new Runnable() {
						public void run() {
							// Reference comparison: if the view has been rebound to another item,
							// its tag is a different object and this result is dropped.
							if ( info.image.getTag() == info.data) {
								if (result == null) {
									info.data.valid = false;
									info.image.setImageResource(R.drawable.img_damaged_file);
								} else {
									info.data.valid = true;
									info.image.setImageBitmap(result);
									
									// caching bitmap 
									FilteredThumbnailCache.getInstance().put("gallery" + info.data.id, result);
								}
								
								// Made clickable in both cases, so tapping a damaged thumbnail
								// reaches the listener, which shows the invalid-photo toast.
								info.image.setClickable(true);
							}
						}
					});
				}
			} catch (Exception e) {
				SmartLog.e(ImageThumbMemoryLoader.TAG, "ImageThumbMemoryLoader", e);
			}
		}
	}

	public void addToLoadList(RotateImageView imageView) {
		if (!mPause) {
			WorkQueue.getInstance().execute(new ImageThumbLoader(imageView));
		}
	}

	public void pause() {
		// Queued tasks are dropped before the flag is raised, so nothing further is queued until
		// resume.
		WorkQueue.getInstance().removeAll();
		mPause = true;
	}

	public boolean isPause() {
		return mPause;
	}

	public void resume() {
		mPause = false;
	}

	/**
	 * Leaves mPause unchanged.
	 */
	public static void release() {
		WorkQueue.getInstance().removeAll();
	}

	public static Bitmap getCachedImage(ImageView image) {
		Bitmap bm = FilteredThumbnailCache.getInstance().get("gallery" + ((ChildItemObject)image.getTag()).id);

		// A cache hit marks the tagged item valid so the click listener accepts it.
		if(null != bm) {
			((ChildItemObject)image.getTag()).valid = true;
		}

		return bm;
	}
	
	private static Bitmap decodingThumbnailImage(int width, int height, String filename) throws IOException {
		int inSampleSize = 1;

		// For a limit of 200, a 1000x3000 image gives widthRatio 5 and heightRatio 15, so
		// inSampleSize is 15; images within the limit decode at full size.
		if (height > Global.THUMBNAIL_SIZE || width > Global.THUMBNAIL_SIZE) {
			int heightRatio = (int) Math.ceil((float) height / (float) Global.THUMBNAIL_SIZE);
			int widthRatio = (int) Math.ceil((float) width / (float) Global.THUMBNAIL_SIZE);
			if (heightRatio > widthRatio) {
				inSampleSize = heightRatio;
			} else {
				inSampleSize = widthRatio;
			}
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		// RGB_565 uses two bytes per pixel and has no alpha channel.
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		return BitmapFactory.decodeFile(filename, options);
	}

	private static void saveCacheFile(Bitmap bitmap, int id, CompressFormat format) throws IOException {
		// files dir
		String cachePath = new StringBuffer().append(Environment.getExternalStorageDirectory()).append(File.separator).append(FileManager.SDCARD_HOME_DIRECTORY).toString()
				+ File.separator + CACHE_THUMBNAIL_FILE_PATH;

		if (!FileUtils.isExist(cachePath)) {
			new File(cachePath).mkdirs();
		}

		// The file is named by the id alone, so readCacheFile can find it from the id.
		String filename = new StringBuffer().append(cachePath).append(File.separator).append(id).toString();
		FileUtils.saveBitmap(bitmap, filename, format);
	}

	private static Bitmap readCacheFile(int id) {
		// files dir
		String filename = new StringBuffer().append(Environment.getExternalStorageDirectory()).append(File.separator).append(FileManager.SDCARD_HOME_DIRECTORY).append(File.separator)
				.append(CACHE_THUMBNAIL_FILE_PATH).append(File.separator).append(id).toString();

		// Returns null when the file is missing or cannot be decoded, which makes the caller
		// decode the original.
		return BitmapFactory.decodeFile(filename);
	}

	public static void deleteCacheFileAll() {
		// files dir
		String cachePath = new StringBuffer().append(Environment.getExternalStorageDirectory()).append(File.separator).append(FileManager.SDCARD_HOME_DIRECTORY).append(File.separator)
				.append(CACHE_THUMBNAIL_FILE_PATH).toString();

		// Clears the thumbnail cache folder, so later loads decode from the original files again.
		FileUtils.deleteDirectoryFiles(new File(cachePath), false);
	}
}
