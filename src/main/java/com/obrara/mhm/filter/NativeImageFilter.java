package com.obrara.mhm.filter;

import java.nio.ByteBuffer;

/**
 * The image routines of the filter engine, in plain Java: the tone-curve spline and the tilt-shift
 * blends. The tilt blends work on two buffers of the same RGBA layout, so out = src * (1 - t) +
 * blurred * t gives the same result for any channel order; the result is written into src.
 */
public class NativeImageFilter {

	/**
	 * Returns one output level for each input level 0..255: a natural cubic spline through the
	 * x,y pairs (ordered by x), flat beyond the first and last point, clamped to 0..255. A point
	 * whose x repeats or goes back replaces the previous point's level.
	 */
	public static short[] getSpline(short[] xyPairs) {
		// The integer division ignores an odd trailing value.
		int n = xyPairs.length / 2;
		double[] x = new double[n];
		double[] y = new double[n];
		int m = 0;
		for (int i = 0; i < n; i++) {
			// Keeps x strictly rising so that no interval width below is zero. For example,
			// (0,0),(128,100),(128,140) keeps x 0 and 128 with y 0 and 140.
			if (m > 0 && xyPairs[i * 2] <= x[m - 1]) {
				y[m - 1] = xyPairs[i * 2 + 1];
				continue;
			}
			x[m] = xyPairs[i * 2];
			y[m++] = xyPairs[i * 2 + 1];
		}
		// At least one slot, so the arrays exist even when no point is kept.
		double[] y2 = new double[Math.max(m, 1)];
		double[] u = new double[Math.max(m, 1)];
		// Forward sweep of the tridiagonal system for the second derivatives. y2 and u stay 0 at
		// both ends, which is the natural end condition.
		for (int i = 1; i < m - 1; i++) {
			double sig = (x[i] - x[i - 1]) / (x[i + 1] - x[i - 1]);
			double p = sig * y2[i - 1] + 2;
			y2[i] = (sig - 1) / p;
			u[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]) - (y[i] - y[i - 1]) / (x[i] - x[i - 1]);
			u[i] = (6 * u[i] / (x[i + 1] - x[i - 1]) - sig * u[i - 1]) / p;
		}
		// Back-substitution gives the second derivatives at the inner points.
		for (int k = m - 2; k > 0; k--) {
			y2[k] = y2[k] * y2[k + 1] + u[k];
		}
		short[] result = new short[256];
		// seg only moves forward as v rises, so the total segment search is linear.
		int seg = 0;
		for (int v = 0; v < 256; v++) {
			double out;
			if (m == 0) {
				// With no points, the curve is the identity.
				out = v;
			} else if (v <= x[0]) {
				out = y[0];
			} else if (v >= x[m - 1]) {
				out = y[m - 1];
			} else {
				while (x[seg + 1] < v) {
					seg++;
				}
				double h = x[seg + 1] - x[seg];
				double a = (x[seg + 1] - v) / h;
				double b = (v - x[seg]) / h;
				out = a * y[seg] + b * y[seg + 1] + ((a * a * a - a) * y2[seg] + (b * b * b - b) * y2[seg + 1]) * h * h / 6;
			}
			// Rounded, then clamped. For example, an overshoot of 262.4 becomes 255.
			result[v] = (short) Math.max(0, Math.min(255, Math.round(out)));
		}
		return result;
	}

	public static Object allocByteBuffer(int size) {
		return ByteBuffer.allocateDirect(size);
	}

	public static void freeByteBuffer(ByteBuffer buf) {
	}

	/**
	 * Keeps src inside innerRadius of the centre, shows blurred beyond outerRadius and ramps
	 * between; direction 1 swaps the sharp and the blurred part.
	 */
	public static void circleTiltProcessing(ByteBuffer src, int width, int height, ByteBuffer blurred, float centerX,
			float centerY, float innerRadius, float outerRadius, int direction) {
		for (int py = 0; py < height; py++) {
			for (int px = 0; px < width; px++) {
				float d = (float) Math.hypot(px - centerX, py - centerY);
				// Passing innerRadius - 1 as other makes a zero-width ramp return 1 just outside
				// the radius.
				blend(src, blurred, (py * width + px) * 4, ramp(d, innerRadius, outerRadius, innerRadius - 1), direction);
			}
		}
	}

	/**
	 * points holds four lines of two points each: inner top, inner bottom, outer top, outer bottom.
	 * Between the inner lines src stays, beyond an outer line blurred shows, and between an inner
	 * line and its outer line the blend ramps; direction 1 swaps them.
	 */
	public static void lineTiltProcessing(ByteBuffer src, int width, int height, ByteBuffer blurred, float[] points,
			int direction) {
		float dx = points[2] - points[0];
		float dy = points[3] - points[1];
		float len = (float) Math.hypot(dx, dy);
		// This is the unit normal to the first line. A zero-length line falls back to (0, 1), so
		// the bands run horizontally.
		float nx = len == 0 ? 0 : -dy / len;
		float ny = len == 0 ? 1 : dx / len;
		// Each line is projected onto the normal, so s = px*nx + py*ny is a pixel's signed offset.
		// All four lines are taken as parallel to the first.
		float innerTop = points[0] * nx + points[1] * ny;
		float innerBottom = points[4] * nx + points[5] * ny;
		float outerTop = points[8] * nx + points[9] * ny;
		float outerBottom = points[12] * nx + points[13] * ny;
		for (int py = 0; py < height; py++) {
			for (int px = 0; px < width; px++) {
				float s = px * nx + py * ny;
				// Takes the larger ramp, so a pixel past either outer line is fully blurred.
				float t = Math.max(ramp(s, innerTop, outerTop, innerBottom), ramp(s, innerBottom, outerBottom, innerTop));
				blend(src, blurred, (py * width + px) * 4, t, direction);
			}
		}
	}

	/**
	 * How far s has gone from inner towards outer, 0..1; when both are equal, 1 on the side away
	 * from other.
	 */
	private static float ramp(float s, float inner, float outer, float other) {
		if (outer == inner) {
			return (s - inner) * (inner - other) > 0 ? 1 : 0;
		}
		return Math.max(0, Math.min(1, (s - inner) / (outer - inner)));
	}

	private static void blend(ByteBuffer src, ByteBuffer blurred, int offset, float t, int direction) {
		if (direction == 1) {
			t = 1 - t;
		}
		// When t is 0, src is left unchanged and the byte work is skipped.
		if (t == 0) {
			return;
		}
		// All four bytes are blended, alpha included.
		for (int i = offset; i < offset + 4; i++) {
			int a = src.get(i) & 0xff;
			int b = blurred.get(i) & 0xff;
			src.put(i, (byte) Math.round(a + (b - a) * t));
		}
	}
}
