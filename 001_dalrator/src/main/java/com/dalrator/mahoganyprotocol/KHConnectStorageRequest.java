package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;

import java.util.ArrayList;
import java.util.Iterator;

public class KHConnectStorageRequest extends KHHeader {
    protected static KHConnectStorageRequest s_protocol = null;
    public static final int DEFAULT_MSG_SZ = 0;
    protected ArrayList<KHConnectStorageItem> m_storageList;

    protected KHConnectStorageRequest() {
        super();
        setId(131);
        m_storageList = new ArrayList<KHConnectStorageItem>();
    }

    public static KHHeader getInstance() {
        synchronized (KHConnectStorageRequest.class) {
            if (s_protocol == null) {
                s_protocol = new KHConnectStorageRequest();
            }
            // Only the payload size is reset here; items already added stay in the list until
            // clear is called.
            s_protocol.m_payloadSize = DEFAULT_MSG_SZ;
            return s_protocol;
        }
    }

    public void recycle() {
    }

    public void writeBuffer(BufferMgr m) {
        // The KHHeader part goes out first, then each item in insertion order.
        Iterator it = iterator();
        super.writeBuffer(m);
        while (it.hasNext()) {
            KHConnectStorageItem si = (KHConnectStorageItem) it.next();
            si.writeBuffer(m);
        }
    }

    /**
     * this will effectively clear the connect storage request
     */
    public void clear() {
        KHConnectStorageItem si;
        Iterator it = this.iterator();
        while (it.hasNext()) {
            si = (KHConnectStorageItem) it.next();
            // Items go back to their pool, so callers must not use them after clear.
            si.recycle();
        }
        m_storageList.clear();
        m_payloadSize = 0;
    }

    /**
     * adds a new connect storage item to the storage list
     *
     * @param item new connect storage item
     */
    public void add(KHConnectStorageItem item) {
        m_storageList.add(item);
        // Sizes add up per item; two default items give 2 × 4116 = 8232.
        m_payloadSize += item.getPayloadSize();
    }

    /**
     * iterator for all elements of the storage list
     *
     * @return iterator for storage list elements
     */
    public Iterator<KHConnectStorageItem> iterator() {
        return m_storageList.iterator();
    }
}
