package com.kt.olleh.inapp.net;

/** Stand-in for one usable item of the olleh market library (see com.kt.olleh.inapp.KTInAppActivity). */
public class ResDIListExpandRecord {
	private final String mDiId;

	public ResDIListExpandRecord(String diId) {
		mDiId = diId;
	}

	public String getDiID() {
		return mDiId;
	}
}
