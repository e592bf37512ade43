/*
 * Compresses a whole array into one gzip stream and expands one back into a full array, buffering
 * both in memory.
 */
package kd.bos.algo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression of whole byte arrays.
 */
public class ZipUtil {

	public static byte[] zip(byte[] bytes) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer, so bos is read only after this block ends;
		// before that it would hold a truncated stream.
		try (GZIPOutputStream gos = new GZIPOutputStream(bos)) {
			gos.write(bytes);
		}
		return bos.toByteArray();
	}

	/**
	 * Null stays null, so a missing entry still reads as missing.
	 */
	public static byte[] unZip(byte[] bytes) throws IOException {
		if (bytes == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
			byte[] buffer = new byte[8192];
			int n;
			// Copies 8 KB at a time until read returns -1 at the end of the stream.
			while ((n = gis.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
		}
		return bos.toByteArray();
	}
}
