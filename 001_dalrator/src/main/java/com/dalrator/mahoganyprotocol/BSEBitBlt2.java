/*
 * Decodes one block-transfer video message that carries two sets of top, left, bottom and right
 * bytes, named A and B, through one lazily created shared instance. readBuffer parses the header
 * into fields and copies the compressed payload into the array taken from
 * Buffers.m_protocolBuffer. readBufferForSendingToNative instead copies the raw 21-byte header and
 * the video data into that same array, with byte 0 left for putCommand, and getDataToNative and
 * getDataSizeToNative expose the result. toString formats the parsed fields through the
 * bse.bit.blt.2 resource string.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.buffer.Buffers;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class BSEBitBlt2 extends MahoganyProtocol
{
	
	/* SINGLETON STUFF */
	
	protected BSEBitBlt2()
	{
	}
	
	protected static BSEBitBlt2 s_protocol = null;
	
	/**
	 * The class lock makes the first call create exactly one instance; later calls return it.
	 */
	public static BSEBitBlt2 getInstance()
	{
		synchronized (BSEBitBlt2.class)
		{
			if (s_protocol == null)
				s_protocol = new BSEBitBlt2();
			return s_protocol;
		}
	}
	
	/* CONSTANTS */
	
	public static final int BLT_TYPE_NO_BSE = 0;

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
	
	protected byte m_topA = 0;
	
	protected byte m_leftA = 0;
	
	protected byte m_bottomA = 0;
	
	protected byte m_rightA = 0;
	
	protected byte m_topB = 0;
	
	protected byte m_leftB = 0;
	
	protected byte m_bottomB = 0;
	
	protected byte m_rightB = 0;
	
	protected int m_sequenceNumber = 0;
	
	/**
	 * Refers to the array held by Buffers.m_protocolBuffer at creation, the same field BSEBitBlt
	 * uses, rather than to a copy.
	 */
	protected byte[] m_dataType  = Buffers.m_protocolBuffer;	
	
	/**
	 * Set only by readBufferForSendingToNative: 21 header bytes plus the video data length.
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
		return 240;
	}
	
	@Override
	public void readBuffer(BufferMgr bufferMgr)
	{
		// Reads three ints, the four A bytes, the four B bytes and the sequence number in that
		// order, then the payload.
		m_bltType = bufferMgr.readInt();
		m_compressedLength = bufferMgr.readInt();
		m_uncompressedLength = bufferMgr.readInt();
		m_topA = bufferMgr.readByte();
		m_leftA = bufferMgr.readByte();
		m_bottomA = bufferMgr.readByte();
		m_rightA = bufferMgr.readByte();
		m_topB = bufferMgr.readByte();
		m_leftB = bufferMgr.readByte();
		m_bottomB = bufferMgr.readByte();
		m_rightB = bufferMgr.readByte();
		m_sequenceNumber = bufferMgr.readInt();
		// The payload length is taken from the message and rejected when negative or larger than
		// the array, so readBytes never writes past it.
		if (m_compressedLength < 0 || m_compressedLength > m_dataType.length)
			throw new IndexOutOfBoundsException("Compressed length out of range: " + m_compressedLength);
		bufferMgr.readBytes(m_dataType,m_compressedLength);	
	}

    /**
     * Because 21 % 2 is 1, header bytes 1 to 20 are read and index 0 is left for putCommand. Bytes
     * 8 to 11 form a little-endian length: 00 01 00 00 gives 256, so m_cbyDataSize becomes 277 and
     * the second loop copies indexes 21 to 276.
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
    	// The limit subtracts the header already stored; a length with its top bit set comes out
    	// negative and fails as well.
    	if (videoDataSize < 0 || videoDataSize > m_dataType.length - m_cbyDataSize)
    		throw new IndexOutOfBoundsException("Video data size out of range: " + videoDataSize);
    	m_cbyDataSize += videoDataSize;
      	
    	// Now copy the video data bytes to same buffer. 
    	for (int j=iLen; j < m_cbyDataSize; j++)
    		m_dataType[j] = bufferMgr.readByte();
    	
    	
    }
    /**
     * Returns the shared array, not a copy; only the first getDataSizeToNative bytes are
     * meaningful.
     */
    public byte[] getDataToNative()
    {
    	return m_dataType;
    	
    }
    
    public int getDataSizeToNative()
    {
    	return m_cbyDataSize;
    	
    }

    /**
     * Writes only index 0, which readBufferForSendingToNative never fills.
     */
    public void putCommand(int command)
    {
    	m_dataType[CmdOffset] = (byte)command;
    }
    
	@Override
	public void writeBuffer(BufferMgr bufferMgr)
	{
	}
	
	/**
	 * The twelve fields become pooled StringBuffers and are passed, in this order, to the
	 * bse.bit.blt.2 resource string; every buffer and the list are returned to their pools after
	 * the String has been built.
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
		
		StringBuffer d = Helper.valueOf(m_topA);
		params.add(d);
		
		StringBuffer e = Helper.valueOf(m_leftA);
		params.add(e);
		
		StringBuffer f = Helper.valueOf(m_bottomA);
		params.add(f);
		
		StringBuffer g = Helper.valueOf(m_rightA);
		params.add(g);

		StringBuffer h = Helper.valueOf(m_topB);
		params.add(h);
		
		StringBuffer i = Helper.valueOf(m_leftB);
		params.add(i);
		
		StringBuffer j = Helper.valueOf(m_bottomB);
		params.add(j);
		
		StringBuffer k = Helper.valueOf(m_rightB);
		params.add(k);
		
		StringBuffer l = Helper.formatToHex(m_sequenceNumber);
		params.add(l);
		
		String ret = resMgr.getResourceString("bse.bit.blt.2", params);
		
		StringBufferPool.recycle(l);
		StringBufferPool.recycle(k);
		StringBufferPool.recycle(j);
		StringBufferPool.recycle(i);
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
	
	public byte getTopA()
	{
		return m_topA;
	}
	
	public byte getLeftA()
	{
		return m_leftA;
	}

	public byte getBottomA()
	{
		return m_bottomA;
	}
	
	public byte getRightA()
	{
		return m_rightA;
	}
	
	public int getSequenceNumber()
	{
		return m_sequenceNumber;
	}
	
	public byte[] getDataType()
	{
		return m_dataType;
	}
	
	public byte getTopB()
	{
		return m_topB;
	}

	public byte getLeftB()
	{
		return m_leftB;
	}
	
	public byte getBottomB()
	{
		return m_bottomB;
	}
	
	public byte getRightB()
	{
		return m_rightB;
	}
}
