/*
 * Tests GzipReader, which decompresses a gzip file read through a FileChannel into the caller's
 * buffer. A read must add exactly the decompressed bytes and stop when the buffer is full; the
 * next read resumes where the last one stopped. Once the data is exhausted, a read adds nothing.
 * open writes the text as gzip and reopens it for reading.
 */
package kd.bos.algo.util.io.disk.compress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

public class GzipReaderTest {

	private GzipReader open(String text) throws Exception {
		File file = File.createTempFile("gzip", ".gz");
		file.deleteOnExit();
		// Closing the gzip stream writes its trailer before the reader opens the file.
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return new GzipReader(FileChannel.open(file.toPath(), StandardOpenOption.READ));
	}

	private String read(GzipReader reader, int size) {
		ByteBuffer buffer = ByteBuffer.allocate(size);
		reader.read(buffer, null);
		// Only the bytes up to the buffer's position were filled, so only those are decoded.
		return new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8);
	}

	@Test
	public void readsPutExactlyTheDecompressedBytes() throws Exception {
		GzipReader reader = open("abc");
		assertEquals("abc", read(reader, 10));
		// With all data consumed, a further read adds no bytes.
		assertEquals("", read(reader, 10));
		reader.close();
		assertTrue(reader.isClosed());
	}

	@Test
	public void readsStopWhenTheBufferIsFull() throws Exception {
		GzipReader reader = open("abcdefg");
		// A 3-byte buffer takes "abc", and the next read continues from "d".
		assertEquals("abc", read(reader, 3));
		assertEquals("defg", read(reader, 10));
		reader.close();
	}
}
