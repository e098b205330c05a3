package com.obrara.mhm.filter;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One entry of texture.json: { "Name": "texture01" }. The drawables are "texture_" + mName and
 * "texture_" + mName + "_thumb".
 */
public class TextureInfo {
	public String mName;

	public TextureInfo() {
	}

	/**
	 * Starts on the entry's START_OBJECT and ends on its END_OBJECT. A bare string entry is taken
	 * as the name.
	 */
	public void parse(JsonParser jp) throws IOException {
		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			// The parser stays on the scalar token, so the caller's loop goes on from there.
			mName = jp.getText();
			return;
		}
		// Each turn starts on a field name. skipChildren passes over an unknown nested value, so
		// the loop only sees this object's fields.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			jp.nextToken();
			if ("Name".equals(fieldName)) {
				mName = jp.getText();
			} else {
				jp.skipChildren();
			}
		}
	}
}
