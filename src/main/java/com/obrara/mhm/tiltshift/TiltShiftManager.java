/*
 * Persists and restores circle and line tilt-shift parameters through the default
 * SharedPreferences and applies the blur effect natively. The load methods rebuild a TiltInfo from
 * stored values, and fixPosition rescales it from view coordinates to image pixels.
 * adJustTiltShift then passes it with the source and filtered bitmaps to NativeImageFilter, which
 * blends them into a new bitmap.
 */
package com.obrara.mhm.tiltshift;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Build;
import android.preference.PreferenceManager;

import com.obrara.mhm.filter.NativeImageFilter;

import java.nio.ByteBuffer;

public class TiltShiftManager {
    /**
     * State common to both shapes: the center, slider values, direction and the size of the view
     * the coordinates were taken in, so fixPosition can map them onto the image.
     */
    public static abstract class TiltInfo {
        public PointF center = new PointF();
        public int progress;
        public int lastProgress;
        public int direction;
        public int shiftViewWidth;
        public int shiftViewHeight;

        public abstract void fixPosition(int imgWidth, int imgHeight, int shiftViewWidth, int shiftViewHeight, Context ctx);
    }

    public static class CircleTiltInfo extends TiltInfo {
        public float innerCircleRadius;
        public float outerCircleRadius;

        @Override
        public void fixPosition(int imgWidth, int imgHeight, int shiftViewWidth, int shiftViewHeight, Context ctx) {
            // Ratio of image size to view size per axis, for example a 2000x1000 image over a
            // 1000x500 view gives 2 and 2, so a center at (100,50) moves to (200,100).
            float scaleX = (float) imgWidth / (float) shiftViewWidth;
            float scaleY = (float) imgHeight / (float) shiftViewHeight;

            center.x *= scaleX;
            center.y *= scaleY;

            innerCircleRadius *= scaleX;
            outerCircleRadius *= scaleY;
        }
    }

    public static class LineTiltInfo extends TiltInfo {
        public float rotation;
        public float[] points;

        @Override
        public void fixPosition(int imgWidth, int imgHeight, int shiftViewWidth, int shiftViewHeight, Context ctx) {
            float scaleX = (float) imgWidth / (float) shiftViewWidth;
            float scaleY = (float) imgHeight / (float) shiftViewHeight;
            // points holds interleaved x,y pairs, so even indices scale by the width ratio and odd
            // indices by the height ratio.
            for (int i = 0; i < points.length; i++) {
                if (i % 2 == 0) {
                    points[i] *= scaleX;
                } else {
                    points[i] *= scaleY;
                }
            }
        }

        /**
         * Rotates every point in place about center by rotation, so callers must not expect the
         * unrotated coordinates to remain in points afterwards.
         */
        public void rotatePoints() {
            Matrix rotationMatrix = new Matrix();
            // rotation is stored in radians; Matrix expects degrees
            rotationMatrix.preRotate((float) (rotation * (180 / Math.PI)), center.x, center.y);
            rotationMatrix.mapPoints(points);
        }
    }

