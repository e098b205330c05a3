/*
 * Manages the app's storage as a single shared instance. It builds the internal and external
 * directory paths, creates and empties the temp and cache folders, decodes image files and streams
 * into bitmaps that are size-bounded and rotated per EXIF, and writes camera bytes and bitmaps
 * back to disk with EXIF copied from a shared original. setContext must run first, because it
 * fills every path field, the preferences and the Handler that the other methods read. release
 * clears the external cache and temp files, then drops the context and the instance, so a later
 * getInstance needs setContext again. The filter list is stored with Java serialization, and
 * reading it goes through a class allow-list.
 */
package com.obrara.mhm.file;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.obrara.mhm.Global;
import com.obrara.mhm.R;
import com.obrara.mhm.filter.FilterData;
import com.obrara.mhm.filter.FilterManager;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.preference.MHPreferenceManager;
import com.obrara.mhm.utilities.BitmapUtil;
import com.obrara.mhm.utilities.CommonUtils;
import com.obrara.mhm.utilities.FileUtils;
import com.obrara.mhm.utilities.JpegFileUtils;
import com.obrara.mhm.view.ToastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;

/**
 * The constructor is private and getInstance creates the instance lazily. Almost every member
 * reads fields that setContext fills, so calling them earlier sees null paths, a null Handler and
 * null preferences.
 */
@SuppressWarnings("deprecation")
public class FileManager {
	
	/** FileSaveListener 
	 * 
	 * 파일을 저장하게 되면 이벤트를 발생한다.
	 *
	 */
	public interface FileSaveListener 
	{
		void saveComplete(String result, String filePath);
	}

	private static final String TAG = FileManager.class.getSimpleName();
	
	/**
	 * Byte size of the buffers used for the filter data streams and for the mark-capable wrapper
	 * in the stream decoder.
	 */
	private static final int BUFFER_SIZE = 1024;
	
	public static final String PICTURE_FILE_NAME = "MHM_";
	/**
	 * Prefix of temp bitmaps written by saveTempFile, placed right after a separator inside the
	 * temp directory.
	 */
	public static final String TEMP_FILE_NAME = "TEMP_";
	public static final String CACHE_FILE_NAME = "PREVIEW_";
	
	public static final String FILTER_SAVE_IMAGE_DERECTORY_NAME = "saved_images";
	public static final String FILTER_DETAIL_IMAGE_DIRECTORY_NAME = "filter_images";
	
	public static final String FILTER_OBJ_FILE_NAME = "FILTERS.DAT";
	
	public static final String SDCARD_DIRECTORY_NAME = "sdcard";
	public static final String SDCARD_HOME_DIRECTORY = "MagicHourForMe";
	
	public static final String PRESET_FILTER_DATA_IN_ASSETS = "defaultFilter.json";
	
	public static final String TEXTURE_DATA_IN_ASSETS = "texture.json";
	public static final String VIGNETTE_DATA_IN_ASSETS = "vignette.json";
	public static final String FRAME_DATA_IN_ASSETS = "frame.json";
	
	public static final String FILE_SAVE_ERROR =  "FILE_SAVE_ERROR";
	public static final String FILE_SAVE_SUCCESS =  "FILE_SAVE_SUCCESS";
	
	/**
	 * Hidden directory name used in two places: under the external home folder for the current
	 * filter data, and under the internal files folder for the old copy.
	 */
	public static final String FILTER_DIRECTORY_NAME = ".filters";
	
	public static final String TEMP_DIRECTORY_NAME = "temp";
	
	/**
	 * Cleared by release, so the next getInstance builds a fresh, unconfigured object.
	 */
	private static FileManager sInstance = null;

	private String mPackagePath;
	private String mCachePath; // 임시 저장 캐쉬
	private String mExternalCachePath; // 임시 외장메모리

	/**
	 * Directory under external storage that holds FILTERS.DAT; mOldFilterPath is the matching
	 * folder inside internal storage.
	 */
	private String mFilterPath;
	private String mOldFilterPath;
	/**
	 * Full file paths of the current and old serialized filter lists, each FILTER_OBJ_FILE_NAME
	 * inside its folder.
	 */
	private String mFilterDataPath;
	private String mOldFilterDataPath;
	/**
	 * Internal folder for temp captures and temp bitmaps; setContext empties it at startup and
	 * release empties it again.
	 */
	private String mTempPath;
	private String mPicturePath; // 실제 사진이 저장되는 경로
	
	/**
	 * External folder for filter images, marked with .nomedia when it is first created.
	 */
	private String mFilterImagePath;
	
	private String mCurrentPictureName;
	/**
	 * Created in setContext on the calling thread. showToast posts to it, so toasts run on that
	 * thread's looper even when decoding happens on another thread.
	 */
	private Handler mHandler;
	
	private Context mGlobalContext;
	
	/**
	 * Static, so they outlive release and keep their same-second counters. Callers lock on the
	 * namer object itself before calling generateName.
	 */
	private static ImageFileNamer sImageFileNamer;
	private static ImageFileNamer sTempImageFileNamer;
	/**
	 * Private "MHM" preferences; the SAVE_LOCATION_INFO flag here controls both location capture
	 * and GPS tag copying.
	 */
	private SharedPreferences mPreferences;
	
	private FileManager() {
		// Do nothing
	}
	
	/**
	 * The first call creates the instance. After release it creates a new one, and all of its
	 * fields stay null until setContext runs.
	 */
	public static FileManager getInstance() {
		if (sInstance == null) {
			sInstance = new FileManager();
		}

		return sInstance;
	}
	
	/**
	 * Steps run in a fixed order: internal paths, the storage check, external filter paths, temp
	 * and filter folder creation, temp cleanup, then the home, filter image and cache folders, and
	 * last the picture folder. Any step that throws leaves every field set after it null.
	 */
	public void setContext(Context context) throws Exception {
		mGlobalContext = context;
		mPreferences = mGlobalContext.getSharedPreferences("MHM", Context.MODE_PRIVATE);

		// Each namer is built only once per process from a format string resource. Later
		// setContext calls keep the existing namer and its counter.
		if (sImageFileNamer == null) {
			sImageFileNamer = new ImageFileNamer(mGlobalContext.getString(R.string.file_manager_save_image_file_name_format));
		}
		if (sTempImageFileNamer == null) {
			sTempImageFileNamer = new ImageFileNamer(mGlobalContext.getString(R.string.file_manager_save_temp_image_file_name_format));
		}
		mHandler = new Handler();
		
		mPackagePath = mGlobalContext.getFilesDir().getAbsolutePath();
		mCachePath = mGlobalContext.getCacheDir().getAbsolutePath();
		
		mTempPath = new StringBuffer()
						.append(mPackagePath).append(File.separator)
						.append(FileManager.TEMP_DIRECTORY_NAME).toString();
		
		// With no mounted external storage the method throws a localized message. The temp path is
		// already set by then, but no external path is.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String error = mGlobalContext.getResources().getString(R.string.not_exist_sd_card);
			SmartLog.e(TAG, error);
			throw new Exception(error);
		}

		mFilterPath = new StringBuffer()
							.append(Environment.getExternalStorageDirectory()).append(File.separator)
							.append(SDCARD_HOME_DIRECTORY).append(File.separator)
							.append(FILTER_DIRECTORY_NAME).toString();
		
		mOldFilterPath = new StringBuffer()
							.append(mPackagePath).append(File.separator)
							.append(FILTER_DIRECTORY_NAME).toString();
		
		
		mFilterDataPath = new StringBuffer()
							.append(mFilterPath).append(File.separator)
							.append(FILTER_OBJ_FILE_NAME).toString();
		
