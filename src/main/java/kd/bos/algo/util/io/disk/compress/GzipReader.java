/*
 * Decompresses a gzip file read through a FileChannel into caller-supplied ByteBuffers, as a
 * CompressReader. The constructor wraps the channel in a GZIPInputStream. Each read copies
 * decompressed bytes into the buffer's remaining space. close releases the streams and sets the
 * flag that makes any later read copy nothing.
 */
package kd.bos.algo.util.io.disk.compress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.zip.GZIPInputStream;

import kd.bos.algo.util.memory.MemorySegment;

public class GzipReader implements CompressReader {
    private GZIPInputStream gis;
    private ByteArrayOutputStream bos;
    private boolean closed;

    public GzipReader(FileChannel fileChannel) {
        try {
            // GZIPInputStream reads and checks the gzip header in its constructor, so a file that
            // is not gzip fails here, wrapped as a RuntimeException.
            gis = new GZIPInputStream(Channels.newInputStream(fileChannel));
            bos = new ByteArrayOutputStream();

        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    @Override
    public byte[] read(ByteBuffer byteBuffer, MemorySegment next) {
        try {
            int remaining = byteBuffer.remaining();
            int i = 0, bcount = 0 ;
            // A scratch array sized to the free space; with 0 remaining the loop reads nothing.
            byte buffer[] = new byte[remaining];

            // read byte by byte until the target buffer is full or the stream ends; the space is
            // checked first, so nothing past the buffer's space is consumed.
            while(!closed && i < remaining && ((bcount = gis.read())!=-1)){
                buffer[i++] = (byte)bcount;
            }
            // If remaining is 8 and the stream holds 5 more bytes, i is 5 and the position
            // advances by 5.
            byteBuffer.put(buffer, 0, i);
        } catch (Exception e){
            throw new RuntimeException("read file error ", e);
        }
        // The result is reported only through byteBuffer's advanced position.
        return null;
    }

    @Override
    public void close() {
        try {
            if (bos != null) {
                bos.close();
            }
            if (gis != null) {
                gis.close();
            }
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        // The flag is set only after both closes succeed, so a failing close leaves it false.
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
