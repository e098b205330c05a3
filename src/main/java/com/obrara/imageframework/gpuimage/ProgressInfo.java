package com.obrara.imageframework.gpuimage;

/**
 * One setting of an art filter as a slider: its range, default, slider steps per unit (scale) and
 * label.
 */
public class ProgressInfo {
	public final float mMax;
	public final float mMin;
	public final float mDefaultValue;
	/**
	 * A 0 to 16 range at scale 10 gives the slider 160 steps.
	 */
	public final float mScale;
	public final String mLabel;
	public final boolean mEnabled;

	public ProgressInfo(float max, float min, float defaultValue, float scale, String label) {
		this(max, min, defaultValue, scale, label, true);
	}

	/**
	 * Max comes before min.
	 */
	public ProgressInfo(float max, float min, float defaultValue, float scale, String label, boolean enabled) {
		mMax = max;
		mMin = min;
		mDefaultValue = defaultValue;
		mScale = scale;
		mLabel = label;
		mEnabled = enabled;
	}
}
