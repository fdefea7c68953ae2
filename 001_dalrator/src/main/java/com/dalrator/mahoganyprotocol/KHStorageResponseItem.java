/*
 * Parses a storage reply that holds only an error string, an error code and 12 reserved bytes.
 * Instances come from a bounded free list. getInstance pops a pooled object, or builds a new one
 * when the list is empty, and sets its string to empty. recycle pushes the object back, or lets it
 * be discarded once 32 are already stored.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.Helper;

import java.util.Arrays;

public class KHStorageResponseItem extends KHHeader
{
    public static final int POOL_SIZE = 32;
    public static final int DEFAULT_MSG_SZ = 528;
    public static final int RESERVED_1_SZ = 12;
    public static final int ERROR_STATUS_NONE = 0;

    /**
     * Stack of free instances; s_poolCount is the number in use at the bottom of the array.
     */
    protected static KHStorageResponseItem[] s_pool = 
        new KHStorageResponseItem[POOL_SIZE];

    protected static int s_poolCount = 0;

    protected byte[] m_reserved1;
    protected String m_errorStr;
    protected int m_error;

    protected KHStorageResponseItem()
    {
        super();
        m_reserved1 = new byte[RESERVED_1_SZ];
        Arrays.fill(m_reserved1, (byte)0x0);
        m_error = ERROR_STATUS_NONE;
        m_payloadSize = DEFAULT_MSG_SZ;
    }    

    public static KHHeader getInstance()
    {
        KHStorageResponseItem value;

        synchronized(KHStorageResponseItem.class) {
            if (s_poolCount == 0) {
                value = 
                    new KHStorageResponseItem();
            }
            else {
                // Pops from the top: with 3 pooled, this takes s_pool[2] and leaves the count at
                // 2; the slot is cleared so the array does not hold a handed-out object.
                value = s_pool[--s_poolCount];
                s_pool[s_poolCount] = null;
            }
            value.m_errorStr = "";
        }
        return value;
    }

    public void recycle() {

        synchronized(KHStorageResponseItem.class) {
            m_errorStr = null;
            // When the pool is full the object is simply not kept and is left to garbage
            // collection.
            if (s_poolCount < POOL_SIZE) {
                s_pool[s_poolCount++]= this;
            }
        }
    }
    public void readBuffer(BufferMgr reader)
    {
        // Length prefix is read first, then handed with the reader to Helper.readUTFBuf to produce
        // the error text.
        m_errorStr = Helper.readUTFBuf(reader, reader.readInt());
        m_error = reader.readInt();
        reader.readBytes(m_reserved1, m_reserved1.length);
    }
    public String getErrorString() {return m_errorStr;}
    public int    getError()       {return m_error;}
}
