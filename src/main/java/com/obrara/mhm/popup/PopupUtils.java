/*
 * Maps the default locale's language to the index used for a notice's per-language pictures:
 * Korean 0, Japanese 2, and any other language English 1.
 */
package com.obrara.mhm.popup;

import java.util.Locale;

public class PopupUtils {
	public static final int LANGUAGE_KOREAN = 0;
	public static final int LANGUAGE_ENGLISH = 1;
	public static final int LANGUAGE_JAPANESE = 2;

	public static int getCurrentLanguageIndex() {
		String language = Locale.getDefault().getLanguage();
		if (language.equals(Locale.KOREAN.getLanguage())) {
			return LANGUAGE_KOREAN;
		}
		else if (language.equals(Locale.JAPANESE.getLanguage())) {
			return LANGUAGE_JAPANESE;
		}
		return LANGUAGE_ENGLISH;
	}
}
