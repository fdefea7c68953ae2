package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.buffer.Buffers;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/***********************************************************************************************************************
 * The EnhanceBitBlt class represents the Enhance BitBlt command. It carries the blit header, the snoop maps and the
 * compressed image data.<br><br>
 * 
 * This protocol is just used to store the information. The data can also be copied as a whole into a buffer that is
 * handed to the native code.
 **********************************************************************************************************************/
public class EnhanceBitBlt extends MahoganyProtocol 
{
    /*Number of entries in each snoop map.*/
    public static final int SNOOP_ROWS = 64;


    /** The only object of the class. */
    protected static EnhanceBitBlt s_protocol = null;

    /** Size of the snoop Map. */
    protected static int SnoopMapSize = 512;

    /** Size of the Hearder for Enhance Bit Blt Command */
    protected static int HeaderSize = 1 /*for command*/ + 2 /*for bitblt type*/ +
            1 /*for Tile Width*/ + 1 /*for Tile Height*/ + 4 /*for Tripplet Code*/ + 4 /*for Repeat Count*/ + 4 /*for Raw size data*/ + 4 /*for compressed data size*/;

    /** Offset of Command Value in the Buffer handled by Native Code */
    protected static int CmdOffset = 0;

    /** Offset of Video Data Size to native Code in the Buffer.*/
    protected static int VideoDataSizeOffset = HeaderSize - 4;


    //protocol specific fields.
    protected byte m_cmdId;
    /**
     * Header fields are filled in the same order readBuffer reads them from the wire: type, tile
     * width, tile height, triplet code, repeat count, raw size, compressed size.
     */
    protected short m_biltType;
    protected byte m_tileWidth;
    protected byte m_tileHeight;
    protected int m_tripletCode;
    protected int m_repeatCode;
    protected int m_rawSize;
    protected int m_scrunchSize;

    /**
     * Each map holds 64 ints. On the wire, low and high entries alternate row by row. That is 64 ×
     * 2 × 4 = 512 bytes, which matches SnoopMapSize.
     */
    protected int[] m_snoopLowMap = new int[SNOOP_ROWS];
    protected int[] m_snoopHighMap = new int[SNOOP_ROWS];

    /**
     * This is the shared protocol buffer, not a private array. readBuffer,
     * readBufferForSendingToNative, putCommand and setDataType all overwrite it, and the getters
     * hand out this same array.
     */
    protected byte[] m_dataType = Buffers.m_protocolBuffer;

    //For Native code
    protected int m_cbyDataSize;


    /**
    * The one and only constructor that is be used to create the only instance of this class
    */
    protected EnhanceBitBlt()
    {
    }


    /**
    * Returns the singleton instance of the class
    *
    * @return EnhanceBitBlt is the static private instance of the class
    */
    public static EnhanceBitBlt getInstance()
    {
        // Lazily created under the class lock. Every caller shares this one instance, so the
        // fields always hold the last message read.
        synchronized (EnhanceBitBlt.class)
        {
            if (s_protocol == null)
            {
                s_protocol = new EnhanceBitBlt();
            }
            return s_protocol;
        }
    }

    
    /**
     * Does nothing because this protocol is a static singleton.
     */
    public void recycle()
    {
    }
    
    /**
    * Returns the id of the command 
    *
    * @return 0xE3 command Id
    */
    public int getId()
    {
        return 0xE3;
    }

    /**
    * Returns a string that contains all the sub commands with their values to which
    * this message relates to.
    *
    * @Returns a string that contains all the sub commands with their values to which
    * this message relates to.
    */
    public String toString()
    {
        ResourceMgr resMgr = ResourceMgr.getInstance();

        // Parameters are added in the order the "enhance.bit.blt" resource text expects.
        // Reordering them mislabels the values.
        StringBuffer biltType = Helper.formatToHex(m_biltType);

        ArrayList params = ArrayListStringBufferPool.getInstance();
        params.add(biltType);

        StringBuffer tileWidth = Helper.valueOf(m_tileWidth);
        params.add(tileWidth);

        StringBuffer tileHeight = Helper.valueOf(m_tileHeight);
        params.add(tileHeight);

        StringBuffer tripletCode = Helper.formatToHex(m_tripletCode);
        params.add(tripletCode);

        StringBuffer repeatCode = Helper.formatToHex(m_repeatCode);
        params.add(repeatCode);

        StringBuffer rawSize = Helper.valueOf(m_rawSize);
        params.add(rawSize);

        StringBuffer scrunchSize = Helper.valueOf(m_scrunchSize);
        params.add(scrunchSize);

        String returnString = resMgr.getResourceString("enhance.bit.blt", params);


        //recycle all the buffers.
        ArrayListStringBufferPool.recycle(params);

        // Pooled buffers go back only after the resource string has been built from them.
        StringBufferPool.recycle(biltType);
        StringBufferPool.recycle(tileWidth);
        StringBufferPool.recycle(tileHeight);
        StringBufferPool.recycle(tripletCode);
        StringBufferPool.recycle(repeatCode);
        StringBufferPool.recycle(rawSize);
        StringBufferPool.recycle(scrunchSize);


        return returnString;

    }

