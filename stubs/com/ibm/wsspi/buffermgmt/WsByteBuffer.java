package com.ibm.wsspi.buffermgmt;

import java.nio.ByteBuffer;

/**
 * Stand-in for the channel framework's byte buffer: a wrapper of a java.nio.ByteBuffer.
 */
public class WsByteBuffer {
    private final ByteBuffer buffer;

    public WsByteBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public ByteBuffer getWrappedByteBuffer() {
        return buffer;
    }
}
