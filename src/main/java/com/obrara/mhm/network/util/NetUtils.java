package com.obrara.mhm.network.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NetUtils {

	/** Reads the stream to its end as UTF-8 text and closes it. */
	public static String convertStreamToString(InputStream in) throws IOException {
		// An empty stream gives "".
		return new String(readStream(in), "UTF-8");
	}

	/** Reads the stream to its end and closes it. */
	public static byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			// Closed even when a read fails.
			in.close();
		}
		return out.toByteArray();
	}
}
