/*
 * Decodes serial console output from the incoming stream into a protocol buffer held in common
 * with other message classes. readBuffer reads a size, checks it against that buffer, then copies
 * that many bytes. getDataSize and getData give the result; the text form shows only the size.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.buffer.Buffers;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/**
 * Message with data from serial console to be displayed.
 */
public class SerialConsoleOutput extends MahoganyProtocol {
    protected static SerialConsoleOutput  s_protocol = null;

    protected  int         m_dataSize;
    /**
     * The array in Buffers.m_protocolBuffer at construction, also used by SSPBitBlt, so its
     * contents last only until the next read into it.
     */
    protected  byte[]      m_data;    /* shared protocol buffer */

    /**
     * Singleton.
     */
    protected SerialConsoleOutput()
        {
        m_dataSize = 0;
        m_data     = Buffers.m_protocolBuffer;
        }
        
    /**
     * Provides an instance of this class.
     * @return SerialConsoleOutput Instance object.
     */
    public static SerialConsoleOutput getInstance()
        {
        synchronized(SerialConsoleOutput.class)
            {
            if (s_protocol == null)
                s_protocol = new SerialConsoleOutput();
            return s_protocol;
            }
        }

     public void recycle()
        {
        }

    public int getId()
        {
        return 0x61;
        }

    public  void readBuffer(BufferMgr buffer)
        {
        // A size below zero or above the array length throws; with an array of 4096 bytes, 4096 is
        // accepted and 4097 is not.
        m_dataSize = buffer.readInt();
        if (m_dataSize < 0 || m_dataSize > m_data.length)
            {
            int size = m_dataSize;
            // Cleared before throwing, so getDataSize does not report a size that was never read.
            m_dataSize = 0;
            throw new IllegalArgumentException("Invalid data size: " + size);
            }
        buffer.readBytes(m_data, m_dataSize);
        }

    public void writeBuffer(BufferMgr buffer)
        {
        }

    public String toString()
        {
        ResourceMgr     mrgr = ResourceMgr.getInstance(); 
        ArrayList       list = ArrayListStringBufferPool.getInstance();
        StringBuffer    sbuffer = Helper.valueOf(m_dataSize);
        list.add(sbuffer);
        String strval = mrgr.getResourceString("console.output", list);
        StringBufferPool.recycle(sbuffer);
        ArrayListStringBufferPool.recycle(list);
        return strval;
        }


    public int getDataSize()
        {
        return m_dataSize;
        }

    /**
     * The full shared array; only the first getDataSize bytes come from the last message.
     */
    public byte[] getData()
        {
        return m_data;
        }
}