		mOldFilterDataPath = new StringBuffer()
							.append(mOldFilterPath).append(File.separator)
							.append(FILTER_OBJ_FILE_NAME).toString();
		
		// The temp folder is created before deleteTempFile runs, so the folder exists when it is
		// emptied. Errors while emptying are swallowed inside deleteTempFile.
		createTempDirectory();
		createFilterStorage();
		
		deleteTempFile(); //이전 임시 파일 삭제
		
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String error = mGlobalContext.getResources().getString(R.string.not_exist_sd_card);
			SmartLog.e(TAG, error);
			throw new Exception(error);
		}
		
		String path = new StringBuffer()
							.append(Environment.getExternalStorageDirectory()).append(File.separator)
							.append(SDCARD_HOME_DIRECTORY).toString();
		
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}

		// 저장용 디렉토리 및 내부 디렉토리 생성
		mFilterImagePath = new StringBuffer()
								.append(path).append(File.separator)
								.append(FILTER_DETAIL_IMAGE_DIRECTORY_NAME).toString();
		
		mExternalCachePath = new StringBuffer()
								.append(path).append(File.separator)
								.append("Cache").toString();
		
		// Both folders get a .nomedia file only when they are created here, so an existing folder
		// without the marker is left unmarked.
		createFilterImageStorage(); // 외장 저장 및 캐쉬 디렉토리
		
		// The save location comes from the preference and is created if missing. saveBitmap
		// compares against this path to pick JPEG quality.
		setImagePath(MHPreferenceManager.getInstance().getImagePath());
	}
	
	
	/**
	 * 
	 * 사진을 저장할 경로 지정
	 *
	 * @param picPath
	 */
	public void setImagePath(String picPath) {
		// The path is stored even if mkdirs fails, and such a failure is not reported.
		mPicturePath = picPath;

		File f = new File(mPicturePath);
		if (!f.exists()) {
			f.mkdirs();
		}
	}
	
	/**
	 * deleteExternalCacheFileAll throws when the cache folder is missing or is not a directory. In
	 * that case the temp cleanup and the clearing of context and instance are skipped.
	 */
	public void release() throws Exception {
		deleteExternalCacheFileAll();
		deleteTempFile();
		if (mGlobalContext != null) {
			mGlobalContext = null;
		}
		if (sInstance != null) {
			sInstance = null;
		}
	}

	public String getPackagePath() {
		return mPackagePath;
	}
	
	public String getCachePath() {
		return mCachePath;
	}
	
	public String getTempPath() {
		return mTempPath;
	}
	
	public String getPicturePath() {
		return mPicturePath;
	}
	
	public String getFilterImagePath() {
		return mFilterImagePath;
	}
	
	public String getExternalCachePath() {
		return mExternalCachePath;
	}
	
	/** createTempDirectory 
	 * 필요한 디렉토리 생성.
	 *
	 * @throws IOException
	 */
	public void createTempDirectory() throws IOException {
		if (!isExist(mTempPath)) {
			new File(mTempPath).mkdirs();
		}
	}

	/** createFilterStorage 
	 * 필요한 디렉토리 생성.
	 *
	 * @throws IOException
	 */
	public void createFilterStorage() throws IOException {
		if (!isExist(mFilterPath)) {
			new File(mFilterPath).mkdirs();
		}
	}
	
	/** createFilterImageStorage 
	 * 외장 메모리 내에 사용할 디렉토리 만들기.
	 *
	 * @throws IOException
	 */
	public void createFilterImageStorage() throws IOException {
		// createNewFile throws IOException when the folder could not be made, and that reaches
		// setContext's caller.
		if (!isExist(mFilterImagePath)) {
			new File(mFilterImagePath).mkdirs();
			// .nomedia
			new File(mFilterImagePath + File.separator + ".nomedia").createNewFile();
		}
		if (!isExist(mExternalCachePath)) {
			new File(mExternalCachePath).mkdirs();
			// .nomedia
			new File(mExternalCachePath + File.separator + ".nomedia").createNewFile();
		}
	}
	
	/**
	 * checkContext runs outside the try, so a released manager throws NullPointerException. Errors
	 * during deletion are swallowed.
	 */
	public void deleteTempFile() {
		checkContext();
		try {
			deleteDirectoryFiles(new File(mTempPath), false);
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Deletes direct children only, from the last entry to the first. A child directory that still
	 * holds files stays in place, because File.delete removes only empty directories. A missing
	 * path or a plain file is ignored.
	 */
	public static void deleteDirectoryFiles(File dir, boolean deleteDir) {
		if(!dir.exists() || !dir.isDirectory()) {
			return;
		}
		
		File[] files = dir.listFiles();
		
		for(int index=files.length-1; index>=0; index--) {
			files[index].delete();
		}
		
		// The directory itself is removed only when asked, and only if the child deletes emptied
		// it.
		if(deleteDir) {
			dir.delete();
		}
	}
	
	/**
	 * Empties the internal cache, .nomedia included. It throws localized exceptions when the
	 * folder is missing or is not a directory.
	 */
	public void deleteCacheFileAll() throws Exception {
		File dir = new File(mCachePath);
		if (!dir.exists()) {
			checkContext();
			throw new Exception(mGlobalContext.getResources().getString(R.string.is_not_exist_temp_directory));
		}
		
		if (!dir.isDirectory()) {
			checkContext();
			throw new Exception(mGlobalContext.getResources().getString(R.string.is_not_directory));
		}
		
		File[] list = dir.listFiles();
		for (int index = list.length -1; index >= 0; index--) {
			list[index].delete();
		}
	}
	
	public void deleteExternalCacheFileAll() throws Exception {
		File dir = new File(mExternalCachePath);
		if (!dir.exists()) {
			checkContext();
			throw new Exception(mGlobalContext.getResources().getString(R.string.is_not_exist_temp_directory));
		}
		
		if (!dir.isDirectory()) {
			checkContext();
			throw new Exception(mGlobalContext.getResources().getString(R.string.is_not_directory));
		}
		
		File[] list = dir.listFiles();
		for (int index = list.length -1; index >= 0; index--) {
			// Keeps the .nomedia marker so the external cache stays hidden from the media scanner.
			if(!list[index].getName().equals(".nomedia"))			
			{
				list[index].delete();
			}
		}
	}
	
	/**
	 * Returns false when the file is missing, is a directory, or cannot be deleted.
	 */
	public boolean deleteFilterImage(String fileName) {
		boolean result = false;
		
		String filePath = new StringBuffer()
								.append(mFilterImagePath).append(File.separator)
								.append(fileName).toString();
		
		File file = new File(filePath);
		if (file.exists() && !file.isDirectory()) {
			result = file.delete();
		}
		return result;
	}
	
	/**
	 * Returns null for a missing name or a directory. fileName is joined to the folder as given.
	 */
	public File readFilterImage(String fileName) {
		String filePath = new StringBuffer()
								.append(mFilterImagePath).append(File.separator)
								.append(fileName).toString();
		
		File file = new File(filePath);
		if (file.exists() && !file.isDirectory()) {
			return file;
		} else {
			return null;
		}
	}
	
	/**
	 * Full decode through readFile, bounded by the size from CommonUtils and rotated per EXIF.
	 */
	public Bitmap readFilterDetailImageFromSD(String fileName) {
		String filePath = new StringBuffer()
								.append(mFilterImagePath).append(File.separator)
								.append(fileName).toString();

		return readFile(filePath);
	}
	
	/**
	 * Decodes to the THUMBNAIL_SIZE square bound through readFileForThumb.
	 */
	public Bitmap readFilterThumbImageFromSD(String fileName) {
		String filePath = new StringBuffer()
								.append(mFilterImagePath).append(File.separator)
								.append(fileName).toString();
		
		return readFileForThumb(filePath);
	}
	
	/**
	 * Looks up a drawable by name in this package. It returns 0 when no drawable has that name,
	 * and getBitmapResource treats 0 as no image.
	 */
	public int readImageResource(String fileName) {
		return mGlobalContext.getResources().getIdentifier(fileName, "drawable", mGlobalContext.getPackageName());
	}
	
	/**
	 * Returns null for an unknown name. With isCache, a PNG copy in the internal cache is tried
	 * before the resource is decoded. isCacheResizing chooses between resizing to the requested
	 * size and keeping the decoded size.
	 */
	public Bitmap getBitmapResource(String resourceName, int imageWidth, int imageHeight, boolean isCacheResizing, boolean isCache) {
		SmartLog.i(TAG, "Cover Image : " + resourceName);
		int resourceId = FileManager.getInstance().readImageResource(resourceName);
		Bitmap bitmap = null;
		if (resourceId != 0) {
			if (isCache) {
				// Cache Image Check.
				String cacheResourceName = resourceId + "_" + imageWidth;
				SmartLog.i(TAG, "cover resource name : " + cacheResourceName);
				// readCacheFile decodes through readFile, so the cached copy is bounded again by
				// readFile's size limit.
				bitmap = readCacheFile(cacheResourceName, false);
				
				if (bitmap == null || bitmap.isRecycled()) {
					Bitmap tempBitmap = null;
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
					tempBitmap = BitmapFactory.decodeResource(mGlobalContext.getResources(), resourceId, opts);
					bitmap = resizeResource(tempBitmap, imageWidth, imageHeight, isCacheResizing);
					try {
						// A failed cache write is ignored, and the freshly decoded bitmap is still
						// returned.
						saveCacheFile(bitmap, cacheResourceName, false, false);
					} catch (Exception e) {}
				}
			} else {
				// On this path nothing is read first, so bitmap is null and the resource is always
				// decoded.
				if (bitmap == null || bitmap.isRecycled()) {
					Bitmap tempBitmap = null;
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
					tempBitmap = BitmapFactory.decodeResource(mGlobalContext.getResources(), resourceId, opts);
					bitmap = resizeResource(tempBitmap, imageWidth, imageHeight, isCacheResizing);
				}
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Both branches recycle originBitmap, so callers must not use it afterwards. The copy branch
	 * keeps the size and returns an immutable ARGB_8888 bitmap.
	 */
	private Bitmap resizeResource(Bitmap originBitmap, int imageWidth, int imageHeight, boolean isCacheResizing) {
		Bitmap resizeBitmap = null;
		if (isCacheResizing) {
			resizeBitmap = BitmapUtil.resizeBitmap(originBitmap, imageWidth, imageHeight);
			originBitmap.recycle();
		} else {
			resizeBitmap = originBitmap.copy(Bitmap.Config.ARGB_8888, false);
			originBitmap.recycle();
		}
		return resizeBitmap;
	}
	
	
	/**
	 * isExternal picks the external cache folder, and otherwise the app's internal cache directory
	 * is used.
	 */
	public Bitmap readCacheFile(String fileName, boolean isExternal) {
		String filePath = 
				isExternal ? new StringBuffer().append(mExternalCachePath)
								.append(File.separator).append(fileName).toString()
								: new StringBuffer().append(mCachePath).append(File.separator).append(fileName).toString();
		
		return readFile(filePath);
	}
	
	/**
	 * Decodes only the first name that File.list returns, and that order is not guaranteed. It
	 * returns null when the temp folder is missing or empty. EXIF rotation is not applied.
	 */
	public Bitmap readTempFile() {
		String[] list = null;
		
		File file = new File(mTempPath);
		if (file.isDirectory()) {
			list = file.list();
		}
		
		Bitmap temp = null;
		
		if (list != null && list.length > 0) {
			temp = readFileIgnoreRotation(mTempPath + File.separator + list[0]);
		}
		
		return temp;
	}
	
	/**
	 * Returns the file only when it exists and is a regular file; otherwise it returns null.
	 */
	public File readBinaryFile(String fileName) {
		File file = new File(fileName);
		if (file.exists() && file.isFile()) {
			return file;
		} else {
			return null;
		}
	}
	
	public Bitmap readFile(String filename) {
		// The same bound is used for width and height, so the image fits inside a square of that
		// size.
		int ori_image_size = CommonUtils.increasedResolution(CommonUtils.INCREASE_LEVEL_2);
		
		return decodingImage(filename, ori_image_size, ori_image_size);
	}
	
	/**
	 * Maps the preferred image size to a decode bound: 640 gives 1024, 800 gives 1280, and any
	 * other value, including an unset one, gives 1600.
	 */
	public Bitmap readFileIgnoreRotation(String filename) {
		
		int ori_image_size = MHPreferenceManager.getInstance().getImageSize();
		 
		if (ori_image_size == 640) {
			ori_image_size = 1024;
		}else if (ori_image_size == 800 ){
			ori_image_size = 1280;
		} else {
			ori_image_size = 1600;
		}

		return decodingImageIgnoreRotation(filename, ori_image_size, ori_image_size);
	}
	
	/**
	 * A null or empty name returns null before any file check.
	 */
	public Bitmap readFileForThumb(String filename) {
		if(TextUtils.isEmpty(filename))
			return null;
		
		return decodingImage(filename, Global.THUMBNAIL_SIZE, Global.THUMBNAIL_SIZE);
	}
	
	/**
	 * Fits the image inside a 320 by 320 box.
	 */
	public Bitmap readFileForMarket(String filePath) {
		return decodingImage(filePath, 320, 320);
	}
	
	/**
	 * Returns bare file names, or null when the picture path is not a directory.
	 */
	public String[] readPictureFileListInMagicHour() {
		String[] list = null;
		
		File file = new File(mPicturePath);
		if (file.isDirectory()) {
			list = file.list();
		}
		
		return list;
	}
	
	public AssetManager getAssetManager() {
		return mGlobalContext.getResources().getAssets();
	}
	
	/**
	 * Decodes in stages: a bounds-only pass reads the size, a sampled decode follows, then an
	 * exact resize that fits width by height with the aspect kept, and finally an EXIF rotation.
	 * It returns null for a missing file, an unparseable format (after a toast), a failed decode
	 * or an out-of-memory error.
	 */
	public Bitmap decodingImage(String filename, int width, int height) {
		File file = new File(filename);
		if (!file.exists()) {
			return null;
		}
		
		Bitmap temp = null;
		ExifInterface exif;
		int orientation = 0;
		
		try {
			exif = new ExifInterface(filename);
			int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			// Only the three rotation codes change the angle. Flip codes and unknown values leave
			// 0, and ROTATE_270 is stored as -90 for rotateBitmap.
			switch(ori) {
				case ExifInterface.ORIENTATION_NORMAL :
					orientation = 0;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90 :
					orientation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180 :
					orientation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270 :
					orientation = -90;
					break;
			}
		
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			showToast(R.string.out_of_memory);
			System.gc();
		}
		
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			opts.inScaled = false;
			BitmapFactory.decodeFile(filename, opts);
			
			// An outWidth or outHeight of -1 after the bounds pass means the decoder could not
			// read the header.
			if (opts.mCancel || opts.outWidth == -1 || opts.outHeight == -1) {

				showToast(R.string.can_not_parse_this_format);
				return null;
			}
			
			// The sample size comes from the smaller of the two ratios, rounded. For a 4000x3000
			// file and a 1600 box the ratios are 2.5 and 1.875, giving (int)(1.875+0.5) = 2. Small
			// images round to 0, which BitmapFactory treats as 1.
			int inSampleSize = 1;
			if((float)opts.outWidth/width < (float)opts.outHeight/height) {
				inSampleSize = (int) ((float)opts.outWidth/width + 0.5f);
			}else{
				inSampleSize = (int) ((float)opts.outHeight/height + 0.5f);
			}

			int resizeWidth = 0;
			int resizeHeight = 0;
			
			// The target keeps the aspect ratio inside the box. For 4000x3000 in a 1600 box, the
			// width ratio is larger, so the target is 1600 by (int)(1600*0.75) = 1200. Images
			// already inside the box keep their size.
			if(opts.outWidth <= width && opts.outHeight <= height) {
				resizeWidth = opts.outWidth;
				resizeHeight = opts.outHeight;
			}else if((float)opts.outWidth/width > (float)opts.outHeight/height) {
				resizeWidth = width;
				resizeHeight = (int)(width * ((float)opts.outHeight/opts.outWidth));
			}else{
				resizeHeight = height;
				resizeWidth = (int)(height * ((float)opts.outWidth/opts.outHeight));
			}

			opts.inJustDecodeBounds = false;
			opts.inDither = true;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// 큰 이미지는 최소 1/2로 축소해서 읽는다.
			if((opts.outHeight > 1600 || opts.outWidth > 1600) && inSampleSize == 1) {
				inSampleSize = 2;
			}
			opts.inSampleSize = inSampleSize;
			
			temp = BitmapFactory.decodeFile(filename, opts);
			
			if (temp == null) {
				return null;
			}
			
			// When the target differs from the sizes in opts, the sampled bitmap is scaled to
			// exactly resizeWidth by resizeHeight, and the intermediate is recycled.
			if((resizeHeight!=opts.outHeight) || (resizeWidth!=opts.outWidth)) {
				Bitmap bitmap = BitmapUtil.resizeBitmap(temp, resizeWidth, resizeHeight);
				temp.recycle();
				temp = null;
				temp = bitmap;
			}
			
			// Rotation happens after the resize, so the box applies to the stored pixel sizes. A
			// 1600x1200 result tagged ROTATE_90 comes back 1200 wide and 1600 tall.
			if (orientation != 0) {
				Bitmap resizeTemp = BitmapUtil.rotateBitmap(temp, orientation);
				temp.recycle();
				return resizeTemp;
			} else {
				return temp;
			}
		} catch (Exception e) {
			// Other exceptions fall through to the final return null.
			System.gc();
		} catch (OutOfMemoryError e) {
			showToast(R.string.out_of_memory);
			System.gc();

			return null;
		}
		
		return null;
	}
	
	/**
	 * Same staging and size rules as decodingImage, but it does not read EXIF, so the bitmap keeps
	 * its stored pixel orientation.
	 */
	public Bitmap decodingImageIgnoreRotation(String filename, int width, int height) {
		File file = new File(filename);
		if (!file.exists()) {
			return null;
		}
		
		Bitmap temp = null;
		
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			opts.inScaled = false;
			BitmapFactory.decodeFile(filename, opts);
			
			if (opts.mCancel || opts.outWidth == -1 || opts.outHeight == -1) {

				showToast(R.string.can_not_parse_this_format);
				return null;
			}
			
			int inSampleSize = 1;
			if((float)opts.outWidth/width < (float)opts.outHeight/height) {
				inSampleSize = (int) ((float)opts.outWidth/width + 0.5f);
			}else{
				inSampleSize = (int) ((float)opts.outHeight/height + 0.5f);
			}

			int resizeWidth = 0;
			int resizeHeight = 0;
			
			if(opts.outWidth <= width && opts.outHeight <= height) {
				resizeWidth = opts.outWidth;
				resizeHeight = opts.outHeight;
			}else if((float)opts.outWidth/width > (float)opts.outHeight/height) {
				resizeWidth = width;
				resizeHeight = (int)(width * ((float)opts.outHeight/opts.outWidth));
			}else{
				resizeHeight = height;
				resizeWidth = (int)(height * ((float)opts.outWidth/opts.outHeight));
			}

			opts.inJustDecodeBounds = false;
			opts.inDither = true;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// 큰 이미지는 최소 1/2로 축소해서 읽는다.
			if((opts.outHeight > 1600 || opts.outWidth > 1600) && inSampleSize == 1) {
				inSampleSize = 2;
			}
			opts.inSampleSize = inSampleSize;
			
			temp = BitmapFactory.decodeFile(filename, opts);
			
			if (temp == null) {
				return null;
			}
			
			if((resizeHeight!=opts.outHeight) || (resizeWidth!=opts.outWidth)) {
				Bitmap bitmap = BitmapUtil.resizeBitmap(temp, resizeWidth, resizeHeight);
				temp.recycle();
				temp = null;
				temp = bitmap;
			}
			
			return temp;
		} catch (Exception e) {
			System.gc();
		} catch (OutOfMemoryError e) {
			showToast(R.string.out_of_memory);
			System.gc();

			return null;
		}
		
		return null;
	}
	 
	/**
	 * Static copy of decodingImage that needs no instance. It shows no toasts, and both exceptions
	 * and out-of-memory errors return null.
	 */
	public static Bitmap decodingImageFromFile(String filename, int width, int height) {
		File file = new File(filename);
		if (!file.exists()) {
			return null;
		}
		
		Bitmap temp = null;
		ExifInterface exif;
		int orientation = 0;
		
		try {
			if(file.exists() == false)
				return null;
			exif = new ExifInterface(filename);
			int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
			switch(ori) {
				case ExifInterface.ORIENTATION_NORMAL :
					orientation = 0;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90 :
					orientation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180 :
					orientation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270 :
					orientation = -90;
					break;
			}
			
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {

			System.gc();
		}
		
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			opts.inScaled = false;
			BitmapFactory.decodeFile(filename, opts);
			
			if (opts.mCancel || opts.outWidth == -1 || opts.outHeight == -1) {
				return null;
			}
			
			int inSampleSize = 1;
			if((float)opts.outWidth/width < (float)opts.outHeight/height)
				inSampleSize = (int) ((float)opts.outWidth/width + 0.5f);
			else
				inSampleSize = (int) ((float)opts.outHeight/height + 0.5f);
			
			
			int resizeWidth = 0;
			int resizeHeight = 0;
			
			if(opts.outWidth <= width && opts.outHeight <= height) {
				resizeWidth = opts.outWidth;
				resizeHeight = opts.outHeight;
			}else if((float)opts.outWidth/width > (float)opts.outHeight/height) {
				resizeWidth = width;
				resizeHeight = (int)(width * ((float)opts.outHeight/opts.outWidth));
			}else{
				resizeHeight = height;
				resizeWidth = (int)(height * ((float)opts.outWidth/opts.outHeight));
			}
			
			opts.inJustDecodeBounds = false;
			opts.inDither = true;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			// 큰 이미지는 최소 1/2로 축소해서 읽는다.
			if((opts.outHeight > 1600 || opts.outWidth > 1600) && inSampleSize == 1) {
				inSampleSize = 2;
			}
			
			opts.inSampleSize = inSampleSize;
			
			temp = BitmapFactory.decodeFile(filename, opts);
			
			if(temp == null)
				return null;
			
			if((resizeHeight!=opts.outHeight) || (resizeWidth!=opts.outWidth)) {
				Bitmap bitmap = BitmapUtil.resizeBitmap(temp, resizeWidth, resizeHeight);
				temp.recycle();
				temp = null;
				temp = bitmap;
			}
			
			if(orientation != 0) {
				Bitmap resizeTemp = BitmapUtil.rotateBitmap(temp, orientation);
				temp.recycle();
				
				return resizeTemp;
			} else {
				return temp;
			}
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {

			System.gc();

			return null;
		}
	}
	
	/**
	 * Stream variant. Orientation comes from Sanselan, and the stream is reset so the bitmap
	 * decoder can re-read it from the start. A stream without mark support is wrapped in a
	 * buffered one, and the mark has no limit, so each reset returns to the first byte.
	 */
	public Bitmap decodingImage(InputStream stream, int width, int height) {
		int orientation = 0;
		
		try {
			if (!stream.markSupported()) {
				stream = new BufferedInputStream(stream, BUFFER_SIZE);
			}
			stream.mark(Integer.MAX_VALUE);
			// Metadata is read from the marked position. A non-JPEG file, or any failure while
			// fetching the orientation tag, leaves orientation at 0.
			IImageMetadata metadata = Sanselan.getMetadata(stream, null);
			
			if (metadata != null && metadata instanceof JpegImageMetadata) {
				JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
				TiffField field = jpegMetadata.findEXIFValue(ExifTagConstants.EXIF_TAG_ORIENTATION);
				int ori = field.getIntValue();
				
				switch (ori) {
					case ExifInterface.ORIENTATION_NORMAL :
						orientation = 0;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90 :
						orientation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180 :
						orientation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270 :
						orientation = -90;
						break;
				}
			}
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			showToast(R.string.out_of_memory);
			System.gc();
		} finally {
			try {
				// Reset runs whether or not the metadata read worked, so the bounds pass always
				// starts at the first byte. A failed reset is ignored.
				stream.reset();
			} catch (IOException e) {
			}
		}
		
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			opts.inScaled = false;
			// Both the bounds pass and the full decode read the same stream, so it is reset in
			// between.
			BitmapFactory.decodeStream(stream, null, opts);
			stream.reset();
			
			if (opts.mCancel || opts.outWidth == -1 || opts.outHeight == -1) {
				return null;
			}
			
			int inSampleSize = 1;
			if((float)opts.outWidth/width < (float)opts.outHeight/height) {
				inSampleSize = (int) ((float)opts.outWidth/width + 0.5f);
			}else{
				inSampleSize = (int) ((float)opts.outHeight/height + 0.5f);
			}

			int resizeWidth = 0;
			int resizeHeight = 0;
			
			if(opts.outWidth <= width && opts.outHeight <= height) {
				resizeWidth = opts.outWidth;
				resizeHeight = opts.outHeight;
			}else if((float)opts.outWidth/width > (float)opts.outHeight/height) {
				resizeWidth = width;
				resizeHeight = (int)(width * ((float)opts.outHeight/opts.outWidth));
			}else{
				resizeHeight = height;
				resizeWidth = (int)(height * ((float)opts.outWidth/opts.outHeight));
			}

			opts.inJustDecodeBounds = false;
			opts.inDither = true;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// 큰 이미지는 최소 1/2로 축소해서 읽는다.
			if((opts.outHeight > 1600 || opts.outWidth > 1600) && inSampleSize == 1) {
				inSampleSize = 2;
			}
			opts.inSampleSize = inSampleSize;
			
			Bitmap temp = BitmapFactory.decodeStream(stream, null, opts);
			
			if (temp == null) {
				return null;
			}
			
			// Unlike the file variants, this always scales to the computed target, even when it
			// matches the decoded size.
			Bitmap bitmap = BitmapUtil.resizeBitmap(temp, resizeWidth, resizeHeight);
			temp.recycle();
			temp = null;
			temp = bitmap;
			
			if (orientation != 0) {
				Bitmap resizeTemp = BitmapUtil.rotateBitmap(temp, orientation);
				temp.recycle();
				
				return resizeTemp;
			} else {
				return temp;
			}
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			showToast(R.string.out_of_memory);
			System.gc();

			return null;
		}
	}
	
	/**
	 * Wraps the file in an ObjectInputStream that checks each class name before resolving it. Any
	 * class outside isFilterDataClass makes readObject throw InvalidClassException before an
	 * object of that class is created.
	 */
	private ObjectInputStream openFilterDataStream(String path) throws IOException {
		return new ObjectInputStream(new BufferedInputStream(new FileInputStream(path), BUFFER_SIZE)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!isFilterDataClass(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in filter data");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				// Every dynamic proxy is refused, whatever interfaces it names.
				throw new InvalidClassException("Unexpected proxy class in filter data");
			}
		};
	}

	/**
	 * Reads the filter list stored at the given path, closing the stream whether reading
	 * succeeds or not.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<FilterData> readFilterList(String path) throws Exception {
		ObjectInputStream ois = openFilterDataStream(path);
		try {
			return (ArrayList<FilterData>)ois.readObject();
		} finally {
			ois.close();
		}
	}

	/**
	 * Allow-list for classes that the filter data stream may instantiate. It accepts types under
	 * com.obrara.mhm., java.lang. and java.util., and arrays of those. Arrays of primitives are
	 * accepted because their element descriptor is a single letter after the leading brackets.
	 * Example: "[[I" strips to "I" and passes. "[Lcom.obrara.mhm.filter.FilterData;" strips to
	 * the class name and is checked by prefix.
	 */
	private static boolean isFilterDataClass(String name) {
		String type = name;
		boolean isArray = false;
		while (type.startsWith("[")) {
			type = type.substring(1);
			isArray = true;
		}
		if (isArray) {
			if (type.length() == 1) {
				return true;
			}
			if (type.startsWith("L") && type.endsWith(";")) {
				type = type.substring(1, type.length() - 1);
			}
		}
		return type.startsWith("com.obrara.mhm.") || type.startsWith("java.lang.") || type.startsWith("java.util.");
	}
	
	/**
	 * Reads the whole filter list stored under external storage. It throws if the file is missing
	 * or holds a class outside the allow-list. The stream is closed whether reading succeeds or not.
	 */
	public ArrayList<FilterData> readFilterData() throws Exception {
		// The list is cast unchecked, so a stored object of another allowed type fails only when
		// its elements are used.
		return readFilterList(mFilterDataPath);
	}
	
	/**
	 * The old internal copy is deleted only after a successful read. A failed read throws and
	 * leaves the old file in place for another try.
	 */
	public ArrayList<FilterData> readOldFilterData() throws Exception {
		ArrayList<FilterData> data = readFilterList(mOldFilterDataPath);
		
		removeOldFilterData();
		
		return data;
	}
	
	public void removeOldFilterData() {
		File oldFilterObj = new File(mOldFilterDataPath);
		if (oldFilterObj.exists()) {
			oldFilterObj.delete();
		}
	}
	
	public boolean isExistFilterData() {
		return isExist(mFilterDataPath);
	}
	
	public boolean isExistOldFilterData() {
		return isExist(mOldFilterDataPath);
	}
	
	/**
	 * isExternal chooses which cache folder the name is resolved against, as in readCacheFile.
	 */
	public boolean isExistCacheFile(String fileName, boolean isExternal) {
		return isExternal ? isExist(new StringBuffer().append(mExternalCachePath).append(File.separator).append(fileName).toString()) 
							: isExist(new StringBuffer().append(mCachePath).append(File.separator).append(fileName).toString());
	}
	
	public boolean isExist(String filename) {
		File file = new File(filename);
		return file.exists();
	}

	/**
	 * Overwrites FILTERS.DAT with the list serialized as one object, which readFilterData reads
	 * back. Open and write errors are only logged, and the path is returned either way, so the
	 * return value does not show success.
	 */
	public String saveFilterListData(ArrayList<FilterData> filters) {
		ObjectOutputStream out = null;
		
		try {
			out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(mFilterDataPath), BUFFER_SIZE));
			out.writeObject(filters);
			out.flush();
		} catch (FileNotFoundException e) {
			SmartLog.e(TAG, e.toString());
		} catch (IOException e) {
			SmartLog.e(TAG, e.toString());
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
		
		return mFilterDataPath;
	}
	
	/**
	 * Sends a media scanner broadcast for the file so gallery apps index it. It does nothing for
	 * an empty name or after release.
	 */
	private void scanMediaFile(String fileName) 
	{
		if (!TextUtils.isEmpty(fileName) && mGlobalContext != null)
		{
			SmartLog.i(TAG, "fileName:" + fileName);
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			File f = new File(fileName);
			Uri contentUri = Uri.fromFile(f);
			mediaScanIntent.setData(contentUri);
			mGlobalContext.sendBroadcast(mediaScanIntent);
		}
	}
	
	/**	savePictureFile 
	 * 
	 * 이미지 파일을 사진 저장 경로로 복사한다.
	 *
	 * @param imagePath
	 * @throws Exception
	 */
	public String savePictureFile(String imagePath) throws Exception {
		// A null source returns null without creating a file.
		if (imagePath == null) {
			return null;
		}
		
		long millis = System.currentTimeMillis();
		String fileName;
		// Locks the shared namer so two saves in one second get distinct suffixes.
		synchronized (sImageFileNamer) {
			fileName = sImageFileNamer.generateName(millis);
		}
		// Saved as a .jpg in the current picture folder under a date-based name.
		String pictureName = new StringBuffer()
			.append(mPicturePath).append(File.separator)
			.append(fileName).append(".jpg").toString();
		
		try {
			FileUtils.copyFile(imagePath, pictureName);
			// EXIF comes from the global original, and the same millis value used for the name is
			// passed along.
			JpegFileUtils.copyExifInfo(mGlobalContext, Global.getInstance().getOriginalExif(), new ExifInterface(pictureName), millis);
			scanMediaFile(pictureName);
		} catch (Throwable e) {
			SmartLog.e(TAG, "savePictureFile", e);
			throw new Exception(e);
		}
		
		return pictureName;
	}
	
	/**
	 * Writes the raw capture bytes, adds metadata and returns the path. With saveOriginalImage the
	 * file goes to the picture folder under the main namer and is scanned. Otherwise it goes to
	 * the temp folder under the temp namer and is not scanned. Any failure is wrapped in an
	 * Exception.
	 */
	public String saveCameraTakenPicture(byte[] data, boolean saveOriginalImage, int roataionDegree, Camera.Size pictureSize) throws Exception {
		String imagePath;

		long millis = System.currentTimeMillis();
		try {
			String fileName;
			if (saveOriginalImage) {
				synchronized (sImageFileNamer) {
					fileName = sImageFileNamer.generateName(millis);
				}
				imagePath = new StringBuffer().append(mPicturePath).append(File.separator).append(fileName).append(".jpg").toString();
			} else {
				synchronized (sTempImageFileNamer) {
					fileName = sTempImageFileNamer.generateName(millis);
				}
				imagePath = new StringBuffer().append(mTempPath).append(File.separator).append(fileName).append(".jpg").toString();
			}
			
			savePictureFile(data, imagePath);
			
			Location currentLocation = null;
			// Location is added only when the user enabled SAVE_LOCATION_INFO; otherwise null is
			// passed to the metadata writer.
			boolean saveLocation = mPreferences.getBoolean("SAVE_LOCATION_INFO", false);
			if (saveLocation) {
				currentLocation = Global.getInstance().getCurrentLocation();
			}
			JpegFileUtils.saveJpegMetaData(mGlobalContext, currentLocation, imagePath, roataionDegree, pictureSize, millis);
			if (saveOriginalImage) {
				scanMediaFile(imagePath);
			}
		} catch (Throwable e) {
			System.gc();
			
			checkContext();
			SmartLog.e(TAG, "saveCameraTakenPicture", e);
			throw new Exception(e);
		}

		return imagePath;
	}
	
	/**
	 * Writes a before/after pair: the preview from FilterManager and the given bitmap. Model id 7
	 * gives local_7_before.jpg and local_7_after.jpg in the filter image folder. isLow sets
	 * quality 60, and both files get the original EXIF because they end in .jpg.
	 */
	public boolean saveLocalImageFile(Bitmap bitmap, int modelID) throws Exception {
		boolean result = false;
		
		try{
			saveBitmap(FilterManager.getInstance().getPreviewBitmap(), getFilterImagePath()
					+ File.separator + "local_" + modelID + "_before.jpg",
					Bitmap.CompressFormat.JPEG, true);

			saveBitmap(bitmap, getFilterImagePath() + File.separator + "local_"
					+ modelID + "_after.jpg", Bitmap.CompressFormat.JPEG, true);

			result=true;

		}catch(Exception e)
		{

			checkContext();

			SmartLog.e(TAG, e.toString());
			throw new Exception(e.toString());
		}finally
		{
			// 실패 시에도 예외를 전달하지 않고 결과만 반환한다.
			return result;
		}
		
	}
	
	/**
	 * Writes orientation and GPS tags only when a location is given; otherwise the file is
	 * untouched and null is returned. The coordinates come from Global, not from the GeoPoint. A
	 * zero latitude or longitude gets the S or W reference.
	 */
	private String saveJpegMetaData(GeoPoint myCurrentLocation, String imagePath, int roataionDegree) {
		if (myCurrentLocation != null) {
			try {
				ExifInterface filexif = new ExifInterface(imagePath);
				SmartLog.e(TAG, "before date : " + filexif.getAttribute(ExifInterface.TAG_DATETIME));
				int orientation_tmp = filexif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				SmartLog.i(TAG, "Original Orientation : " + orientation_tmp);
				
				// Camera rotation maps to EXIF orientation codes: 90 or -270 gives 6, 180 or -180
				// gives 3, 270 or -90 gives 8, and anything else gives 1.
				if (roataionDegree == 90 || roataionDegree == -270) {
					filexif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
					SmartLog.i(TAG, "Set Orientation: 6");
				} else if (roataionDegree == 180 || roataionDegree == -180) {
					filexif.setAttribute(ExifInterface.TAG_ORIENTATION, "3");
					SmartLog.i(TAG, "Set Orientation: 3");
				} else if (roataionDegree == 270 || roataionDegree == -90) {
					filexif.setAttribute(ExifInterface.TAG_ORIENTATION, "8");
					SmartLog.i(TAG, "Set Orientation: 8");
				} else {
					filexif.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
					SmartLog.i(TAG, "Set Orientation: 1");
				}

				double latitude = Global.getInstance().getCurrentLatitude();
				double longitude = Global.getInstance().getCurrentLongitude();
				SmartLog.i(TAG, "mylocation latitude : " + latitude);
				SmartLog.i(TAG, "mylocation longitude : " + longitude);

				filexif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude > 0 ? "N" : "S");
				filexif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude > 0 ? "E" : "W");

				filexif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, makeLatLongString(latitude));
				filexif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, makeLatLongString(longitude));
				
				// After saving, this ExifInterface becomes the global original that saveBitmap and
				// savePictureFile later copy from.
				filexif.saveAttributes();
				// 관련 정보는 원본(이전)에서 가져오도록 설정.
				Global.getInstance().setOriginalExif(filexif);

				// A second read of the file is used only to log the stored orientation and date.
				ExifInterface testexif = new ExifInterface(imagePath);
				orientation_tmp = testexif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				SmartLog.i(TAG, "Orientation : " + orientation_tmp);
				SmartLog.e(TAG, "after date : " + testexif.getAttribute(ExifInterface.TAG_DATETIME));
				
			} catch (IOException e) {
			}
		} else {
			imagePath = null;
		}
		
		return imagePath;
	}
	
	/**
	 * Same orientation mapping and global original update as above, without GPS. The path is
	 * returned even when an IOException stopped the update.
	 */
	private String saveJpegMetaData(String imagePath, int roataionDegree) {
		try {
			File f = new File(imagePath);
			SmartLog.i(TAG, "file exists ?? : " + f.exists());
			ExifInterface filexif = new ExifInterface(imagePath);
			SmartLog.e(TAG, "before date : " + filexif.getAttribute(ExifInterface.TAG_DATETIME));
			int orientation_tmp = filexif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			SmartLog.i(TAG, "Original Orientation : " + orientation_tmp);
			
			if (roataionDegree == 90 || roataionDegree == -270) {
				filexif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
				SmartLog.i(TAG, "Set Orientation: 6");
			} else if (roataionDegree == 180 || roataionDegree == -180) {
				filexif.setAttribute(ExifInterface.TAG_ORIENTATION, "3");
				SmartLog.i(TAG, "Set Orientation: 3");
			} else if (roataionDegree == 270 || roataionDegree == -90) {
				filexif.setAttribute(ExifInterface.TAG_ORIENTATION, "8");
				SmartLog.i(TAG, "Set Orientation: 8");
			} else {
				filexif.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
				SmartLog.i(TAG, "Set Orientation: 1");
			}
			
			filexif.saveAttributes();
			// 관련 정보는 원본(이전)에서 가져오도록 설정.
			Global.getInstance().setOriginalExif(filexif);

			ExifInterface testexif = new ExifInterface(imagePath);
			orientation_tmp = testexif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			SmartLog.i(TAG, "Orientation : " + orientation_tmp);
			SmartLog.e(TAG, "after date : " + testexif.getAttribute(ExifInterface.TAG_DATETIME));
			
		} catch (IOException e) {
		}		
		
		return imagePath;
	}
	
	/**
	 * Formats a coordinate as EXIF degree, minute and second rationals, with seconds in
	 * thousandths. The sign is dropped, so callers set the N/S or E/W reference. Example: 10.5
	 * gives degrees 10, minutes 30, seconds 0, so "10/1,30/1,0/1000".
	 */
	public static String makeLatLongString(double coordinate) {
		coordinate = Math.abs(coordinate);

		int degrees = (int) coordinate;
		double remainder = coordinate - degrees;

		int minutes = (int) (remainder * 60.0);

		int seconds = (int) ((remainder * 60.0 - minutes) * 60.0 * 1000.0);

		return degrees + "/1," + minutes + "/1," + seconds + "/1000";
	}
	/**
	 * The name is TEMP_ followed by the year minus 1900 and two-digit month, day, hour, minute and
	 * second, with no extension. Two saves in the same second get the same name, and the second
	 * overwrites the first. Without .jpg, saveBitmap skips the EXIF copy.
	 */
	public String saveTempFile(Bitmap bitmap, Bitmap.CompressFormat compressFormat) throws Exception {
		GregorianCalendar calendar = new GregorianCalendar();
		String tempFile = String.format("%s%d%02d%02d%02d%02d%02d", File.separator + TEMP_FILE_NAME,
				calendar.get(GregorianCalendar.YEAR) - 1900, calendar.get(GregorianCalendar.MONTH) + 1,
				calendar.get(GregorianCalendar.DAY_OF_MONTH), calendar.get(GregorianCalendar.HOUR_OF_DAY),
				calendar.get(GregorianCalendar.MINUTE), calendar.get(GregorianCalendar.SECOND));

		String fileName = new StringBuffer().append(getTempPath()).append(tempFile).toString();

		try {
			saveBitmap(bitmap, fileName, compressFormat, false);
		} catch (Exception e) {
			checkContext();

			SmartLog.e(TAG, e.toString());
			throw new Exception(e.toString());
		}
		
		return fileName;
	}
	
	/**
	 * isJpeg chooses JPEG or PNG compression. The name is used as given, so the EXIF copy and
	 * quality 100 apply only when it ends in .jpg. Failures are rethrown with the original message
	 * text.
	 */
	public String saveCacheFile(Bitmap bitmap, String filename, boolean isJpeg, boolean isExternal) throws Exception {
		String filePath = isExternal ?  new StringBuffer().append(mExternalCachePath).append(File.separator).append(filename).toString()
									: new StringBuffer().append(mCachePath).append(File.separator).append(filename).toString();

		try {
			if (isJpeg) {
				saveBitmap(bitmap, filePath, Bitmap.CompressFormat.JPEG, false);
			} else {
				saveBitmap(bitmap, filePath, Bitmap.CompressFormat.PNG, false);
			}
		} catch (Exception e) {
			checkContext();

			SmartLog.e(TAG, e.toString());
			throw new Exception(e.toString());
		}
		
		return filePath;
	}
	
	/**
	 * Writes the bytes, replacing any existing file. Out-of-memory and file-not-found are rethrown
	 * with localized messages, and other exceptions as they are.
	 */
	public void savePictureFile(byte[] cameraData, String fileName) throws Exception {
		FileOutputStream out = null;

		try {
			SmartLog.i(TAG, "SAVE CameraTakenPicture : " + fileName);
			// Append is false, so an existing file with this name is overwritten.
			out = new FileOutputStream(fileName, false);
			out.write(cameraData);
			out.flush();
			// The stream is closed and nulled inside the try, so the finally block closes it only
			// when a failure happened before this point.
			out.close();
			out = null;
			cameraData = null;
			
			File saveFile = new File(fileName);
			if (saveFile.exists()) {
				SmartLog.i(TAG, "spf(), Image Size : " + saveFile.length() + "file directory : " + saveFile.getAbsolutePath());
			}
			saveFile = null;
		} catch (OutOfMemoryError e) {
			checkContext();
			
			String error = mGlobalContext.getResources().getString(R.string.out_of_memory);
			
			System.gc();
			SmartLog.e(TAG, e.toString());
			throw new Exception(error);
		} catch (FileNotFoundException e) {
			checkContext();
			
			String error = mGlobalContext.getResources().getString(R.string.file_not_found);
			SmartLog.e(TAG, e.toString());
			throw new Exception(error);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (out != null) {
					out.close();
					
					System.gc();
				}
			
			} catch (IOException e) {
			}
		}

	}
	
	/**
	 * Deletes the file if it exists. The result of delete is ignored.
	 */
	public void removePictureFile(String fileName) {
		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Compresses a bitmap to filename and then copies the current original EXIF into it when the
	 * name ends in .jpg. JPEG files saved as .jpg directly under the external cache or picture
	 * directory use quality 100, and other saves use 90. isLow forces 60 in both cases. A failed
	 * compress throws IOException; out-of-memory and file-not-found are rethrown with localized
	 * messages, and other exceptions as they are.
	 */
	public void saveBitmap(Bitmap bitmap, String filename, Bitmap.CompressFormat compressFormat, boolean isLow) throws Exception {
		FileOutputStream out = null;
		try {
			SmartLog.i(TAG, "SAVE IMAGE FORMAT : " + compressFormat.name());
			// The output file is created before compressing, so a failed compress still leaves a
			// file on disk.
			out = new FileOutputStream(filename, false);
			
			SmartLog.i(TAG, "filename : " + filename);
			boolean result;
			File file = new File(filename);
			String fileParentPath = file.getParent();
			
			// Quality 100 needs all three: a .jpg name, JPEG format, and a parent that is exactly
			// the external cache or picture path. A file in a subfolder of those, or any PNG, gets
			// 90.
			if ((filename.endsWith(".jpg") && compressFormat.equals(Bitmap.CompressFormat.JPEG) 
					&& (fileParentPath.equals(mExternalCachePath) || fileParentPath.equals(mPicturePath)))) {
				if (isLow) {
					result = bitmap.compress(compressFormat, 60, out);
					SmartLog.i(TAG, "Compress quality : 60%");
				} else {
					result = bitmap.compress(compressFormat, 100, out);
					SmartLog.i(TAG, "Compress quality : 100%");
				}
			} else {
				if (isLow) {
					result = bitmap.compress(compressFormat, 60, out);
					SmartLog.i(TAG, "Compress quality : 60%");
				} else {
					result = bitmap.compress(compressFormat, 90, out);
					SmartLog.i(TAG, "Compress quality : 90%");
				}
			}
			SmartLog.i(TAG, "Compress result : " + result);
			// Bitmap.compress returns false when it cannot encode. This becomes an IOException,
			// which the generic catch rethrows unchanged.
			if (!result) {
				throw new IOException("Compress failed : " + filename);
			}
			out.flush();
			out.close();
			out = null;
			
			file = new File(filename);
			// The EXIF copy runs only after the stream is closed, because ExifInterface reads the
			// file that was just written. It runs only for names ending in .jpg.
			if (file.exists() && filename.endsWith(".jpg")) {
				SmartLog.i(TAG, "sb(), Image Size : " + file.length() + "file directory : " + file.getAbsolutePath());
				ExifInterface oldExif = Global.getInstance().getOriginalExif();
				ExifInterface newExif = new ExifInterface(filename);
				copyExifInfo(oldExif, newExif);
			}
			file = null;
		} catch (OutOfMemoryError e) {
			checkContext();

			String error = mGlobalContext.getResources().getString(R.string.out_of_memory);
			System.gc();
			SmartLog.e(TAG, e.toString());
			throw new Exception(error);
		} catch (FileNotFoundException e) {
			checkContext();
			
			String error = mGlobalContext.getResources().getString(R.string.file_not_found);
			SmartLog.e(TAG, e.toString());
			throw new Exception(error);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (out != null) {
					out.close();
				}

			} catch (IOException e) {
				
			}
		}
	}
	
	/**
	 * Posts to the Handler made in setContext, so it can be called from any thread, but not before
	 * setContext.
	 */
	private void showToast(final int stringId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ToastManager.show(mGlobalContext, stringId, Toast.LENGTH_LONG);
			}
		});
	}
	
	/** checkContext 
	 * 
	 *
	 * @throws NullPointerException
	 */
	private void checkContext() {
		// Throws NullPointerException after release or before setContext. Callers use it so that a
		// localized message lookup never runs on a null context.
		if(mGlobalContext == null){
			SmartLog.e(TAG, "Context Object is Null");
			throw new NullPointerException();
		}
	}
	
	/**
	 * Copies the whole file through FileChannel.transferTo and overwrites the target. Open and IO
	 * errors are swallowed, and nothing is returned to show the result. Channels are closed before
	 * their streams.
	 */
	public void copyFile(File oldFile, String newFilePath) {
	    FileInputStream fis = null;
	    FileOutputStream fos = null;
	    
	    FileChannel fcin = null;
	    FileChannel fcout = null;
	    
	    try {
	        fis = new FileInputStream(oldFile);
	        fos = new FileOutputStream(newFilePath);

	        fcin = fis.getChannel();
	        fcout = fos.getChannel();

	        long size = fcin.size();
	        fcin.transferTo(0, size, fcout);
	    } catch (FileNotFoundException ex) {
	    } catch (IOException ex) {
	    } finally {
	        try {
	        	if (fcout != null) {
	        		fcout.close();
	        	}
	        	if (fcin != null) {
	        		fcin.close();
	        	}
	        	if (fos != null) {
	        		fos.close();
	        	}
	        	if (fis != null) {
	        		fis.close();
	        	}
	        } catch (IOException ex) {
	        }
	    }
	}
	
	/**
	 * Copies every public TAG_ constant of ExifInterface, found by reflection, from the old EXIF
	 * to the new one. Width, length and orientation are skipped, and GPS tags are skipped unless
	 * location saving is on. Null inputs return at once. Save failures are ignored.
	 */
	public void copyExifInfo(ExifInterface oldExif, ExifInterface newExif) {
		if ((oldExif == null) || (newExif == null)) {
			return;
		}
		Field[] fields = ExifInterface.class.getFields();
		for (Field f : fields) {
			String name = f.getName();
			if (name.startsWith("TAG_")) {
				// The preference is read again for each tag field, so a change made during the
				// copy can apply to some tags and not others.
				boolean useLocationInfo = mPreferences.getBoolean("SAVE_LOCATION_INFO", false);
				if (!useLocationInfo && name.startsWith("TAG_GPS_")) {
					continue;
				}
				String tag = null;
				try {
					// The fields are static, so null is passed as the target. A field that is not
					// a String fails the cast inside the try and is skipped.
					tag = (String)f.get(null);
				} catch (Exception e) {
					continue;
				}
				if (tag == null || tag.equals(ExifInterface.TAG_IMAGE_LENGTH) || tag.equals(ExifInterface.TAG_IMAGE_WIDTH)
						|| tag.equals(ExifInterface.TAG_ORIENTATION)) {
					continue;
				}
				String value = oldExif.getAttribute(tag);
				// Missing attributes are not copied, so the new file keeps any value it already
				// had for that tag.
				if (value != null) {
					newExif.setAttribute(tag, value);
				}
			}
		}
		try {
			newExif.saveAttributes();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Makes file names from a date format. Names created within the same second get a counter
	 * suffix, and a name does not repeat within one process as long as time moves forward.
	 */
	private static class ImageFileNamer {
		private SimpleDateFormat mFormat;

		// The date (in milliseconds) used to generate the last name.
		private long mLastDate;

		// Number of names generated for the same second.
		private int mSameSecondCount;
		
		public ImageFileNamer(String format) {
			mFormat = new SimpleDateFormat(format, Locale.getDefault());
		}

		/**
		 * mLastDate changes only when the second changes, so the counter runs through that whole
		 * second. Example: calls at x.100, x.400 and x.900 seconds give "name", "name_1" and
		 * "name_2". The next second resets the counter and returns a name with no suffix.
		 */
		public String generateName(long dateTaken) {
			Date date = new Date(dateTaken);
			String result = mFormat.format(date);

			// If the last name was generated for the same second,
			// we append _1, _2, etc to the name.
			if (dateTaken / 1000 == mLastDate / 1000) {
				mSameSecondCount++;
				result += "_" + mSameSecondCount;
			} else {
				mLastDate = dateTaken;
				mSameSecondCount = 0;
			}

			return result;
		}
	}
}
