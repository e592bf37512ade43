package kd.bos.algo.util.io.disk.compress;

import java.nio.ByteBuffer;

import kd.bos.algo.util.memory.MemorySegment;

/**
 * Reads decompressed bytes into the caller's buffer.
 */
public interface CompressReader {

	byte[] read(ByteBuffer byteBuffer, MemorySegment next);

	void close();

	boolean isClosed();
}
