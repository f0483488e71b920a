/*
 * Checks that Timestamp.now() returns a 12-byte TAI64N stamp of the current time: an 8-byte
 * seconds field, then a 4-byte nanoseconds field.
 */
package com.pelvanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class TimestampTest {

    @Test
    public void isTai64nOfNow() {
        long before = System.currentTimeMillis() / 1000;
        byte[] stamp = Timestamp.now();
        long after = System.currentTimeMillis() / 1000;

        assertEquals(12, stamp.length);
        ByteBuffer buf = ByteBuffer.wrap(stamp);
        // ByteBuffer reads big-endian; removing 2^62 and 10 gives Unix seconds, e.g. a stored 2^62
        // + 1010 yields 1000.
        long seconds = buf.getLong() - (1L << 62) - 10;
        int nanos = buf.getInt();
        assertTrue(seconds >= before && seconds <= after);
        assertTrue(nanos >= 0 && nanos < 1_000_000_000);
    }
}
