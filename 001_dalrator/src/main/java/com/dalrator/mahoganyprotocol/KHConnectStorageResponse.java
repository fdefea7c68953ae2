/*
 * Singleton reply with id 132 to a connect storage request. readBuffer decodes a length-prefixed
 * error string, an error code and 12 reserved bytes, then recycles any earlier entries and fills
 * the list with KHStorageResponseItem entries until the payload size is used up; getError,
 * getErrorStr and iterator expose the result. getInstance resets only the error string, so the
 * list from the last read stays until the next readBuffer.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class KHConnectStorageResponse extends KHHeader {
    protected static KHConnectStorageResponse s_protocol = null;
    public static final int DEFAULT_MSG_SZ = 128 + 4 * 100;
    public static final int RESERVED_1_SZ = 12;
    protected String m_errorStr;
    protected int m_error;
    protected byte[] m_reserved1;
    protected ArrayList<KHStorageResponseItem> m_storageList;

    protected KHConnectStorageResponse() {
        super();
        setId(132);
        m_error = 0;
        m_reserved1 = new byte[RESERVED_1_SZ];
        Arrays.fill(m_reserved1, (byte) 0); // initialize to 0
        m_storageList = new ArrayList<KHStorageResponseItem>();
    }

    public static KHHeader getInstance() {
        synchronized (KHConnectStorageResponse.class) {
            if (s_protocol == null) {
                s_protocol = new KHConnectStorageResponse();
            }
            s_protocol.m_errorStr = "";
            return s_protocol;
        }
    }

    public void recycle() {
        synchronized (KHConnectStorageResponse.class) {
            m_errorStr = null;
        }
    }

    /**
     * this will effectively clear the connect storage response
     */
    public void clear() {
        KHStorageResponseItem si;
        Iterator it = iterator();
        while (it.hasNext()) {
            si = (KHStorageResponseItem) it.next();
            si.recycle();
        }
        m_storageList.clear();
    }

    /**
     * returns error
     *
     * @return error
     */
    public int getError() {
        return m_error;
    }

    /**
     * returns error string
     *
     * @return error string
     */
    public String getErrorStr() {
        return m_errorStr;
    }

    public void readBuffer(BufferMgr m) {
        // The int read first is the length handed to readUTFBuf for the string that follows.
        m_errorStr = Helper.readUTFBuf(m, m.readInt());
        m_error = m.readInt();
        m.readBytes(m_reserved1, m_reserved1.length);
        clear();
        KHStorageResponseItem si;
        // The first DEFAULT_MSG_SZ (528) bytes count as the fixed part, and each item adds its own
        // payload size; with a payload size of 728 and items of 100, two items are read, and with
        // exactly 528 none are.
        for (int i = DEFAULT_MSG_SZ; i < getPayloadSize(); i += si.getPayloadSize()) {
            si = (KHStorageResponseItem) KHStorageResponseItem.getInstance();
            si.readBuffer(m);
            m_storageList.add(si);
        }
    }

    /**
     * iterator for all elements of the storage list
     *
     * @return iterator for storage list elements
     */
    public Iterator<KHStorageResponseItem> iterator() {
        return m_storageList.iterator();
    }
}
