package com.kt.olleh.inapp;

import android.app.Activity;

import com.kt.olleh.inapp.net.ResDIListExpand;
import com.kt.olleh.inapp.net.ResDIListExpandRecord;

import java.util.Vector;

/**
 * Stand-in for the olleh market in-app library: there is no olleh market client or server on
 * this host, so the list of usable items is always empty and a purchase always fails.
 */
public class KTInAppActivity extends Activity {

	private OnInAppListener mListener;

	public void init(OnInAppListener listener) {
		mListener = listener;
	}

	public void purchase(String appId, String diId) {
		mListener.OnError("-1", "olleh market is not available");
	}

	public void getDIUsableList(String appId) {
		mListener.OnResultAPI("getUseDiList", new ResDIListExpand(new Vector<ResDIListExpandRecord>()));
	}
}
