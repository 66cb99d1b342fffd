/*
 * Static helpers that fill a caller's array from an InputStream until it is full or the stream
 * ends, copy one stream to another in chunks, and collect a whole stream into a byte array, with
 * readAll built on copy.
 */
package c.a.a.i.streams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    private static int bufferSize = 512;

    public static int readFully(InputStream input, byte[] buffer) throws IOException {
        return readFully(input, buffer, 0, buffer.length);
    }

    public static int readFully(InputStream input, byte[] buffer, int offset, int length) throws IOException {
        int numRead = 0;
        // A short read loops for the rest: asking for 10 bytes and getting 4 makes the next read
        // ask for 6 at offset+4, and end of stream stops early, so the result can be below length.
        while (numRead < length) {
            int count = input.read(buffer, offset + numRead, length - numRead);
            if (count < 0) {
                break;
            }
            numRead += count;
        }
        return numRead;
    }

    public static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[bufferSize];
        while (true) {
            int numRead = input.read(buffer, 0, buffer.length);
            if (numRead < 0) {
                // Neither stream is flushed or closed here.
                return;
            }
            output.write(buffer, 0, numRead);
        }
    }

    public static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }
}