    /**
    * Reads the information for the buffer. fills the elements of the class with the information read from the buffer
    *
    * @param bufferMgr object from where the information has to be read
    */
    public void readBuffer(BufferMgr bufferMgr)
    {
        m_biltType = bufferMgr.readShort();
        m_tileWidth = bufferMgr.readByte();
        m_tileHeight = bufferMgr.readByte();
        m_tripletCode = bufferMgr.readInt();
        m_repeatCode = bufferMgr.readInt();
        m_rawSize = bufferMgr.readInt();
        m_scrunchSize = bufferMgr.readInt();

        // The size is checked before any bytes are copied into the shared buffer. A negative size
        // or one larger than the buffer is rejected, but the header fields above are already
        // overwritten when this throws.
        if (m_scrunchSize < 0 || m_scrunchSize > m_dataType.length)
        {
            throw new IllegalArgumentException("Invalid compressed data size: " + m_scrunchSize);
        }

        // Reads one low entry, then one high entry, per row. Reading all low entries first would
        // scramble both maps.
        for (int i = 0; i < m_snoopLowMap.length; i++)
        {
            m_snoopLowMap[i] = bufferMgr.readInt();
            m_snoopHighMap[i] = bufferMgr.readInt();
        }

        // Compressed data is copied from offset 0, so it also overwrites the command byte at
        // CmdOffset.
        bufferMgr.readBytes(m_dataType, m_scrunchSize);
    }

    /** 
     * This method is used to read header and data buffer form bufferMgr and store it in internal
     * byte array for Native code.
     * 
     * @param bufferMgr - Object by using which we get the data
     */
    public void readBufferForSendingToNative(BufferMgr bufferMgr)
    {
        m_cbyDataSize = HeaderSize;

        // Starts at 1 because byte 0 is the command slot set by putCommand. The loop copies the
        // remaining 20 of the 21 header bytes verbatim.
        int index = 1;

        //reading the header into m_dataType.
        while (index < HeaderSize)
        {
            m_dataType[index++] = bufferMgr.readByte();
        }

        //reading the size of the video data
        //converting the little endian bytes to the int.
        int videoDataSize = (m_dataType[VideoDataSizeOffset] & 0xFF) |
            ((m_dataType[VideoDataSizeOffset + 1] & 0xFF) << 8) |
            ((m_dataType[VideoDataSizeOffset + 2] & 0xFF) << 16) |
            ((m_dataType[VideoDataSizeOffset + 3] & 0xFF) << 24);

        // The size is the last header field, at offset 17, in little-endian order. It must leave
        // room for the 21-byte header and the 512-byte snoop maps. A set top bit makes it negative
        // and it is rejected.
        if (videoDataSize < 0 || videoDataSize > m_dataType.length - HeaderSize - SnoopMapSize)
        {
            // Reset so getDataSizeToNative reports no data after a rejected message. The header
            // bytes are already overwritten.
            m_cbyDataSize = 0;
            throw new IllegalArgumentException("Invalid video data size: " + videoDataSize);
        }

        // Example: a video size of 1000 gives 21 + 1000 + 512 = 1533 bytes to copy and report.
        m_cbyDataSize += videoDataSize;

        //Add the snoop map size also.
        m_cbyDataSize += SnoopMapSize;

        //reading the data with the specified size
        while (index < m_cbyDataSize)
        {
            // Continues from the end of the header and copies the video data and snoop maps
            // verbatim, in wire order.
            m_dataType[index++] = bufferMgr.readByte();
        }
    }

    /** 
     * This method is used to to get Header & Data stored in array
     * 
     * @return - Stored Header & Data buffer.
     */
    public byte[] getDataToNative()
    {
        // Returns the shared array itself. Only the first getDataSizeToNative() bytes belong to
        // the current message.
        return m_dataType;
    }

    /** 
     * This method is used to to get Size of the Data.
     * 
     * @return - Size of the Data.
     */
    public int getDataSizeToNative()
    {
        return m_cbyDataSize;
    }

    /** 
     * This method is used to set the appropriate Command to the byte array.
     *
     * @param cmdIndex - Command value to be set
     */
    public void putCommand(int cmdIndex)
    {
        // Keeps the low 8 bits only. readBufferForSendingToNative never writes byte 0, so this may
        // be called before or after it.
        m_dataType[CmdOffset] = (byte) cmdIndex;
    }


    /**
    * Writes the information to the buffer. fills the buffer with the value stored in the elements of the object
    *
    * @param bufferMgr object to where the information has to be written
    */
    public void writeBuffer(BufferMgr bufferMgr)
    {
        // writing the data is just not done.
    }

    public short getBiltType()
    {
        return m_biltType;
    }

    public int[] getSnoopLowMap()
    {
        return m_snoopLowMap;
    }

    public int[] getSnoopHighMap()
    {
        return m_snoopHighMap;
    }

    public byte[] getDataType()
    {
        return m_dataType;
    }

    public void setDataType(byte[] dataType)
    {
        // Copies at most the buffer length. Longer input is cut off, shorter input leaves the rest
        // of the buffer unchanged, and a null argument throws.
        int index = Math.min(dataType.length, m_dataType.length);
        System.arraycopy(dataType, 0, m_dataType, 0, index);
    }

    public byte getTileWidth()
    {
        return m_tileWidth;
    }

    public byte getTileHeight()
    {
        return m_tileHeight;
    }

    public int getTripletCode()
    {
        return m_tripletCode;
    }
    
    public int getRepeatCode()
    {
        return m_repeatCode;
    }
    
    public int getRawSize()
    {
        return m_rawSize;
    }
    
    public int getScrunchSize()
    {
        return m_scrunchSize;
    }
}