    /**
     * Returns defaultType when no type has been stored.
     */
    public static int loadPreferenceTiltShiftType(Context ctx, int defaultType) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return pref.getInt("TiltShiftType", defaultType);
    }

    /**
     * Each missing key falls back to zero, so with nothing stored the result has its center at the
     * origin and zero radii.
     */
    public static CircleTiltInfo loadPreferenceCircleTiltParam(Context ctx) {
        CircleTiltInfo tiltInfo = new CircleTiltInfo();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        tiltInfo.center.x = pref.getFloat("CircleCenterX", 0f);
        tiltInfo.center.y = pref.getFloat("CircleCenterY", 0f);
        tiltInfo.innerCircleRadius = pref.getFloat("CircleInnerRadius", 0f);
        tiltInfo.outerCircleRadius = pref.getFloat("CircleOutterRadius", 0f);
        tiltInfo.progress = pref.getInt("CircleSliderCurrentValue", 0);
        tiltInfo.lastProgress = pref.getInt("CircleSliderLastValue", 0);
        tiltInfo.direction = pref.getInt("CircleDirection", 0);
        tiltInfo.shiftViewWidth = pref.getInt("ShiftViewWidth", 0);
        tiltInfo.shiftViewHeight = pref.getInt("ShiftViewHeight", 0);
        return tiltInfo;
    }

    public static LineTiltInfo loadPreferenceLineTiltParam(Context ctx) {
        LineTiltInfo tiltInfo = new LineTiltInfo();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        tiltInfo.center.x = pref.getFloat("LineCenterX", 0f);
        tiltInfo.center.y = pref.getFloat("LineCenterY", 0f);
        tiltInfo.rotation = pref.getFloat("LineRotation", 0f);

        // Sixteen floats form eight x,y pairs, read from keys "LineRotation0" through
        // "LineRotation15". A missing key keeps the array's initial 0.
        float[] points = new float[16];
        for (int i = 0; i < points.length; i++) {
            points[i] = pref.getFloat("LineRotation" + i, points[i]);
        }

        tiltInfo.points = points;
        tiltInfo.progress = pref.getInt("LineSliderCurrentValue", 0);
        tiltInfo.lastProgress = pref.getInt("LineSliderLastValue", 0);
        tiltInfo.direction = pref.getInt("LineDirection", 0);
        tiltInfo.shiftViewWidth = pref.getInt("ShiftViewWidth", 0);
        tiltInfo.shiftViewHeight = pref.getInt("ShiftViewHeight", 0);
        return tiltInfo;
    }

    /**
     * Removes the stored type along with the circle and line parameters in one editor transaction.
     */
    public static void clearPreference(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("TiltShiftType");

        editor.remove("CircleCenterX");
        editor.remove("CircleCenterY");
        editor.remove("CircleInnerRadius");
        editor.remove("CircleOutterRadius");
        editor.remove("CircleSliderCurrentValue");
        editor.remove("CircleSliderLastValue");
        editor.remove("CircleDirection");
        editor.remove("ShiftViewWidth");
        editor.remove("ShiftViewHeight");

        editor.remove("LineCenterX");
        editor.remove("LineCenterY");
        editor.remove("LineSliderCurrentValue");
        editor.remove("LineSliderLastValue");
        editor.remove("LineDirection");

        editor.remove("ShiftViewWidth");
        editor.remove("ShiftViewHeight");

        // apply writes asynchronously and exists from API 9; older platforms fall back to the
        // synchronous commit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Both bitmaps are copied into natively allocated buffers of the same size and processed
     * according to the concrete TiltInfo type. A new ARGB_8888 bitmap is built from the source
     * buffer, and both buffers are freed before returning.
     */
    public static Bitmap adJustTiltShift(Bitmap srcBmp, Bitmap filterBmp, TiltInfo tiltInfo) {
        int imgWidth = srcBmp.getWidth();
        int imgHeight = srcBmp.getHeight();

        // Four bytes per pixel, so a 1000x800 image needs 3,200,000 bytes per buffer, and
        // filterBmp is sized by the source's dimensions.
        ByteBuffer srcBuf = (ByteBuffer) NativeImageFilter.allocByteBuffer(imgWidth * imgHeight * 4);
        ByteBuffer filterBuf = (ByteBuffer) NativeImageFilter.allocByteBuffer(imgWidth * imgHeight * 4);

        srcBuf.position(0);
        // copyPixelsToBuffer advances the position, so it is reset before and after the copy for
        // the native code and the later read to start at byte 0.
        srcBmp.copyPixelsToBuffer(srcBuf);
        srcBuf.position(0);

        filterBuf.position(0);
        filterBmp.copyPixelsToBuffer(filterBuf);
        filterBuf.position(0);

        // Any TiltInfo that is not a CircleTiltInfo takes the line branch, where a subclass other
        // than LineTiltInfo would throw ClassCastException at the cast.
        if (tiltInfo instanceof CircleTiltInfo) {
            NativeImageFilter.circleTiltProcessing(srcBuf,
                                                   imgWidth,
                                                   imgHeight,
                                                   filterBuf,
                                                   tiltInfo.center.x,
                                                   tiltInfo.center.y,
                                                   ((CircleTiltInfo) tiltInfo).innerCircleRadius,
                                                   ((CircleTiltInfo) tiltInfo).outerCircleRadius,
                                                   tiltInfo.direction);
        } else {
            NativeImageFilter.lineTiltProcessing(srcBuf, imgWidth, imgHeight, filterBuf, ((LineTiltInfo) tiltInfo).points, tiltInfo.direction);
        }

        Bitmap bmp = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
        // The output is read from srcBuf, so whatever the native call left in that buffer becomes
        // the result.
        bmp.copyPixelsFromBuffer(srcBuf);

        // The bitmap now holds its own pixels, so the native buffers can be freed.
        releaseBuffer(srcBuf);
        releaseBuffer(filterBuf);

        return bmp;
    }

    private static void releaseBuffer(ByteBuffer buf) {
        if (buf != null) {
            NativeImageFilter.freeByteBuffer(buf);
        }
    }

}
