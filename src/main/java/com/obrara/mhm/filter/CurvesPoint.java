package com.obrara.mhm.filter;

import java.io.Serializable;

/**
 * One control point of a tone curve: input level mX and output level mY, both 0..255.
 */
public class CurvesPoint implements Serializable {
	private static final long serialVersionUID = 1L;

	public short mX;
	public short mY;

	public CurvesPoint() {
	}

	public CurvesPoint(int x, int y) {
		mX = (short) x;
		mY = (short) y;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CurvesPoint && ((CurvesPoint) o).mX == mX && ((CurvesPoint) o).mY == mY;
	}

	@Override
	public int hashCode() {
		// Equal points give equal hashes, and within 0..255 each pair maps to a distinct value.
		return mX * 256 + mY;
	}
}
