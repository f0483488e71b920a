/*
 * Builds a 12-byte stamp of the current time: eight big-endian bytes holding Unix seconds plus
 * TAI64_EPOCH, then four bytes of nanoseconds within that second.
 */
package com.pelvanor.app;

import java.nio.ByteBuffer;
import java.time.Instant;

public class Timestamp {

    private static final long TAI64_EPOCH = 4611686018427387914L;

    public static byte[] now() {
        Instant now = Instant.now();
        long seconds = TAI64_EPOCH + now.getEpochSecond();
        int nanos = now.getNano();

        ByteBuffer buf = ByteBuffer.allocate(12);
        buf.putLong(seconds);
        buf.putInt(nanos);
        return buf.array();
    }
}
