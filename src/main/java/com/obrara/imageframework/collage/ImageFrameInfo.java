package com.obrara.imageframework.collage;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

import java.io.IOException;

/**
 * A frame placed on a picture: id, title, and its scale, position and rotation; subclasses read
 * their own JSON.
 */
public abstract class ImageFrameInfo {
	public int mId;
	public String mTitle;
	public float mScale;
	public float mCoordinateX;
	public float mCoordinateY;
	public float mRotation;

	public ImageFrameInfo() {
	}

	public abstract void parse(JsonParser jp) throws JsonParseException, IOException;

	public boolean isValid() {
		// Ids of zero or below, including the 0 a fresh instance holds, count as invalid.
		return mId > 0;
	}
}
