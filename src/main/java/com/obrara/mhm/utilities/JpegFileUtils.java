/*
 * Writes EXIF tags into saved JPEGs, using ExifInterface to read, set and save them. The camera
 * path sets orientation, optional GPS, date and size, then re-reads the file and stores the result
 * in Global as the original EXIF. copyExifInfo copies tags through FileManager and then sets a new
 * date.
 */
package com.obrara.mhm.utilities;

import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.media.ExifInterface;

import com.obrara.mhm.Global;
import com.obrara.mhm.file.FileManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the EXIF of saved pictures.
 */
public class JpegFileUtils {

	/**
	 * EXIF date layout; Locale.US keeps the digits ASCII whatever the device's locale.
	 */
	private static String exifDate(long millis) {
		return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(millis));
	}

	/**
	 * Copies the original picture's tags (FileManager.copyExifInfo) and dates the new file.
	 */
	public static void copyExifInfo(Context context, ExifInterface oldExif, ExifInterface newExif, long millis)
			throws IOException {
		// The date is set after the copy, so it overrides any copied date; nothing is stored until
		// saveAttributes.
		FileManager.getInstance().copyExifInfo(oldExif, newExif);
		newExif.setAttribute(ExifInterface.TAG_DATETIME, exifDate(millis));
		newExif.saveAttributes();
	}

	/**
	 * Writes orientation, location (when given), date and size into a camera picture and keeps
	 * its EXIF as the original for later saves.
	 */
	public static void saveJpegMetaData(Context context, Location location, String imagePath, int rotationDegree,
			Camera.Size pictureSize, long millis) throws IOException {
		ExifInterface exif = new ExifInterface(imagePath);
		// Brings any degree value into 0 to 359; for example, -90 becomes (-90 + 360) % 360 = 270.
		int rotation = (rotationDegree % 360 + 360) % 360;
		// Standard EXIF orientation codes: 6 for 90 degrees, 3 for 180, 8 for 270, and 1 (normal)
		// for 0 or any other angle, such as 45.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, rotation == 90 ? "6" : rotation == 180 ? "3" : rotation == 270 ? "8" : "1");
		if (location != null) {
			// The reference is chosen by sign, and a coordinate of exactly 0 gets "S" or "W".
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() > 0 ? "N" : "S");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() > 0 ? "E" : "W");
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, FileManager.makeLatLongString(location.getLatitude()));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, FileManager.makeLatLongString(location.getLongitude()));
		}
		exif.setAttribute(ExifInterface.TAG_DATETIME, exifDate(millis));
		if (pictureSize != null) {
			exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(pictureSize.width));
			exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(pictureSize.height));
		}
		exif.saveAttributes();
		// Reads the file again after saving, so the stored original EXIF includes the tags just
		// written.
		Global.getInstance().setOriginalExif(new ExifInterface(imagePath));
	}
}
