/*
 * Decodes one block-transfer video message from a BufferMgr through a single lazily created shared
 * instance, in one of two ways. readBuffer parses the header into fields and copies the compressed
 * payload into the array taken from Buffers.m_protocolBuffer. readBufferForSendingToNative instead
 * copies the raw header and video data into that same array and leaves byte 0 for putCommand, so
 * that getDataToNative and getDataSizeToNative can pass the bytes on. toString formats the parsed
 * fields through the bse.bit.blt resource string.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.buffer.Buffers;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class BSEBitBlt extends MahoganyProtocol
{
	
	/* SINGLETON STUFF */
	
	protected BSEBitBlt()
	{
	}
	
	protected static BSEBitBlt s_protocol = null;
	
	/**
	 * Creates the instance on the first call; the class lock stops two threads from each creating
	 * one.
	 */
	public static BSEBitBlt getInstance()
	{
		synchronized (BSEBitBlt.class)
		{
			if (s_protocol == null)
				s_protocol = new BSEBitBlt();
			return s_protocol;
		}
	}
	
	/* CONSTANTS */
	
	public static final int BLT_TYPE_NO_BSE = 0;
	
	public static final int BLT_TYPE_1BPP_BSE = 1;	
	
	public static final int BLT_TYPE_3BPP_BSE = 3;
	
	public static final int BLT_TYPE_8BPP_BSE = 8;
	
	public static final int BLT_TYPE_16BPP_BSE = 16;
	
	public static final int BLT_TYPE_TRUE_8BPP = 18;
	
	protected static int HeaderSize = 21;
	protected static int CmdOffset = 0;
	protected static int VideoDataSizeOffset = 8;
	
	/* DATA */
	
	protected int m_bltType = BLT_TYPE_NO_BSE;
	
	protected int m_compressedLength = 0;
	
	protected int m_uncompressedLength = 0;
	
	protected byte m_top = 0;
	
	protected byte m_left = 0;
	
	protected byte m_bottom = 0;
	
	protected byte m_right = 0;
	
	protected int m_sequenceNumber = 0;
	
	/**
	 * Refers to whatever array Buffers.m_protocolBuffer holds when the instance is created, not to
	 * a private copy; BSEBitBlt2 takes its array from the same field.
	 */
	protected byte[] m_dataType   = Buffers.m_protocolBuffer;	

	/**
	 * Count of valid bytes in m_dataType after readBufferForSendingToNative: the 21-byte header
	 * plus the video data.
	 */
	protected int m_cbyDataSize;
	/* PUBLIC INTERFACE */
	
	@Override
	public void recycle()
	{
	}
	
	@Override
	public int getId()
	{
		return 231;
	}
	
	@Override
	public void readBuffer(BufferMgr bufferMgr)
	{
		m_bltType = bufferMgr.readInt();
		m_compressedLength = bufferMgr.readInt();
		m_uncompressedLength = bufferMgr.readInt();
		m_top = bufferMgr.readByte();
		m_left = bufferMgr.readByte();
		m_bottom = bufferMgr.readByte();
		m_right = bufferMgr.readByte();
		m_sequenceNumber = bufferMgr.readInt();
		// The payload length comes from the message, so it is rejected when negative or larger
		// than the array, before any byte is copied.
		if (m_compressedLength < 0 || m_compressedLength > m_dataType.length)
			throw new IndexOutOfBoundsException("Compressed length out of range: " + m_compressedLength);
		bufferMgr.readBytes(m_dataType,m_compressedLength);	
	}
	
    /**
     * HeaderSize is 21 and 21 % 2 is 1, so the first loop starts at index 1 and reads header bytes
     * 1 to 20, leaving index 0 for putCommand. Bytes 8 to 11 are then read as a little-endian
     * length: 10 00 00 00 gives 16, so m_cbyDataSize becomes 37 and the second loop copies 16 more
     * bytes into indexes 21 to 36. This path leaves the parsed fields unchanged.
     */
    public void  readBufferForSendingToNative(BufferMgr bufferMgr)
    {
    	int iLen = 0;
    	m_cbyDataSize = HeaderSize;
    	// copy the rest of the header after the command byte to a buffer
    	for (iLen = 2 - m_cbyDataSize%2; iLen < HeaderSize; iLen++)
    		m_dataType[iLen] = bufferMgr.readByte();
    	// convert Data Size fileld to a valid DWORD
    	int videoDataSize = ( (((int)m_dataType[VideoDataSizeOffset] & 0x000000FF)) +
    				( (((int)m_dataType[VideoDataSizeOffset+1] & 0x000000FF)<<8) )+
    				( (((int)m_dataType[VideoDataSizeOffset+2] & 0x000000FF)<<16) )+
    				( (((int)m_dataType[VideoDataSizeOffset+3] & 0x000000FF)<<24) ) );
    	// The check leaves room for the header already stored; a length with its top bit set comes
    	// out negative and is rejected as well.
    	if (videoDataSize < 0 || videoDataSize > m_dataType.length - m_cbyDataSize)
    		throw new IndexOutOfBoundsException("Video data size out of range: " + videoDataSize);
    	m_cbyDataSize += videoDataSize;
      	
    	// Now copy the video data bytes to same buffer. 
    	for (int j=iLen; j < m_cbyDataSize; j++)
    		m_dataType[j] = bufferMgr.readByte();
    	
    	
    }
    /**
     * Returns the shared array itself; only its first getDataSizeToNative bytes belong to the last
     * message.
     */
    public byte[] getDataToNative()
    {
    	return m_dataType;
    	
    }
    public int getDataSizeToNative()
    {
    	return m_cbyDataSize;
    	
    }
    
    public void putCommand(int command)
    {
    	m_dataType[CmdOffset] = (byte)command;
    }
	
	@Override
	public void writeBuffer(BufferMgr bufferMgr)
	{
	}
	
	/**
	 * Each field becomes a pooled StringBuffer and is passed, in this order, as a parameter to the
	 * bse.bit.blt resource string. All the buffers and the list go back to their pools once the
	 * String has been built.
	 */
	@Override
	public String toString()
	{
		ResourceMgr resMgr = ResourceMgr.getInstance();
		
		ArrayList<StringBuffer> params = ArrayListStringBufferPool.getInstance();
		
		StringBuffer a = Helper.formatToHex(m_bltType);
		params.add(a);

		StringBuffer b = Helper.valueOf(m_compressedLength);
		params.add(b);
		
		StringBuffer c = Helper.valueOf(m_uncompressedLength);
		params.add(c);
		
		StringBuffer d = Helper.valueOf(m_top);
		params.add(d);
		
		StringBuffer e = Helper.valueOf(m_left);
		params.add(e);
		
		StringBuffer f = Helper.valueOf(m_bottom);
		params.add(f);
		
		StringBuffer g = Helper.valueOf(m_right);
		params.add(g);
		
		StringBuffer h = Helper.formatToHex(m_sequenceNumber);
		params.add(h);
		
		String ret = resMgr.getResourceString("bse.bit.blt", params);
		
		StringBufferPool.recycle(h);
		StringBufferPool.recycle(g);
		StringBufferPool.recycle(f);
		StringBufferPool.recycle(e);
		StringBufferPool.recycle(d);
		StringBufferPool.recycle(c);
		StringBufferPool.recycle(b);
		StringBufferPool.recycle(a);
		
		ArrayListStringBufferPool.recycle(params);
		
		return ret;
	}
	
	/* ACCESS */
	
	public int getBltType()
	{
		return m_bltType;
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
	
	public byte[] getDataType()
	{
		return m_dataType;
	}
}
