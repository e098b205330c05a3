/*
 * Keeps the app's settings and one-time flags in the private SharedPreferences file "MHM". Each
 * key has a typed getter with its own default and a setter that writes through commit. The single
 * instance is built when the class loads, but init must run before any getter or setter, because
 * the preferences field is null until then. The constructor asks OpenGL for the largest texture
 * size, which caps getImageSize. ShareManager opens the same file to remove its own keys on
 * sign-out.
 */
package com.obrara.mhm.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;

import com.obrara.mhm.file.FileManager;

import java.io.File;
import java.util.Date;

public class MHPreferenceManager {

    public static final String SHOW_GUIDES = "SHOW_GUIDES";
    /**
     * Created eagerly in the static block below, so getInstance never returns null; only the
     * preferences inside it wait for init.
     */
    private static MHPreferenceManager sInstance;
    private SharedPreferences mPreferences;
    /**
     * One-element array because glGetIntegerv writes into an int array; 0 means no size has been
     * obtained yet.
     */
    private int[] mMaxTextureSize = new int[1];

    private MHPreferenceManager() {
        // This runs during class loading, on whatever thread first touches the class; if no GL
        // context is current there the value can stay 0, which is why getMaxTextureSize queries
        // again.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, mMaxTextureSize, 0);
    }

    static {
        sInstance = new MHPreferenceManager();
    }

    public static MHPreferenceManager getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mPreferences = context.getSharedPreferences("MHM", Context.MODE_PRIVATE);
    }

    public int getImageSize() {
        int val = mPreferences.getInt("IMAGE_SIZE", 640);
        // Clamp only when a limit is known: a stored 2048 with a limit of 1024 gives 1024, while
        // with the limit still 0 the 2048 is returned unchanged.
        if (mMaxTextureSize[0] != 0) {
            val = Math.min(val, mMaxTextureSize[0]);
        }
        return val;
    }

    public int getMaxTextureSize() {
        if (mMaxTextureSize[0] == 0) {
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, mMaxTextureSize, 0);
        }
        // The 1600 fallback is not cached, so each call made while the value is still 0 retries
        // the GL query.
        return mMaxTextureSize[0] == 0 ? 1600 : mMaxTextureSize[0];
    }

    public boolean isTStoreVerified() {
        return mPreferences.getBoolean("TSTORE_VERIFIED", false);
    }

    public void setTStoreVerified(boolean veri) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("TSTORE_VERIFIED", veri);
        commit(editor);
    }

    public boolean isMarketVerified() {
        return mPreferences.getBoolean("adf123", false);
    }

    public void setMarketVerified(boolean veri) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("adf123", veri);
        commit(editor);
    }

    public Date getFirstExecDate() {
        // 0 doubles as never stored; the first call saves the current time, so every later call
        // returns that same moment.
        long time = mPreferences.getLong("FIRST_EXEC_DATE", 0);
        Date date = null;
        if (time == 0) {
            date = new Date();
            setFirstExecDate(date);
        } else {
            date = new Date(time);
        }
        return date;
    }

    public void setFirstExecDate(Date date) {
        SharedPreferences.Editor editor = mPreferences.edit();
        long time = date.getTime();
        editor.putLong("FIRST_EXEC_DATE", time);
        commit(editor);
    }

    public int getFlashMode() {
        return mPreferences.getInt("FLASH_MODE", 2);
    }

    public void setFlahsMode(int mode) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("FLASH_MODE", mode);
        commit(editor);
    }

    public boolean isGridOn() {
        return mPreferences.getBoolean("GRID_ON", false);
    }

    public void setGrid(boolean on) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("GRID_ON", on);
        commit(editor);
    }

    public boolean isDefaultImagePicker() {
        return mPreferences.getBoolean("IMAGE_PICKER", true);
    }

    public void setDefaultImagePicker(boolean on) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("IMAGE_PICKER", on);
        commit(editor);
    }

    public void setImagePath(String path) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("IMAGE_PATH", path);
        commit(editor);
    }

    public String getImagePath() {
        // Built on every call, even when a path is stored: the external storage root, a separator,
        // then the app's home folder name.
        String defaultString = new StringBuffer().append(Environment.getExternalStorageDirectory()).append(File.separator).append(FileManager.SDCARD_HOME_DIRECTORY)
                .toString();
        return mPreferences.getString("IMAGE_PATH", defaultString);
    }

    public boolean isGPSPopup() {
        return mPreferences.getBoolean("GPS_POPUP", false);
    }

    public void setGPSPopup(boolean value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("GPS_POPUP", value);
        commit(editor);
    }

    public void setUseGPS(boolean use) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("SAVE_LOCATION_INFO", use);
        commit(editor);
    }

    public boolean isUseGps() {
        return mPreferences.getBoolean("SAVE_LOCATION_INFO", false);
    }

    public void setUseKakaoCp(boolean isUse) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("KAKAO_USE_CP", isUse);
        commit(editor);
    }

    public boolean isUseKakaoCp() {
        return mPreferences.getBoolean("KAKAO_USE_CP", false);
    }

    public void setKakaoClientToken(String chatRoomId) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("clientToken", chatRoomId);
        commit(editor);
    }

    public String getKakaoClientToken() {
        return mPreferences.getString("clientToken", "0");
    }

    public boolean isFirstExcution(String originTag) {
        // The tag is used as a raw key in the same file as the settings above, so it must differ
        // from all of them; it reads true once per tag, then false after that.
        boolean isFirst = mPreferences.getBoolean(originTag, true);
        if (isFirst) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(originTag, false);
            commit(editor);
        }
        return isFirst;
    }

    private static void commit(SharedPreferences.Editor editor) {
        // apply (API 9 and up) updates memory at once and writes to disk in the background, so a
        // read right after a setter already sees the new value; older devices use the blocking
        // commit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public boolean isShowGuides() {
        return mPreferences.getBoolean(SHOW_GUIDES, false);
    }

}
