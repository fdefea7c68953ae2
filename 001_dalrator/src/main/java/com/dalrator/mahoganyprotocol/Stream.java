/*
 * Reads and writes a length-prefixed byte block, with a small object pool. getInstance reuses a
 * recycled instance, the pool holding at most 10, or creates a new one, and in both cases resets
 * the offset, which serves as the data length. Every instance points at the same
 * Buffers.m_protocolBuffer, so data read into one instance is visible through any other and is
 * overwritten by any other's read.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.buffer.Buffers;

public class Stream extends DataType {
    public static final int POOL_SIZE = 10;

    protected static Stream[] s_pool = new Stream[POOL_SIZE];
    protected static int s_poolCount = 0;

    protected short m_offset;
    protected byte[] m_dataType;

    protected Stream() {
        m_dataType = Buffers.m_protocolBuffer;
    }

    public static Stream getInstance() {
        Stream obj;

        synchronized (Stream.class) {
            if (s_poolCount == 0) {
                obj = new Stream();
            } else {
                obj = s_pool[s_poolCount - 1];
                s_pool[s_poolCount - 1] = null;
                s_poolCount--;
            }

            obj.m_offset = (short) 0;

            return obj;
        }
    }

    public void recycle() {
        synchronized (Stream.class) {
            // Once the pool holds 10 instances, a recycled instance is not kept.
            if (s_poolCount < POOL_SIZE) {
                s_pool[s_poolCount] = this;
                s_poolCount++;
            }
        }
    }

    public short getOffset() {
        return m_offset;
    }

    public void setOffset(short offset) {
        m_offset = offset;
    }

    public void readBuffer(BufferMgr buffer) {
        short length = buffer.readShort();
        // A negative length, or one larger than the shared buffer, is rejected before any bytes
        // are read, so readBytes never reads past the end of the array.
        if (length < 0 || length > m_dataType.length) {
            throw new IllegalArgumentException("Stream length out of range: " + length);
        }
        m_offset = length;
        buffer.readBytes(m_dataType, m_offset);
    }

    public void writeBuffer(BufferMgr buffer) {
        // The offset is written as the length prefix, followed by that many bytes from the start
        // of the shared buffer.
        buffer.write(m_offset);
        buffer.write(m_dataType, m_offset);
    }
}
