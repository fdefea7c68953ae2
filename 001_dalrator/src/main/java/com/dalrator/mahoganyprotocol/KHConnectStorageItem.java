/*
 * One storage entry for a connect request: a path, a device type byte and 15 zero reserved bytes.
 * Instances come from a fixed pool of at most 32 that getInstance pops and recycle refills; each
 * reports DEFAULT_MSG_SZ as its payload size, which KHConnectStorageRequest.add sums into the
 * request total.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.Helper;

import java.util.Arrays;

public class KHConnectStorageItem extends KHHeader {
    public static final int POOL_SIZE = 32;
    public static final int DEFAULT_MSG_SZ = 4096 + 20;
    protected static KHConnectStorageItem[] s_pool = new KHConnectStorageItem[POOL_SIZE];
    protected static int s_poolCount = 0;
    public static final int RESERVED_1_SZ = 15;
    protected String m_path;
    protected byte m_deviceType;
    protected byte[] m_reserved1;

    protected KHConnectStorageItem() {
        super();
        m_deviceType = (byte) 0xFF;
        m_reserved1 = new byte[RESERVED_1_SZ];
        Arrays.fill(m_reserved1, (byte) 0); // initialize to 0
        m_payloadSize = DEFAULT_MSG_SZ;
    }

    public static KHHeader getInstance() {
        synchronized (KHConnectStorageItem.class) {
            KHConnectStorageItem s;
            if (s_poolCount == 0) {
                s = new KHConnectStorageItem();
            } else {
                s_poolCount--;
                // The slot is cleared so the pool holds no reference to an item now in use.
                s = s_pool[s_poolCount];
                s_pool[s_poolCount] = null;
            }
            s.m_path = "";
            return s;
        }
    }

    public void recycle() {
        synchronized (KHConnectStorageItem.class) {
            m_path = null;
            // When the pool is full the item is simply not kept; the device type is not reset, so
            // a reused item keeps its previous value until setDeviceType.
            if (s_poolCount < POOL_SIZE) {
                s_pool[s_poolCount] = this;
                s_poolCount++;
            }
        }
    }

    /**
     * sets the usb device type
     *
     * @param deviceType usb device type
     */
    public void setDeviceType(byte deviceType) {
        this.m_deviceType = deviceType;
    }

    /**
     * set the image path
     *
     * @param path image path
     */
    public void setPath(String path) {
        this.m_path = path;
    }

    public void writeBuffer(BufferMgr m) {
        m.write(m_path.length());
        Helper.writeUTFBufForPath(m, m_path);
        m.write(m_deviceType);
        m.write(m_reserved1, m_reserved1.length);
    }
}
