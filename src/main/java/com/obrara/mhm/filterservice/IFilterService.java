package com.obrara.mhm.filterservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.obrara.mhm.filter.Filter;

/**
 * The filter service's interface, written as the AIDL tool would generate it for a service that
 * runs in the app's own process: asInterface hands back the service's local Stub, so nothing is
 * marshalled.
 */
public interface IFilterService extends IInterface {

	void setTilt(boolean isTilt) throws RemoteException;

	void stopProcessing(boolean stop) throws RemoteException;

	String processingImageFile(String filePath, int size, Filter filter) throws RemoteException;

	Bitmap processingImageBitmap(Bitmap src, Filter filter) throws RemoteException;

	public static abstract class Stub extends Binder implements IFilterService {
		private static final String DESCRIPTOR = "com.obrara.mhm.filterservice.IFilterService";

		public Stub() {
			// Registers this object under DESCRIPTOR, so queryLocalInterface on it returns the
			// object itself.
			attachInterface(this, DESCRIPTOR);
		}

		public static IFilterService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A binder from another process has no local interface, and there is no proxy, so it
			// yields null here.
			return iin instanceof IFilterService ? (IFilterService) iin : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
