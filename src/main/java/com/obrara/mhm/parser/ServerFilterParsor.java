/*
 * parse matches each top-level field by name and token type and reads it through nested helpers:
 * readFilterData for each filter entry, readFilter for its inner "Filter" object, readCurve for
 * each colour curve and readNotice for a notice. Each helper starts on its value's START_OBJECT or
 * START_ARRAY and leaves the parser on the matching end token, as DataParser requires. Unknown
 * fields, and known ones of the wrong type, are skipped whole with skipChildren. Results stay in
 * the public fields, so one instance reused for several pages keeps growing mResult.
 */
package com.obrara.mhm.parser;

import com.obrara.mhm.filter.CurvesPoint;
import com.obrara.mhm.filter.Filter;
import com.obrara.mhm.filter.FilterData;
import com.obrara.mhm.filter.NoticeInfo;
import com.obrara.mhm.network.DataParser;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads filter lists: "FilterList" is an array of filter objects (ServerId, Title, Description,
 * Signature, DownloadCount, FilterImageURL, OriginImageURL and Filter, the object that
 * Filter.toJsonString writes). Each call appends to mResult; "Filter" alone fills mOneResult.
 */
public class ServerFilterParsor implements DataParser {
	public ArrayList<FilterData> mResult = new ArrayList<FilterData>();
	public FilterData mOneResult;
	public NoticeInfo mNoticeInfo;

	public ServerFilterParsor() {
	}

	@Override
	public void parse(String fieldName, JsonParser jp) throws IOException {
		// The token check keeps a null or non-array "FilterList" from being walked. Such a value
		// falls to skipChildren, which leaves a scalar where it is.
		if ("FilterList".equals(fieldName) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
			// readFilterData consumes each element up to its END_OBJECT, so the next nextToken
			// lands on the next element or on the array's end.
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				mResult.add(readFilterData(jp));
			}
		} else if ("Filter".equals(fieldName) && jp.getCurrentToken() == JsonToken.START_OBJECT) {
			// Replaces any earlier single result.
			mOneResult = readFilterData(jp);
		} else if ("Notice".equals(fieldName) && jp.getCurrentToken() == JsonToken.START_OBJECT) {
			mNoticeInfo = readNotice(jp);
		} else {
			jp.skipChildren();
		}
	}

	/** "Notice": {"Id", "MessageKr", "MessageJa", "MessageZh", "MessageEn"}, sent with the market's featured list. */
	private static NoticeInfo readNotice(JsonParser jp) throws IOException {
		NoticeInfo notice = new NoticeInfo();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("Id".equals(name)) {
				notice.id = jp.getIntValue();
			} else if ("MessageKr".equals(name)) {
				notice.messageKr = jp.getText();
			} else if ("MessageJa".equals(name)) {
				notice.messageJa = jp.getText();
			} else if ("MessageZh".equals(name)) {
				notice.messageZh = jp.getText();
			} else if ("MessageEn".equals(name)) {
				notice.messageEn = jp.getText();
			} else {
				// Unknown notice fields are skipped whole, so extra server fields do not break the
				// read.
				jp.skipChildren();
			}
		}
		return notice;
	}

	private static FilterData readFilterData(JsonParser jp) throws IOException {
		FilterData data = new FilterData();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			// Numbers are read with getIntValue, so a value of another type throws, and
			// NetworkManager turns the whole answer into a parse failure.
			if ("ServerId".equals(name)) {
				data.mServerId = jp.getIntValue();
			} else if ("Title".equals(name)) {
				data.mTitle = jp.getText();
			} else if ("Description".equals(name)) {
				data.mDescription = jp.getText();
			} else if ("Signature".equals(name)) {
				data.mSignature = jp.getText();
			} else if ("DownloadCount".equals(name)) {
				data.mDownloadCount = jp.getIntValue();
			} else if ("FilterImageURL".equals(name)) {
				data.mFilterImageURL = jp.getText();
			} else if ("OriginImageURL".equals(name)) {
				data.mOriginImageURL = jp.getText();
			} else if ("Filter".equals(name) && jp.getCurrentToken() == JsonToken.START_OBJECT) {
				data.mFilter = readFilter(jp);
			} else {
				jp.skipChildren();
			}
		}
		return data;
	}

	/**
	 * Contrast and Saturation are read as floats, the rest as ints, text or a boolean. Fields the
	 * answer does not carry keep the values a new Filter has.
	 */
	private static Filter readFilter(JsonParser jp) throws IOException {
		Filter filter = new Filter();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			jp.nextToken();
			if ("All".equals(name)) {
				filter.mAll = readCurve(jp);
			} else if ("Red".equals(name)) {
				filter.mRed = readCurve(jp);
			} else if ("Green".equals(name)) {
				filter.mGreen = readCurve(jp);
			} else if ("Blue".equals(name)) {
				filter.mBlue = readCurve(jp);
			} else if ("Brightness".equals(name)) {
				filter.mBrightness = jp.getIntValue();
			} else if ("Contrast".equals(name)) {
				filter.mContrast = jp.getFloatValue();
			} else if ("Saturation".equals(name)) {
				filter.mSaturation = jp.getFloatValue();
			} else if ("VignetteName".equals(name)) {
				filter.mVignetteName = jp.getText();
			} else if ("VignetteAlpha".equals(name)) {
				filter.mVignetteAlpha = jp.getIntValue();
			} else if ("TextureName".equals(name)) {
				filter.mTextureName = jp.getText();
			} else if ("TextureAlpha".equals(name)) {
				filter.mTextureAlpha = jp.getIntValue();
			} else if ("FrameName".equals(name)) {
				filter.mFrameName = jp.getText();
			} else if ("BWMode".equals(name)) {
				filter.mBWMode = jp.getBooleanValue();
			} else {
				jp.skipChildren();
			}
		}
		return filter;
	}

	/**
	 * A curve is an array of [x, y] pairs. Example: [[0,0],[128,160]] starts on the outer
	 * START_ARRAY. Each pass steps to an inner START_ARRAY, reads x and y, and steps onto the
	 * inner END_ARRAY; the outer END_ARRAY then ends the loop, giving the points (0,0) and
	 * (128,160).
	 */
	private static ArrayList<CurvesPoint> readCurve(JsonParser jp) throws IOException {
		ArrayList<CurvesPoint> curve = new ArrayList<CurvesPoint>();
		while (jp.nextToken() == JsonToken.START_ARRAY) {
			jp.nextToken();
			int x = jp.getIntValue();
			jp.nextToken();
			curve.add(new CurvesPoint(x, jp.getIntValue()));
			jp.nextToken();
		}
		return curve;
	}
}
