/*
 * Decodes an incoming bit block transfer message. readBuffer reads a fixed header into the fields
 * of the single shared instance, then reads the compressed bytes into a protocol buffer held in
 * common with other message classes. The getters then expose the last header read, and getDataType
 * returns the array that holds those bytes. Nothing is encoded for sending, and each read
 * overwrites the values left by the previous one.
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
 * Message carrying a bit block transfer header followed by its
 * compressed data.
 */
public class SSPBitBlt extends MahoganyProtocol {
    protected static SSPBitBlt  s_protocol = null;

    protected  int              m_compressedLength;
    protected  int              m_uncompressedLength;
    protected  byte             m_top;
    protected  byte             m_left;
    protected  byte             m_bottom;
    protected  byte             m_right;
    protected  int              m_sequenceNumber;
    /**
     * Holds the array in Buffers.m_protocolBuffer at construction, which SerialConsoleOutput also
     * takes, so a later read by either class may overwrite this data.
     */
    protected  byte[]           m_dataType;                /* shared protocol buffer */

    /**
     * Singleton.
     */
    protected SSPBitBlt()
        {
            m_compressedLength   = 0;
            m_uncompressedLength = 0;
            m_top                = 0x00;
            m_left               = 0x00;
            m_bottom             = 0x00;
            m_right              = 0x00;
            m_sequenceNumber     = 0;
            m_dataType           = Buffers.m_protocolBuffer;
        }
        
    /**
     * Provides an instance of this class.
     * @return SSPBitBlt Instance object.
     */
    public static SSPBitBlt getInstance()
        {
        synchronized(SSPBitBlt.class)
            {
            if (s_protocol == null)
                s_protocol = new SSPBitBlt();
            return s_protocol;
            }
        }

     public void recycle()
        {
        }

    public int getId()
        {
        return 0xed;
        }

    /**
     * Reads two ints for the compressed and uncompressed lengths, four single bytes for top, left,
     * bottom and right, and an int for the sequence number, in that order, then the data.
     */
    public  void readBuffer(BufferMgr buffer)
        {
        m_compressedLength   = buffer.readInt();
        m_uncompressedLength = buffer.readInt();
        m_top                = buffer.readByte();
        m_left               = buffer.readByte();
        m_bottom             = buffer.readByte();
        m_right              = buffer.readByte();
        m_sequenceNumber     = buffer.readInt();

        // The length must fit the shared array: with an array of 4096 bytes, a header giving 5000
        // or -1 is rejected before any data is read.
        if (m_compressedLength < 0 || m_compressedLength > m_dataType.length)
            {
            int length = m_compressedLength;
            // Reset before throwing, so getCompressedLength never reports more bytes than were
            // stored.
            m_compressedLength = 0;
            throw new IllegalArgumentException("Invalid compressed length: " + length);
            }

        buffer.readBytes(m_dataType, m_compressedLength);
        }

    public void writeBuffer(BufferMgr buffer)
        {
        }

    public String toString()
        {
        ResourceMgr     mrgr = ResourceMgr.getInstance(); 
        // The order of additions sets the order of the values in the resource text: compressed,
        // uncompressed, top, left, bottom, right, sequence.
        ArrayList       list = ArrayListStringBufferPool.getInstance();
        StringBuffer    compressed= Helper.valueOf(m_compressedLength);
        list.add(compressed);
        StringBuffer    uncompressed= Helper.valueOf(m_uncompressedLength);
        list.add(uncompressed);
        StringBuffer    top  = Helper.valueOf(m_top);
        list.add(top);
        StringBuffer    left = Helper.valueOf(m_left);
        list.add(left);
        StringBuffer    bottom= Helper.valueOf(m_bottom);
        list.add(bottom);
        StringBuffer    right = Helper.valueOf(m_right);
        list.add(right);
        StringBuffer    sequence = Helper.formatToHex(m_sequenceNumber);
        list.add(sequence);

        String strval = mrgr.getResourceString("ssp.bit.blt", list);
        // The pooled buffers go back only after the resource text has been built from them.
        StringBufferPool.recycle(sequence);
        StringBufferPool.recycle(right);
        StringBufferPool.recycle(bottom);
        StringBufferPool.recycle(left);
        StringBufferPool.recycle(top);
        StringBufferPool.recycle(uncompressed);
        StringBufferPool.recycle(compressed);
        ArrayListStringBufferPool.recycle(list);
        return strval;
        }


    public int getCompressedLength()
        {
        return m_compressedLength;
        }

    public int getUncompressedLength()
        {
        return m_uncompressedLength;
        }

    public byte getTop()
        {
        return m_top;
        }
    public byte getLeft()
        {
        return m_left;
        }
    public byte getBottom()
        {
        return m_bottom;
        }
    public byte getRight()
        {
        return m_right;
        }
    public int getSequenceNumber()
        {
        return m_sequenceNumber;
        }

    /**
     * Returns the whole shared array; only the first getCompressedLength bytes belong to the last
     * message read.
     */
    public byte[] getDataType()
        {
        return m_dataType;
        }
}
