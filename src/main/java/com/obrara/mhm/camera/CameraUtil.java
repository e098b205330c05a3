/*
 * Configures an android.hardware.Camera and answers device questions by model name and display
 * rotation. setCameraParameter runs five setters in a fixed order: flash, JPEG format, preview
 * frame rate, picture size, then preview size. Each setter reads the current parameters, changes
 * one setting and writes them back, so each one builds on what earlier writes stored. A failed
 * write is logged and not rethrown, so the later steps still run. Picture and preview sizes are
 * chosen against a 4:3 target ratio, or 3:4 in portrait.
 */
package com.obrara.mhm.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.utilities.CommonUtils;

import java.util.List;

public class CameraUtil {
	/**
	 * Log tag passed to every SmartLog call in this class.
	 */
	private static String TAG = CameraUtil.class.getSimpleName();
	
	/**
	 * Returns the index of the largest size whose width/height matches targetRatio within 0.001 and
	 * whose limiting side is at most maxSize, or -1 if none matches. With portrait false the height is
	 * compared and capped, otherwise the width. On ties the earlier entry wins because the
	 * comparison is strict.
	 */
	private static int getPictureSizeIndex(List<Size> supportedSizes, float targetRatio, boolean portrait, int maxSize) {
		int index = 0;
		int foundIndex = -1;
		int curWidth = 0;
		int curHeight = 0;
		for (Size size : supportedSizes) {
			// Absolute difference of aspect ratios, so 1600x1200 against targetRatio 1.3333334 gives
			// about 0.0000001 and passes the 0.001 tolerance.
			float ratio = Math.abs(targetRatio - (float) (size.width) / (float) (size.height));
			if (!portrait) {
				if (ratio < 0.001f && size.height <= maxSize && curHeight < size.height) {
					curWidth = size.width;
					curHeight = size.height;
					foundIndex = index;
				}
			} else {
				if (ratio < 0.001f && size.width <= maxSize && curWidth < size.width) {
					curWidth = size.width;
					curHeight = size.height;
					foundIndex = index;
				}
			}
			index++;
		}
		return foundIndex;
	}

	/** 사진찍기모드에서만 Flash를 켠다
	 * @param camera
	 * @param imgMode true < 자동
	 */
	private static void setFlashMode(Camera camera, boolean imgMode) {
		Camera.Parameters params = camera.getParameters();

		if (imgMode) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
		} else {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
		
		try {
			camera.setParameters(params);
		} catch (Exception e) {
			SmartLog.e(TAG,"setFlashMode",e);
		}
	}

