package com.telsatix.mobicore.mobiconfig;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the bytes of a ByteBuffer from the given offset up to its limit. It reads from a
 * duplicate, so the position of the given buffer is not changed.
 */
public class ByteBufferBackedInputStream extends InputStream
{
    private ByteBuffer m_buffer;

    public ByteBufferBackedInputStream(final ByteBuffer buffer, final int ofs) {
        this.m_buffer = buffer.duplicate();
        this.m_buffer.position(ofs);
    }

    @Override
    public int read() {
        if (!this.m_buffer.hasRemaining()) {
            return -1;
        }
        return this.m_buffer.get() & 0xFF;
    }
}
