/*
 * Fetches the notice from the server and holds it. loadPopup() clears the last parsed result and
 * sends the request with this object as both listener and parser. parse() builds a fresh
 * PopupObject from the "Popup" field, and only the completion event copies it into the held
 * notice. A completed answer without that field leaves the held notice null, while a failed
 * request keeps the previous one.
 */
package com.obrara.mhm.popup;

import android.content.Context;

import com.obrara.mhm.network.DataParser;
import com.obrara.mhm.network.NetworkEventListener;
import com.obrara.mhm.network.NetworkManager;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.IOException;

/**
 * Holds the notice of the app's server: loadPopup() asks the server for it (its "Popup" field,
 * absent when there is none), and PopupActivity shows it and releases it.
 */
public class PopupServiceManager implements NetworkEventListener, DataParser {
	public static final String STATE_POPUP_REQUSET_COMPLETE	= "STATE_POPUP_REQUSET_COMPLETE";
	public static final String STATE_POPUP_REQUSET_FAIL		= "STATE_POPUP_REQUSET_FAIL";

	private static PopupServiceManager sInstance;

	private PopupObject mPopupObject;
	private PopupObject mReceivedObject;

	public static synchronized PopupServiceManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PopupServiceManager();
		}
		return sInstance;
	}

	public void loadPopup() {
		NetworkManager.OvjetProtocol ovjetProtocol = NetworkManager.getInstance().new OvjetProtocol("/magicapi/popup", STATE_POPUP_REQUSET_COMPLETE, STATE_POPUP_REQUSET_FAIL);
		mReceivedObject = null;
		NetworkManager.getInstance().request(ovjetProtocol, this, this);
	}

	@Override
	public void parse(String fieldName, JsonParser jp) throws IOException {
		if (!"Popup".equals(fieldName) || jp.getCurrentToken() != JsonToken.START_OBJECT) {
			return;
		}
		PopupObject popupObject = new PopupObject();
		// Reads fields until the object's closing token; unknown fields, nested or not, are
		// skipped whole.
		while (jp.nextToken() == JsonToken.FIELD_NAME) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("Links".equals(name)) {
				readStrings(jp, popupObject.links);
			}
			else if ("Images".equals(name)) {
				readStrings(jp, popupObject.imageURLs);
			}
			else {
				jp.skipChildren();
			}
		}
		mReceivedObject = popupObject;
	}

	/**
	 * Fills the fixed array in order from the JSON array's strings, stopping at the first
	 * non-string token such as its end. Extra strings are dropped and missing ones keep "", so two
	 * image URLs leave the third empty and make isValid() false.
	 */
	private static void readStrings(JsonParser jp, String[] values) throws IOException {
		for (int i = 0; jp.nextToken() == JsonToken.VALUE_STRING; i++) {
			if (i < values.length) {
				values[i] = jp.getText();
			}
		}
	}

	@Override
	public void onNetworkEvent(String event, int errorCode) {
		if (event == STATE_POPUP_REQUSET_COMPLETE) {
			mPopupObject = mReceivedObject;
		}
	}

	public PopupObject getPopupObject() {
		return mPopupObject;
	}

	public void release() {
		mPopupObject = null;
	}
}
