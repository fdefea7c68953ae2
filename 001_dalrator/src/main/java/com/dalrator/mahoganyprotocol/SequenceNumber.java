/*
 * Carries a sequence number behind three reserved bytes, and can both decode and encode it.
 * readBuffer and writeBuffer use the same layout in the same order, so the single shared instance
 * can store an incoming value and echo it out. Callers can also set the number with
 * setSequenceNumber before writing.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Message carrying a sequence number.
 */
public class SequenceNumber extends MahoganyProtocol {
    protected static SequenceNumber  s_protocol = null;

    public static final int   BUFFER_SZ = 3;

    protected int   m_sequenceNumber;
    /**
     * Zero-filled at construction, but each readBuffer overwrites it, so a later writeBuffer sends
     * the bytes that were last received.
     */
    protected byte  m_reservedBuffer[];
    
    /**
     * Singleton.
     */
    protected SequenceNumber()
        {
        m_sequenceNumber = 0;
        m_reservedBuffer = new byte[BUFFER_SZ];
        Arrays.fill(m_reservedBuffer, (byte)0);
        }
        
    /**
     * Provides an instance of this class.
     * @return SequenceNumber Instance object.
     */
    public static SequenceNumber getInstance()
        {
        synchronized(SequenceNumber.class)
            {
            if (s_protocol == null)
                s_protocol = new SequenceNumber();
            return s_protocol;
            }
        }
    public void recycle()
        {
        }

    public int getId()
        {
        return 0xef;
        }

    /**
     * Reads BUFFER_SZ bytes (3), then the sequence number as an int.
     */
    public  void readBuffer(BufferMgr buffer)
        {
        buffer.readBytes(m_reservedBuffer, m_reservedBuffer.length);
        m_sequenceNumber = buffer.readInt();
        }

    /**
     * Writes the same seven-byte layout that readBuffer reads: three reserved bytes, then the int.
     */
    public void writeBuffer(BufferMgr buffer)
        {
        buffer.write(m_reservedBuffer, m_reservedBuffer.length);
        buffer.write(m_sequenceNumber);
        }
        
    public String toString()
        {
        ResourceMgr     mrgr = ResourceMgr.getInstance(); 
        // The number goes into the resource text as hex, through a pooled list and buffer that are
        // returned after use.
        ArrayList       list = ArrayListStringBufferPool.getInstance();
        StringBuffer    number = Helper.formatToHex(m_sequenceNumber);
        list.add(number);
        String strval = mrgr.getResourceString("sequence.number", list);
        StringBufferPool.recycle(number);
        ArrayListStringBufferPool.recycle(list);
        return strval;
        }

    public int getSequenceNumber()
        {
        return m_sequenceNumber;
        }

    public void setSequenceNumber(int sequenceNumber)
        {
        m_sequenceNumber = sequenceNumber;
        }
}
