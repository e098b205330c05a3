/*
 * Looks up methods of Camera and Camera.Parameters by reflection, once, in static initializers,
 * and calls each one only if it was found. When a method is absent, the public wrappers fall back
 * to null for the fps range list, 1 for the camera count, and null from open. If a found method
 * throws, getSupportedPreviewFpsRange rethrows an unchecked cause as is, open wraps the cause in a
 * RuntimeException, and getNumberOfCameras falls back to 1.
 */
package com.obrara.mhm.camera;

import android.hardware.Camera;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class CameraReflect {
    private static Method Parameters_getSupportedPreviewFpsRange;

    static {
        initCompatibility();
    }

    private static void initCompatibility() {
        try {
            Parameters_getSupportedPreviewFpsRange = Camera.Parameters.class.getMethod("getSupportedPreviewFpsRange");
        } catch (NoSuchMethodException e) {
        }
    }

    public static List<int[]> getSupportedPreviewFpsRange(Camera.Parameters params) {
        try {
            if (Parameters_getSupportedPreviewFpsRange != null) {
                // Unchecked cast of the list that Camera.Parameters returns.
                return (List<int[]>) Parameters_getSupportedPreviewFpsRange.invoke(params);
            }
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            if (cause instanceof RuntimeException) {
                // RuntimeException and Error causes are rethrown unchanged so callers see the
                // original failure; any other cause is wrapped.
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new RuntimeException(ite);
            }
        } catch (IllegalAccessException ie) {
        }
        return null;
    }

    // Reflection of [ android.hardware.Camera ]
    // ////////////////////////////////////////////////////////////////////////////
    private static Method Camera_getNumberOfCameras;
    private static Method Camera_open;

    static {
        initCameraCompatibility();
    }

    private static void initCameraCompatibility() {

        try {
            Camera_getNumberOfCameras = Camera.class.getMethod("getNumberOfCameras");
        } catch (NoSuchMethodException e) {
        }

        try {
            Camera_open = Camera.class.getMethod("open", int.class);
        } catch (NoSuchMethodException e) {
        }
    }

    public static int getNumberOfCameras() {
        try {
            if (Camera_getNumberOfCameras != null) {
                return (Integer) Camera_getNumberOfCameras.invoke(null);
            }
        } catch (InvocationTargetException ite) {
        } catch (IllegalAccessException ie) {
        }
        // One camera is assumed when the method is missing or its call fails. In that case
        // CameraManager.createDevice always takes its default Camera.open() path.
        return 1;
    }

    public static Camera open(int cameraId) {
        try {
            if (Camera_open != null) {
                // Returns null if the method is missing. A failure while opening is rethrown as a
                // RuntimeException around its cause, which createDevice catches as Exception and
                // reports as false.
                return (Camera) Camera_open.invoke(null, cameraId);
            }
        } catch (InvocationTargetException ite) {
            throw new RuntimeException(ite.getCause());
        } catch (IllegalAccessException ie) {
        }

        return null;
    }
}
