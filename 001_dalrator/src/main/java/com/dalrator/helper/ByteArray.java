package com.dalrator.helper;

import java.util.Arrays;

/**
 * A byte array that grows as bytes are appended.
 */
public class ByteArray {
    protected byte[] m_bytes = new byte[0];

    /**
     * Appends the first len bytes of src.
     */
    public void put(byte[] src, int len) {
        int oldLen = m_bytes.length;
        m_bytes = Arrays.copyOf(m_bytes, oldLen + len);
        System.arraycopy(src, 0, m_bytes, oldLen, len);
    }
}
