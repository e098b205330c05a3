/*
 * Wraps one android.hardware.Camera instance. createDevice opens it, startPreview binds it to the
 * SurfaceHolder set earlier, takePicture autofocuses and then captures, and releaseDevice stops
 * and frees it. Three fields guard the call order: mCamera null means no device, mIsPreviewStarted
 * blocks repeated starts and captures without a preview, and mIsTakingPicture blocks a second
 * capture as well as flash or zoom changes until the picture callback clears it. Camera counting
 * and opening by id go through CameraReflect, and RotateCamera sets the display orientation for
 * non-default ids. Results reach the caller through OvjetCameraManagerListener.
 */
package com.obrara.mhm.camera;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.obrara.mhm.log.SmartLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CameraManager {
    private static final String TAG = CameraManager.class.getSimpleName();

    /**
     * These are this class's own flash codes. setFlashMode maps them to Camera.Parameters strings,
     * and resetFlashModeList lists the supported ones in the order off, on, auto.
     */
    public static final int CAMERA_FLASH_MODE_OFF = 1;
    public static final int CAMERA_FLASH_MODE_AUTO = 2;
    public static final int CAMERA_FLASH_MODE_ON = 3;

    private Camera mCamera;
    private boolean mIsPreviewStarted = false;
    private boolean mIsTakingPicture = false;

    private SurfaceHolder mHolder;
    private OvjetCameraManagerListener mListener;

    /**
     * Rebuilt by resetFlashModeList each time a device opens. getSupportedFlashMode returns this
     * same list object, so a caller holding it sees later rebuilds.
     */
    private ArrayList<Integer> mFlashMode = new ArrayList<Integer>();

    private DisplayMetrics mDM;

    /**
     * Created during construction, so it posts to the constructing thread's looper. The autofocus
     * callback uses it to run the capture on that thread.
     */
    private Handler mHandler = new Handler();

    // 기본값을 내부 카메라 0번으로 설정한다.
    private int mCameraId = 0;
    /**
     * Sensor orientation in degrees. createDevice resets it to 90 for the default camera, and
     * startPreview checks it for 0 or 180 when the camera id is not 0.
     */
    private int mCameraOrientation = 90;
    private boolean mIsFrontCamera = false;
    /**
     * Degrees that RotateCamera passes to setDisplayOrientation. It is reset to 0 when the default
     * camera is opened.
     */
    private int mCameraRotation = 0;

    public CameraManager(DisplayMetrics dm) {
        this.mDM = dm;
        // Loads CameraReflect, whose static blocks look up the reflected methods once. The
        // returned count is discarded.
        CameraReflect.getNumberOfCameras();
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        this.mHolder = holder;
    }

    public void setListener(OvjetCameraManagerListener listener) {
        mListener = listener;
    }

    /**
     * Ignored when no device is open, for any camera id other than 0, or while a capture is
     * running. An unknown code still calls setParameters, with the flash left unchanged. Driver
     * failures are logged, not thrown.
     */
    public void setFlashMode(int nFlashMode) {
        if (this.mCamera == null) {
            return;
        }

        if (this.mCameraId != 0) {
            return;
        }

        if (this.mIsTakingPicture) {
            return;
        }

        try {
            Camera.Parameters param = this.mCamera.getParameters();

            if (nFlashMode == CameraManager.CAMERA_FLASH_MODE_OFF) {
                param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else if (nFlashMode == CameraManager.CAMERA_FLASH_MODE_ON) {
                param.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            } else if (nFlashMode == CameraManager.CAMERA_FLASH_MODE_AUTO) {
                param.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            }
            this.mCamera.setParameters(param);
        } catch (Throwable t) {
            SmartLog.e(TAG, "setFlashMode", t);
        }
    }

    public boolean isZoomSupported() {
        if (this.mCamera == null) {
            return false;
        }

        Camera.Parameters param = this.mCamera.getParameters();

        return param.isZoomSupported();
    }

    public int getMaxZoom() {
        if (this.mCamera == null) {
            return 0;
        }

        Camera.Parameters param = this.mCamera.getParameters();

        return param.getMaxZoom();
    }

    public int getCameraId() {
        return this.mCameraId;
    }

    /**
     * Clamps the rate to 0..getMaxZoom before applying it. For example, 40 with a max of 30
     * becomes 30, and -5 becomes 0. The guards are the same as in setFlashMode.
     */
    public void setZoom(int nZoomRate) {
        if (this.mCamera == null) {
            return;
        }

        if (this.mCameraId != 0) {
            return;
        }

        if (this.mIsTakingPicture) {
            return;
        }

        try {
            Camera.Parameters param = this.mCamera.getParameters();

            if (nZoomRate < 0) {
                nZoomRate = 0;
            } else if (nZoomRate > param.getMaxZoom()) {
                nZoomRate = param.getMaxZoom();
            }

            param.setZoom(nZoomRate);
            this.mCamera.setParameters(param);

        } catch (Throwable t) {
            SmartLog.e(TAG, "setZoom", t);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // private function
    //
    private void resetFlashModeList() {
        // Dereferences mCamera, so it needs an open device; createDevice calls it only after a
        // successful open. A null list from getSupportedFlashModes leaves mFlashMode empty.
        // Matching ignores case, and the three booleans collapse duplicates, so each mode appears
        // at most once.
        this.mFlashMode.clear();
        Camera.Parameters param = this.mCamera.getParameters();

        boolean isSupportOff = false;
        boolean isSupportOn = false;
        boolean isSupportAuto = false;

        List<String> strFlashModeList = param.getSupportedFlashModes();
        if (strFlashModeList != null) {
            for (String strFlashMode : strFlashModeList) {
                if (strFlashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_OFF)) {
                    isSupportOff = true;
                } else if (strFlashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_ON)) {
                    isSupportOn = true;
                } else if (strFlashMode.equalsIgnoreCase(Camera.Parameters.FLASH_MODE_AUTO)) {
                    isSupportAuto = true;
                }
            }
        }

        if (isSupportOff) {
            this.mFlashMode.add(CameraManager.CAMERA_FLASH_MODE_OFF);
        }
        if (isSupportOn) {
            this.mFlashMode.add(CameraManager.CAMERA_FLASH_MODE_ON);
        }
        if (isSupportAuto) {
            this.mFlashMode.add(CameraManager.CAMERA_FLASH_MODE_AUTO);
        }
    }

    public ArrayList<Integer> getSupportedFlashMode() {
        return this.mFlashMode;
    }

    /**
     * Returns true without doing anything if a device is already open, whatever id is requested.
     * mCameraId is stored before the open attempt, so it changes even if the open fails.
     */
    public boolean createDevice(int nCameraId) {
        boolean isSucess = true;

        if (this.mCamera != null) {
            return isSucess;
        }

        try {
            this.mCameraId = nCameraId;

            // Only a non-zero id within range is opened by id, and its orientation is read through
            // RotateCamera. With 2 cameras, id 1 uses CameraReflect.open(1). Id 0, or an id
            // outside 1..count-1, uses Camera.open() with fixed orientation defaults.
            if (nCameraId <= getNumberOfCameras() - 1 && nCameraId != 0) {
                this.mCamera = CameraReflect.open(nCameraId);
                new RotateCamera().rotateCamera(this.mCamera, nCameraId);

            } else {
                this.mCamera = Camera.open();
                this.mCameraOrientation = 90;
                this.mIsFrontCamera = false;
                this.mCameraRotation = 0;
            }

            resetFlashModeList();
        } catch (Exception e) {
            isSucess = false;
            SmartLog.e(TAG, "createDevice", e);
        }
        return isSucess;
    }

    public boolean isFrontCamera() {
        return this.mIsFrontCamera;
    }

    public int getCameraRotation() {
        return this.mCameraRotation;
    }

    /**
     * Clears the one-shot callback and stops the preview first. A failure there is only logged;
     * release and nulling still happen, so createDevice can open a device again.
     */
    public void releaseDevice() {
        if (this.mCamera != null) {
            try {
                this.mCamera.setOneShotPreviewCallback(null);
                stopPreview();
            } catch (Exception e) {
                SmartLog.e(TAG, "releaseDevice", e);
            }
            this.mCamera.release();
            this.mCamera = null;
        }
    }

    public void startPreview() {
        if (this.mCamera == null) {
            return;
        }

        if (this.mHolder == null) {
            return;
        }

        if (this.mIsPreviewStarted) {
            return;
        }

        // The last argument to CameraUtil.setCameraParameter is true only for a non-default camera
        // whose sensor orientation is 0 or 180.
        if (this.mCameraId == 0) {
            CameraUtil.setCameraParameter(this.mDM, this.mCamera, false, false);
        } else {
            if (this.mCameraOrientation == 0 || this.mCameraOrientation == 180) {
                CameraUtil.setCameraParameter(this.mDM, this.mCamera, false, true);
            } else {
                CameraUtil.setCameraParameter(this.mDM, this.mCamera, false, false);
            }
        }

        try {
            this.mCamera.setPreviewDisplay(this.mHolder);
            this.mCamera.startPreview();
            // Both flags change only after startPreview succeeds, and any stale capture flag is
            // cleared.
            this.mIsTakingPicture = false;
            this.mIsPreviewStarted = true;
        } catch (Exception e) {
            SmartLog.e(TAG, "startPreview", e);
        }
    }

    private void cancelAutoFocus() {
        if (this.mCamera != null) {
            try {
                this.mCamera.cancelAutoFocus();
            } catch (Exception e) {}
        }
    }

    /**
     * mIsPreviewStarted is cleared first, then any running autofocus is cancelled and the capture
     * flag reset before the camera's own stopPreview.
     */
    public void stopPreview() {
        if (this.mCamera == null) {
            return;
        }

        if (!this.mIsPreviewStarted) {
            return;
        }

        this.mIsPreviewStarted = false;

        cancelAutoFocus();

        this.mIsTakingPicture = false;
        this.mCamera.stopPreview();
    }

    /**
     * Needs an open device, a running preview and no capture in progress. It sets mIsTakingPicture
     * and then requests autofocus, and the focus callback does the capture. If autoFocus throws,
     * it notifies onFocus and captures at once without focusing. The flag is cleared in
     * mPictureCallback, stopPreview or startPreview.
     */
    public void takePicture() {
        if (this.mIsTakingPicture) {
            return;
        }

        if (this.mCamera == null) {
            return;
        }

        if (!this.mIsPreviewStarted) {
            return;
        }

        this.mIsTakingPicture = true;

        try {
            this.mCamera.autoFocus(this.mAutoFocusCallback);
        } catch (Exception e) {
            if (this.mListener != null) {
                this.mListener.onFocus();
            }
            this.mCamera.takePicture(this.mShutterCallback, null, this.mPictureCallback);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Interface & Callback
    //
    public interface OvjetCameraManagerListener {
        public void previewImage(Bitmap bitmap);

        public void onPreviewTaken(byte[] data, Camera camera);

        public void onFocus();

        public void onPictureTaken(byte[] data, Camera camera);
    }

    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, final Camera camera) {
            // The capture is posted to mHandler, so onFocus and takePicture run on the thread that
            // created this manager. The capture goes ahead whether focusing succeeded or not.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onFocus();
                    }
                    camera.takePicture(mShutterCallback, null, mPictureCallback);
                }
            });
        }
    };

    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The flag is cleared before the JPEG data is handed to the listener.
            mIsTakingPicture = false;

            if (mListener != null) {
                mListener.onPictureTaken(data, camera);
            }
        }
    };

    private Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {

        @Override
        public void onShutter() {
            // Do nothing
        }
    };

    /**
     * Used only for non-default camera ids. It records the sensor orientation and whether the
     * camera faces front, then sets the display rotation.
     */
    private final class RotateCamera {

        public void rotateCamera(Camera camera, int curCameraId) {
            CameraManager.this.mCameraRotation = getDisplayOrientation(curCameraId);
            camera.setDisplayOrientation(CameraManager.this.mCameraRotation);
        }

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        private int getDisplayOrientation(int curCameraId) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(curCameraId, info);

            CameraManager.this.mCameraOrientation = info.orientation;

            int result = 0;
            // For a front camera with orientation 270: (270+90)%360 = 0, then (360-0)%360 = 0.
            // With orientation 90: 180, then 180. For a back camera, 90 gives (90-90+360)%360 = 0
            // and 270 gives 180. The matched model's front camera instead uses its raw
            // orientation, for example 270.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (isRotatedFrontCameraDeivces() == false) {
                    result = (info.orientation + 90) % 360;
                    result = (360 - result) % 360;
                } else {
                    result = (info.orientation) % 360;
                }
                CameraManager.this.mIsFrontCamera = true;
            } else {
                result = (info.orientation - 90 + 360) % 360;
                CameraManager.this.mIsFrontCamera = false;
            }
            return result;
        }
    }

    /**
     * True when Build.MODEL, upper-cased with the default locale, contains one hard-coded model
     * string.
     */
    private static boolean isRotatedFrontCameraDeivces() {
        return Build.MODEL.toUpperCase(Locale.getDefault()).contains("SHV-E150S");
    }

    /**
     * Delegates to CameraReflect, which returns 1 when the count cannot be read.
     */
    public static int getNumberOfCameras() {
        return CameraReflect.getNumberOfCameras();
    }

}
