package com.kt.olleh.inapp.net;

import java.util.Vector;

/** Stand-in for the olleh market library's list of usable items (see com.kt.olleh.inapp.KTInAppActivity). */
public class ResDIListExpand extends Response {
	private final Vector<ResDIListExpandRecord> mRecord;

	public ResDIListExpand(Vector<ResDIListExpandRecord> record) {
		mRecord = record;
	}

	public Vector<ResDIListExpandRecord> getRecord() {
		return mRecord;
	}
}
