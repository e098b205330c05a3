package com.obrara.mhm;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.maps.GeoPoint;
import com.obrara.mhm.log.SmartLog;

import java.util.HashMap;

/**
 * Process-wide state: the bundled typefaces, the current location and the EXIF of the picture
 * being edited. init runs once from the main screen's start.
 */
public class Global {

	private static final String TAG = Global.class.getSimpleName();

	/** Bounding size in pixels of thumbnails (gallery grid, filter lists). */
	public static final int THUMBNAIL_SIZE = 200;
	/** Bounding size in pixels of the preview that gets filtered and shown. */
	public static final int PREVIEW_SIZE = 640;

	/**
	 * Each font loads from assets/fonts/<name>.ttf; a missing one is logged and stays absent.
	 */
	private static final String[] FONTS = { "FONT1", "HELVETICA", "HELVETICA_BOLD" };

	/**
	 * Created with the class; its state fills in only after init.
	 */
	private static Global mInstance = new Global();

	private final HashMap<String, Typeface> mTypefaces = new HashMap<String, Typeface>();
	private Context mContext;
	private Location mLocation;
	private ExifInterface mOriginalExif;

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// This runs on the main looper, as requested below.
			mLocation = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private Global() {
	}

	public static Global getInstance() {
		return mInstance;
	}

	/** Loads the bundled typefaces from assets/fonts/<name>.ttf. */
	public void init(Context context) {
		// Keeps the application context rather than the caller's, so no screen is held beyond its
		// life.
		mContext = context.getApplicationContext();
		for (String name : FONTS) {
			try {
				mTypefaces.put(name, Typeface.createFromAsset(mContext.getAssets(), "fonts/" + name + ".ttf"));
			} catch (RuntimeException e) {
				SmartLog.e(TAG, "font " + name + " not loaded", e);
			}
		}
	}

	/** The bundled typeface of that name, or null when it is unknown or not loaded yet. */
	public static Typeface getTypeface(String name) {
		return name == null ? null : mInstance.mTypefaces.get(name);
	}

	/** The last known location, or null. Needs the location permission and a provider. */
	public Location getCurrentLocation() {
		return mLocation;
	}

	/**
	 * Starts or refreshes the location lookup on the enabled providers and returns the last known
	 * location.
	 */
	public Location getCurrentLocation(boolean showNotice) {
		if (mContext == null) {
			// Before init there is no context to ask, so only the stored location comes back.
			return mLocation;
		}
		try {
			LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (!manager.isProviderEnabled(provider)) {
					continue;
				}
				Location last = manager.getLastKnownLocation(provider);
				// A cached fix replaces the current one only when it is newer.
				if (last != null && (mLocation == null || last.getTime() > mLocation.getTime())) {
					mLocation = last;
				}
				// The fresh fix arrives later through the listener, so the value returned is at
				// most the last known one.
				manager.requestSingleUpdate(provider, mLocationListener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			SmartLog.e(TAG, "no location permission", e);
		}
		return mLocation;
	}

	public GeoPoint getCurrentGeoPoint() {
		Location location = mLocation;
		if (location == null) {
			return null;
		}
		// GeoPoint takes microdegrees, so a latitude of 37.5 becomes 37,500,000.
		return new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
	}

	public double getCurrentLatitude() {
		// With no fix this returns 0, which cannot be told apart from a real latitude of 0.
		return mLocation == null ? 0 : mLocation.getLatitude();
	}

	public double getCurrentLongitude() {
		return mLocation == null ? 0 : mLocation.getLongitude();
	}

	public void setOriginalExif(ExifInterface exif) {
		mOriginalExif = exif;
	}

	public ExifInterface getOriginalExif() {
		return mOriginalExif;
	}
}
