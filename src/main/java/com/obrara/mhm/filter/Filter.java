/*
 * Holds one filter's settings as public fields whose defaults leave a picture unchanged, and gives
 * them value semantics. copy and clone make a deep copy of the four curve lists. equals and
 * hashCode compare all thirteen fields through one array. toJsonString writes them as a flat JSON
 * object in which a null curve is left out.
 */
package com.obrara.mhm.filter;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * The processing settings of a filter, applied by the filter service in this order: black and
 * white, the red, green and blue curves, the master curve, brightness (-100..100), contrast
 * (0.5..1.5), saturation (0..2), then the texture, vignette and frame overlays ("none" for no
 * overlay) with their alphas (0..255). A null curve list is the identity.
 */
public class Filter implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public ArrayList<CurvesPoint> mAll;
	public ArrayList<CurvesPoint> mRed;
	public ArrayList<CurvesPoint> mGreen;
	public ArrayList<CurvesPoint> mBlue;
	public int mBrightness = 0;
	public float mContrast = 1.0f;
	public float mSaturation = 1.0f;
	public String mVignetteName = "none";
	public int mVignetteAlpha = 120;
	public String mTextureName = "none";
	public int mTextureAlpha = 120;
	public String mFrameName = "none";
	public boolean mBWMode = false;

	public Filter() {
	}

	public Filter copy() {
		Filter filter;
		try {
			// Object.clone copies the numbers and the immutable strings but would share the curve
			// lists, so each list is replaced below with a list of new points; editing a copy's
			// points then leaves this filter untouched.
			filter = (Filter) super.clone();
		} catch (CloneNotSupportedException e) {
			// Filter implements Cloneable, so this branch cannot be reached.
			throw new AssertionError(e);
		}
		filter.mAll = copyCurve(mAll);
		filter.mRed = copyCurve(mRed);
		filter.mGreen = copyCurve(mGreen);
		filter.mBlue = copyCurve(mBlue);
		return filter;
	}

	private static ArrayList<CurvesPoint> copyCurve(ArrayList<CurvesPoint> curve) {
		if (curve == null) {
			return null;
		}
		ArrayList<CurvesPoint> result = new ArrayList<CurvesPoint>();
		for (CurvesPoint point : curve) {
			result.add(new CurvesPoint(point.mX, point.mY));
		}
		return result;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	/**
	 * Every field must appear here, or equals and hashCode ignore it. Curve lists compare element
	 * by element in order through CurvesPoint.equals, and a null list differs from an empty one.
	 */
	private Object[] values() {
		return new Object[] { mAll, mRed, mGreen, mBlue, mBrightness, mContrast, mSaturation, mVignetteName,
				mVignetteAlpha, mTextureName, mTextureAlpha, mFrameName, mBWMode };
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Filter && Arrays.equals(values(), ((Filter) o).values());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values());
	}

	/**
	 * The settings as the JSON object that ServerFilterParsor reads back under "Filter".
	 */
	public String toJsonString() {
		StringWriter out = new StringWriter();
		try {
			JsonGenerator g = new JsonFactory().createJsonGenerator(out);
			g.writeStartObject();
			writeCurve(g, "All", mAll);
			writeCurve(g, "Red", mRed);
			writeCurve(g, "Green", mGreen);
			writeCurve(g, "Blue", mBlue);
			g.writeNumberField("Brightness", mBrightness);
			g.writeNumberField("Contrast", mContrast);
			g.writeNumberField("Saturation", mSaturation);
			g.writeStringField("VignetteName", mVignetteName);
			g.writeNumberField("VignetteAlpha", mVignetteAlpha);
			g.writeStringField("TextureName", mTextureName);
			g.writeNumberField("TextureAlpha", mTextureAlpha);
			g.writeStringField("FrameName", mFrameName);
			g.writeBooleanField("BWMode", mBWMode);
			g.writeEndObject();
			// Closing flushes the generator's buffer into the StringWriter; without it the
			// returned string could be cut short.
			g.close();
		} catch (IOException e) {
			return null;
		}
		return out.toString();
	}

	/**
	 * Each point becomes a two-number array, so points (0,0) and (255,255) give
	 * "All":[[0,0],[255,255]]; an empty list still writes "All":[], unlike null, which writes
	 * nothing.
	 */
	private static void writeCurve(JsonGenerator g, String name, ArrayList<CurvesPoint> curve) throws IOException {
		if (curve == null) {
			return;
		}
		g.writeArrayFieldStart(name);
		for (CurvesPoint point : curve) {
			g.writeStartArray();
			g.writeNumber(point.mX);
			g.writeNumber(point.mY);
			g.writeEndArray();
		}
		g.writeEndArray();
	}
}
