/*
 * Singleton message with id 130 whose payload is an unparsed device list; readBuffer copies it
 * into the shared discovery buffer and keeps it as a String for getDevices.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.buffer.Buffers;

public class KHDeviceDisoveryUpdate extends KHHeader {
    protected static KHDeviceDisoveryUpdate s_protocol = null;
    protected String m_devices;

    public KHDeviceDisoveryUpdate() {
        super();
        setId(130);
    }

    public static KHHeader getInstance() {
        synchronized (KHDeviceDisoveryUpdate.class) {
            if (s_protocol == null) {
                s_protocol = new KHDeviceDisoveryUpdate();
            }
            s_protocol.m_devices = "";
            return s_protocol;
        }
    }

    public void recycle() {
        synchronized (KHDeviceDisoveryUpdate.class) {
            m_devices = null;
        }
    }

    /**
     * returns the unparsed string containing device information
     *
     * @return the unparsed string containing device information
     */
    public String getDevices() {
        return m_devices;
    }

    public void readBuffer(BufferMgr m) {
        byte discByteBuf[] = Buffers.m_discoveryInBuffer;
        // A negative payload size counts as zero, and anything beyond the buffer is read and
        // dropped so the stream stays aligned; if the buffer held 4096 bytes and the payload were
        // 5000, 904 bytes would be skipped.
        int size = m_payloadSize < 0 ? 0 : m_payloadSize;
        int len = Math.min(size, discByteBuf.length);
        m.readBytes(discByteBuf, len);
        for (int i = len; i < size; i++) {
            m.readByte();
        }
        m_devices = new String(discByteBuf, 0, len);
    }
}