	private static void setPictureFormat(Camera camera) {
		Parameters params = camera.getParameters();
		params.setPictureFormat(ImageFormat.JPEG);
		try {
			camera.setParameters(params);
		} catch (Exception e) {
			SmartLog.e(TAG,"setPictureFormat",e);
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static void setPreviewFpsRange(Camera camera) {
		Parameters params = camera.getParameters();
		List<int[]> range = CameraReflect.getSupportedPreviewFpsRange(params);
		if (range != null) {
			// Takes the last entry the list returns, as a {min, max} pair. A null result falls
			// back to the older fixed frame-rate call at 10.
			int[] selectedRange = range.get(range.size() - 1);
			params.setPreviewFpsRange(selectedRange[0], selectedRange[1]);					
		} else {
			params.setPreviewFrameRate(10);
		}

		try {
			camera.setParameters(params);
		} catch (Exception e) {
			SmartLog.e(TAG,"setPreviewFpsRange",e);
		}
	}

	private static void setPictureSize(Camera camera, boolean portrait, float screenRatio) {
		Camera.Parameters params = camera.getParameters();
		int width = 0;
		int height = 0;
		int index;

		List<Size> picList = params.getSupportedPictureSizes();
		if (picList != null) {
			// Tries the cap from CommonUtils first. Only if no 4:3 size fits under it does it
			// retry with 1280 as the cap on the limiting side.
			index = getPictureSizeIndex(picList, screenRatio, portrait, CommonUtils.increasedResolution(CommonUtils.INCREASE_LEVEL_1));
			if(index == -1)
				index = getPictureSizeIndex(picList, screenRatio, portrait, 1280);
			
			if(index != -1) {
				width = picList.get(index).width;
				height = picList.get(index).height;
			}
			
			// If neither pass matched, width and height are still 0 when they are passed here.
			params.setPictureSize(width, height);
			SmartLog.i(TAG,"Selected picture size : " + width + " " + height);
		}

		try {
			camera.setParameters(params);
		} catch (Exception e) {
			SmartLog.e(TAG,"setPictureSize",e);
		}
	}

	private static void setPreviewSize(DisplayMetrics metrics, Camera camera, boolean portrait, float screenRatio) {
		Camera.Parameters params = camera.getParameters();
		// Starts far above any real ratio difference, so the first supported size always replaces
		// it.
		float loadRatio = 100;
		int width = 0;
		int height = 0;
		int textureViewWidth;

		List<Size> preList = params.getSupportedPreviewSizes();
		// shorter side of the screen
		if (metrics.widthPixels < metrics.heightPixels ) {
			textureViewWidth = metrics.widthPixels;
		} else {
			textureViewWidth = metrics.heightPixels;
		}

		if (preList != null) {
			// This model in portrait skips the search and gets a fixed 240x320 preview.
			if(android.os.Build.MODEL.equalsIgnoreCase("IM-A740S") && portrait) {
				width = 240;
				height = 320;
			}
			else {
				for (Size size : preList) {
					float ratio = Math.abs(screenRatio - (float) (size.width) / (float) (size.height));
					// Keeps the size whose ratio is closest to the target. An exact tie only
					// replaces the current choice when the new size's height equals the screen's
					// shorter side. With target 1.3333334 and a 1200-pixel short side, 640x480 is
					// taken first. A later 1600x1200 also differs by about 0 and replaces it, but
					// 800x600 would not.
					if (ratio < loadRatio || ratio == loadRatio && size.height == textureViewWidth) {
						loadRatio = ratio;
						width = size.width;
						height = size.height;
					}
				}	
			}
			
			params.setPreviewSize(width, height);
		}

		try {
			camera.setParameters(params);
		} catch (Exception e) {
			SmartLog.e(TAG,"setPreviewSize",e);
		}
	}

	public static void setCameraParameter(DisplayMetrics metrics, Camera camera, boolean imgMode, boolean portrait) {
		// Order matters: each setter reloads the parameters from the camera, so a step that fails
		// to write leaves its change out of all later reads.
		setFlashMode(camera, imgMode);
		setPictureFormat(camera);
		setPreviewFpsRange(camera);
		
		float targetRatio;
		if(!portrait) {
			// This is the float closest to 4/3; its inverse, used for portrait, is about 0.75.
			targetRatio = 1.3333334f; // 4 / 3
		} else {
			targetRatio = 1f / 1.3333334f; // 3 / 4
		}

		setPictureSize(camera, portrait, targetRatio);
		setPreviewSize(metrics, camera, portrait, targetRatio);
	}

	/**
	 * if Tab, default is landscape. if Phone, default is portrait.
	 * 
	 * @param context
	 * @return int
	 */
	@SuppressWarnings("deprecation")
	public static int getDeviceDefaultOrientation(Context context) {

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		Configuration config = context.getResources().getConfiguration();

		int rotation = windowManager.getDefaultDisplay().getRotation();

		// Works out the natural orientation from the current one. At rotation 0 or 180 the device
		// is in its natural position, so a landscape configuration means a landscape-native
		// device. At 90 or 270 the axes are swapped, so a portrait configuration means the same.
		// For example, a device showing portrait while rotated 90 degrees returns landscape; a
		// phone upright at rotation 0 in portrait returns portrait.
		if ((((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) && (config.orientation == Configuration.ORIENTATION_LANDSCAPE))
				|| (((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) && (config.orientation == Configuration.ORIENTATION_PORTRAIT))) {
			return Configuration.ORIENTATION_LANDSCAPE;
		} else {
			return Configuration.ORIENTATION_PORTRAIT;
		}

	}
	
	public static boolean checkOptimusView() {
		// Returns true only when Build.MODEL matches one of six names exactly, ignoring case.
		if (android.os.Build.MODEL.equalsIgnoreCase("LG-F200S")
				|| android.os.Build.MODEL.equalsIgnoreCase("LG-F200K")
				|| android.os.Build.MODEL.equalsIgnoreCase("LG-F200L")
				|| android.os.Build.MODEL.equalsIgnoreCase("LG-F100S") 
				|| android.os.Build.MODEL.equalsIgnoreCase("LG-F100K")
				|| android.os.Build.MODEL.equalsIgnoreCase("LG-F100L")) {
			return true;
		} else
			return false;
	}
	
	public static boolean checkAvailableFrontCamera() {
		// The entries mix two tests. equalsIgnoreCase needs the whole model string to match,
		// ignoring case. contains is case-sensitive and also matches model strings that carry
		// extra text around the name, so "GT-I9100" also covers "GT-I9100G".
		if (Build.MODEL.equalsIgnoreCase("SHW-M110S")
				|| Build.MODEL.equalsIgnoreCase("SHW-M130K") || Build.MODEL.equalsIgnoreCase("SHW-M130L")
				|| Build.MODEL.equalsIgnoreCase("GT-I9003")
				|| Build.MODEL.equalsIgnoreCase("GT-I9000")
				|| Build.MODEL.equalsIgnoreCase("GT-I9010")
				|| Build.MODEL.equalsIgnoreCase("GT-I9003L")
				|| Build.MODEL.equalsIgnoreCase("GT-I9000T")
				|| Build.MODEL.equalsIgnoreCase("SCH-I400")
				|| Build.MODEL.equalsIgnoreCase("GT-I9000B")
				|| Build.MODEL.equalsIgnoreCase("GT-I9000M")
				|| Build.MODEL.equalsIgnoreCase("SGH-I897")
				|| Build.MODEL.equalsIgnoreCase("SHW-M190S")
				|| Build.MODEL.equalsIgnoreCase("SPH-D700")
				|| Build.MODEL.equalsIgnoreCase("SCH-I500")
				|| Build.MODEL.equalsIgnoreCase("SGH-T959")
				|| Build.MODEL.equalsIgnoreCase("SGH-T959V")
				|| Build.MODEL.equalsIgnoreCase("SCH-I909")
				|| Build.MODEL.equalsIgnoreCase("SC-02B")
				|| Build.MODEL.equalsIgnoreCase("SCH-R910")
				|| Build.MODEL.equalsIgnoreCase("IM-A760S")
				|| Build.MODEL.equalsIgnoreCase("IM-A770K")
				|| Build.MODEL.equalsIgnoreCase("IM-A780L")
				|| Build.MODEL.equalsIgnoreCase("IM-T100K")
				|| Build.MODEL.contains("SHW-M250")
				|| Build.MODEL.contains("GT-I9100")
				|| Build.MODEL.contains("GT-I9103")
				|| Build.MODEL.contains("SHV-E120")
				|| Build.MODEL.equalsIgnoreCase("SC03-D")
				|| Build.MODEL.contains("SGH-T989")
				|| Build.MODEL.contains("SHV-E160S")
				|| Build.MODEL.contains("SHV-E160K")
				|| Build.MODEL.contains("SHV-E160L")
				|| Build.MODEL.contains("GT-N7000")
				|| Build.MODEL.contains("GT-N7003")
				|| Build.MODEL.contains("SGH-I717")
				|| Build.MODEL.contains("SGH-N054")
				|| Build.MODEL.contains("SHW-M440S")
				|| Build.MODEL.contains("GT-I9300")
				|| Build.MODEL.contains("Nexus S")
				|| Build.MODEL.contains("Galaxy Nexus")
				|| Build.MODEL.equalsIgnoreCase("XT910S")
				|| Build.MODEL.contains("Z710e")
				|| Build.MODEL.contains("Z710a")
				|| Build.MODEL.contains("Z710t")
				|| Build.MODEL.contains("HTC Raider X710e")
				|| Build.MODEL.equalsIgnoreCase("LG-SU540")
				|| Build.MODEL.equalsIgnoreCase("LG-P940")
				|| Build.MODEL.equalsIgnoreCase("LG-SU660")
				|| Build.MODEL.equalsIgnoreCase("LG-P990")
				|| Build.MODEL.equalsIgnoreCase("LG-P999")
				|| Build.MODEL.equalsIgnoreCase("LG-SU640")
				|| Build.MODEL.equalsIgnoreCase("LG-SU760")
				|| Build.MODEL.equalsIgnoreCase("LG-P920") ||
				Build.MODEL.equalsIgnoreCase("LG-P925")) {
			return true;
		}
		
		return false;
	}

	public static boolean isFlipFrontCamera() {
		String model = android.os.Build.MODEL;
		// LG-P940 must match exactly, ignoring case. The two Z710 names match as case-sensitive
		// substrings. Every other model returns true.
		if( model.equalsIgnoreCase("LG-P940") || model.contains("Z710a") || model.contains("Z710t") ) {
			return false;
		}else{
			return true;
		}
	}
}
