package com.obrara.mhm.popup;

import android.text.TextUtils;

/**
 * A notice from the app's server: its picture for each language (indexed as
 * PopupUtils.getCurrentLanguageIndex) and its four links (a web link, the Play link, the T store
 * link and the olleh market link; "" for none).
 */
public class PopupObject {
	public String[] links = {"", "", "", ""};
	public String[] imageURLs = {"", "", ""};

	/**
	 * Every picture URL must be set; empty links are allowed.
	 */
	public boolean isValid() {
		for (String url : imageURLs) {
			if (TextUtils.isEmpty(url)) {
				return false;
			}
		}
		return true;
	}
}
