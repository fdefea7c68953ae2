/*
 * Singleton message that reads a fixed block of 1584 version bytes into one array allocated once,
 * and getVersionInfo returns that same array.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.kvm.LogWriter;

import java.util.Arrays;

public class KHDSOStorageVersion extends KHHeader {
    protected static LogWriter s_logger = new LogWriter(KHDSOStorageVersion.class.getName());
    protected static KHDSOStorageVersion s_protocol = null;
    public static final int VERSION_INFO_SZ = 1584;
    protected byte[] m_vesionInfo;

    protected KHDSOStorageVersion() {
        super();
        m_vesionInfo = new byte[VERSION_INFO_SZ];
        // Before the first read, getVersionInfo returns only zeros.
        Arrays.fill(m_vesionInfo, (byte) 0);
    }

    public static KHHeader getInstance() {
        synchronized (KHDSOStorageVersion.class) {
            if (s_protocol == null) {
                s_protocol = new KHDSOStorageVersion();
            }
            return s_protocol;
        }
    }

    public void recycle() {
    }

    public void readBuffer(BufferMgr m) {
        // Exactly VERSION_INFO_SZ bytes are read regardless of payload size, and each read
        // overwrites the array that earlier callers of getVersionInfo still hold.
        m.readBytes(m_vesionInfo, m_vesionInfo.length);
    }

    /**
     * get version info
     *
     * @return version info
     */
    public byte[] getVersionInfo() {
        return m_vesionInfo;
    }
}
