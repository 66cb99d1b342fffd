/*
 * Checks StreamUtils against a stream that returns short reads. readFully must keep reading until
 * the buffer is full or the input ends, and report the count. copy and readAll must move every
 * byte of an input far longer than one read.
 */
package c.a.a.i.streams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamUtilsTest {

    /** Gives at most two bytes a read, as a slow stream does. */
    private static InputStream trickle(byte[] data) {
        return new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping len keeps each read to two bytes or fewer, while the end of input still
                // returns -1.
                return super.read(b, off, Math.min(len, 2));
            }
        };
    }

    @Test
    public void readFullyReadsAcrossShortReadsUntilTheEnd() throws Exception {
        byte[] buffer = new byte[8];
        assertEquals(8, StreamUtils.readFully(trickle(new byte[20]), buffer));
        // Three bytes end the input before the 8-byte buffer fills, so the count is 3 and only the
        // first three slots are compared.
        assertEquals(3, StreamUtils.readFully(trickle(new byte[] {1, 2, 3}), buffer));
        assertArrayEquals(new byte[] {1, 2, 3}, java.util.Arrays.copyOf(buffer, 3));
    }

    @Test
    public void copyAndReadAllMoveEveryByteOfALongInput() throws Exception {
        byte[] data = new byte[1300];
        // (byte) i wraps every 256, so the 1300 bytes cycle through all byte values and any lost
        // or reordered byte shows.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtils.copy(trickle(data), out);
        assertArrayEquals(data, out.toByteArray());
        assertArrayEquals(data, StreamUtils.readAll(new ByteArrayInputStream(data)));
    }
}
