/*
 * Holds one collage frame's placement, frame image file name and SVG markup, filled from a
 * key-value map or by streaming a JSON object through a Jackson parser. Each populating
 * constructor overwrites base defaults with the values found, and isValid adds an SVG requirement
 * to the base check.
 */
package com.obrara.imageframework.collage;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class CollageFrameInfo extends ImageFrameInfo {
	public String mFrameImageFileName = null;
	public String mSvgString = null;

	public CollageFrameInfo() {
		super();
	}

	/**
	 * Numeric keys must hold Integer values for the unboxing casts; a missing one fails on null.
	 */
	public CollageFrameInfo(HashMap<String, Object> frameInfo) {
		super();
		mId = (Integer) frameInfo.get("Id");
		mTitle = (String) frameInfo.get("Title");
		mScale = (int) frameInfo.get("Scale");
		mCoordinateX = (int) frameInfo.get("CoordinateX");
		mCoordinateY = (int) frameInfo.get("CoordinateY");
		mRotation = (int) frameInfo.get("Rotation");
		mFrameImageFileName = (String) frameInfo.get("FrameImage");
		mSvgString = (String) frameInfo.get("SVG");
	}

	/**
	 * The parser must sit on the object's START_OBJECT so parse first reads a field name.
	 */
	public CollageFrameInfo(JsonParser jp) throws JsonParseException, IOException {
		super();

		parse(jp);
	}

	@Override
	public void parse(JsonParser jp) throws JsonParseException, IOException {
		// Each pass takes a field name, then its value; nulls and unknown names keep current
		// values.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			if (jp.nextToken() != JsonToken.VALUE_NULL) {
				if (fieldName.equals("Id")) {
					mId = jp.getIntValue();
				}
				else if (fieldName.equals("Title")) {
					mTitle = jp.getText();
				}
				else if (fieldName.equals("Scale")) {
					mScale = jp.getFloatValue();
				}
				else if (fieldName.equals("CoordinateX")) {
					mCoordinateX = jp.getFloatValue();
				}
				else if (fieldName.equals("CoordinateY")) {
					mCoordinateY = jp.getFloatValue();
				}
				else if (fieldName.equals("Rotation")) {
					mRotation = jp.getFloatValue();
				}
				else if (fieldName.equals("FrameImage")) {
					mFrameImageFileName = jp.getText();
				}
				else if (fieldName.equals("SVG")) {
					mSvgString = jp.getText();
				}
			}

		}
	}

	@Override
	public boolean isValid() {
		// Null or empty SVG rejects the frame before base checks.
		if (TextUtils.isEmpty(mSvgString)) {
			return false;
		}
		return super.isValid();
	}
}
