/*
 * Times one tagged task in wall-clock milliseconds and logs the results: each lap call reports the
 * time since the previous lap or since creation, then resets that mark, while the total always
 * measures from creation.
 */
package com.obrara.mhm.utilities;

import com.obrara.mhm.log.SmartLog;

public class PerformanceChecker {
	private String mTagName;
	private long mStartTime;
	private long mMidTime;

	private PerformanceChecker(String tag) {
		mTagName = tag;
		mStartTime = System.currentTimeMillis();
		mMidTime = mStartTime;
	}

	public static PerformanceChecker newInstace(String tag) {
		return new PerformanceChecker(tag);
	}

	public long printCurrentPeriodTime(String name) {
		long diff;
		long time = System.currentTimeMillis();

		diff = time - mMidTime;
		SmartLog.i(mTagName, "Period Time(" + name + "): " + diff);
		// Moves the lap mark forward, so the next period starts here.
		mMidTime = time;
		return diff;
	}

	public long printTotalPeriodTime() {
		long time = System.currentTimeMillis();
		SmartLog.i(mTagName, "Total Period Time : " + (time - mStartTime));
		return (time - mStartTime);
	}
}
