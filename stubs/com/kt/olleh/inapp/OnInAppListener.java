package com.kt.olleh.inapp;

import com.kt.olleh.inapp.net.Response;

/** Stand-in for the olleh market library's callback interface (see KTInAppActivity). */
public interface OnInAppListener {
	void OnResultAPI(String api, Response data);

	void OnResultPurchase(String code, String msg, String log);

	void OnResultOLDAPI(String code, String msg);

	void OnResultFileURL(String code, String msg);

	void OnError(String errorCode, String errorMessage);
}
