/*
 * Parses a blit message into one reused instance, in one of two forms. The first is decoded
 * fields: bilt type, font size, two rectangles and video data. The second is a raw
 * header-plus-data block with byte 0 left for a command, laid out for native code. getInstance
 * returns the shared object with fresh source and destination Regions, which recycle hands back
 * and clears, so reads and toString need a getInstance since the last recycle. Both read paths
 * fill the same array taken from Buffers.m_protocolBuffer, and m_dataSize records how much of it
 * is valid.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.buffer.Buffers;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class BitBlt
        extends MahoganyProtocol
{
    /**
     * Created lazily; getInstance creates one only while this is null.
     */
    protected static BitBlt s_protocol = null;

/******************************************************************************
* 
*  static constants
* 
******************************************************************************/

    protected static int HeaderSize = 25;
    /**
     * Index of the command byte, the slot putCommand writes.
     */
    protected static int CmdOffset = 0;

    /**
     * With the 25-byte header this is 21, so the video data length sits in header bytes 21 to 24,
     * the last four header bytes.
     */
    protected static int VideoDataSizeOffset =
        (BitBlt.HeaderSize - 4);

/******************************************************************************
* 
*  attributes
* 
******************************************************************************/

    /**
     * The cmd Id.
     */

    protected byte m_cmdId;

    /**
     * The bilt type
     */

    protected short m_biltType = 0;

    /**
     * The font data
     */

    protected byte m_fontHeight = 0;
    protected byte m_fontWidth = 0;

    /**
     * The source and destination rectangles
     */

    protected Region m_sourceRectangle;
    protected Region m_destinationRectangle;

    /**
     * Count of valid bytes in m_dataType: the video data length after readBuffer, and header plus
     * video data after readBufferForSendingToNative. It is 0 after that method rejects a size.
     */
    protected int m_dataSize = 0;

    /*
     * The raw video data for this byte[] will have the
     * header information first then the video data
     * follows...
     */

    protected byte[] m_dataType = Buffers.m_protocolBuffer;

/******************************************************************************
* 
*  constructor
* 
******************************************************************************/

    /**
     * The empty constructor.
     */

    protected BitBlt() {}

/******************************************************************************
* 
*  instance
* 
******************************************************************************/

    /**
     * Returns singleton object
     */


    public static BitBlt getInstance()
    {
        // The class lock keeps creation of the singleton and the rectangle replacement from
        // interleaving between threads.
        synchronized (BitBlt.class)
        {
            if (s_protocol == null)
            {
                s_protocol = new  BitBlt();
            }

            // Fresh Regions are fetched on every call, not only the first, because recycle nulls
            // both fields; without this, reuse after recycle would fail in readBuffer.
            s_protocol.m_sourceRectangle =
                Region.getInstance();
            s_protocol.m_destinationRectangle =
                Region.getInstance();

            return (s_protocol);
        }
    }

/******************************************************************************
* 
*  recycle
* 
******************************************************************************/

    /**
     * Clean up resources and free object for re-use.
     */

    public void recycle()
    {
        synchronized (BitBlt.class)
        {
            // Precondition: getInstance ran since the last recycle, since a second recycle would
            // dereference the nulled rectangles.
            m_sourceRectangle.recycle();
            m_destinationRectangle.recycle();

            m_sourceRectangle = null;
            m_destinationRectangle = null;
        }

        return;
    }

/******************************************************************************
* 
*  buffer methods
* 
******************************************************************************/

    /**
     * Reads all of the data from the specified buffer.
     */


    public void readBuffer( BufferMgr buffer )
    {

        // Field order is the read order: bilt type, font height, font width, source rectangle,
        // destination rectangle, then the int data length.
        m_biltType = buffer.readShort();
        m_fontHeight = buffer.readByte();
        m_fontWidth = buffer.readByte();

        m_sourceRectangle.readBuffer( buffer );
        m_destinationRectangle.readBuffer( buffer );

        /*
         * The video data size followed by the video data itself
         */

        m_dataSize = buffer.readInt();

        // A negative length, or one larger than the shared array, is refused before any bytes are
        // copied; m_dataSize keeps the refused value when this throws.
        if ((m_dataSize < 0) || (m_dataSize > m_dataType.length))
        {
            throw new IllegalArgumentException( "video data size " + m_dataSize );
        }

        buffer.readBytes(m_dataType, m_dataSize);

        return;
    }


    // Reads the header and the video data from the buffer into
    //  m_dataType so it can be passed along to the native code;
    //  byte 0 is left for the command (see putCommand)
    public void readBufferForSendingToNative( BufferMgr buffer )
    {
        int i;
        
        
        // Starts the count at the full header length so the video data is counted after it.
        m_dataSize = HeaderSize;
        
        // Index 0 is skipped to leave room for putCommand, so only bytes 1 to 24 come from the
        // buffer.
        for( i = 1; i < HeaderSize; i++)
        {
            m_dataType[ i ] = buffer.readByte();
        }

        /* 
         *  Blt Video data size from header and get the remaining
         *  data (if any)
         */

        int videoDataSize = (((int)m_dataType[ VideoDataSizeOffset] & 0xFF) |
                       ((int)m_dataType[ VideoDataSizeOffset + 1] & 0xFF) << 8 |
                       ((int)m_dataType[ VideoDataSizeOffset + 2] & 0xFF) << 16 |
                       ((int)m_dataType[ VideoDataSizeOffset + 3] & 0xFF) << 24);

        // A result with the high bit of byte 24 set is negative and refused, as is any length past
        // the space left after the header. m_dataSize is reset so getDataSizeToNative reports
        // nothing valid.
        if ((videoDataSize < 0) || (videoDataSize > m_dataType.length - HeaderSize))
        {
            m_dataSize = 0;
            throw new IllegalArgumentException( "video data size " + videoDataSize );
        }

        m_dataSize += videoDataSize;

        // i carries on from HeaderSize, so the video bytes land directly after the header.
        for( /* value for i */; i < m_dataSize; i++)
        {
            m_dataType[ i ] = buffer.readByte();
        }

        return;
    }

    /**
     * Returns the shared array itself; only the first getDataSizeToNative() bytes belong to the
     * last read.
     */
    public byte[] getDataToNative()
    {
        return(m_dataType);
    }

    public int getDataSizeToNative()
    {
        return(m_dataSize);
    }

    /**
     * Only the low eight bits survive the cast, e.g. 0x1E2 is stored as 0xE2.
     * readBufferForSendingToNative never writes index 0, so this may be called before or after it.
     */
    public void putCommand( int cmd )
    {
        m_dataType[0] = (byte)cmd;

        return;
    }

    /**
     * Writes no data.
     */


    public void writeBuffer( BufferMgr buffer )
    {
        return;
    }

    /**
     * Returns the string value of the object.
     */

    public String toString()
    {
        // Twelve pooled StringBuffers are added in the order the bit.blt template takes them:
        // type, font width and font height in hex, then source x, y, width and height, destination
        // x, y, width and height, and the data size. The list and every buffer are returned to
        // their pools after formatting.
        ResourceMgr rm =
            (ResourceMgr)ResourceMgr.getInstance();
        StringBuffer job1 = Helper.formatToHex( m_biltType );
        StringBuffer job2 =null;
        StringBuffer job3 = null;
        StringBuffer job4 = null;
        StringBuffer job5 = null;
        StringBuffer job6 = null;
        StringBuffer job7 = null;
        StringBuffer job8 = null;
        StringBuffer job9 = null;
        StringBuffer job10 = null;
        StringBuffer job11 = null;
        StringBuffer job12 = null;
        ArrayList alsf = ArrayListStringBufferPool.getInstance();

        alsf.add( job1 );
        job2 = Helper.formatToHex( m_fontWidth );
        alsf.add( job2 );
        job3 = Helper.formatToHex( m_fontHeight );
        alsf.add( job3 );
        job4 = (StringBuffer)StringBufferPool.getInstance();
        job4.append( m_sourceRectangle.getX() );
        alsf.add( job4 );
        job5 = (StringBuffer)StringBufferPool.getInstance();
        job5.append( m_sourceRectangle.getY() );
        alsf.add( job5 );
        job6 = (StringBuffer)StringBufferPool.getInstance();
        job6.append( m_sourceRectangle.getWidth() );
        alsf.add( job6 );
        job7 = (StringBuffer)StringBufferPool.getInstance();
        job7.append( m_sourceRectangle.getHeight() );
        alsf.add( job7 );
        job8 = (StringBuffer)StringBufferPool.getInstance();
        job8.append( m_destinationRectangle.getX() );
        alsf.add( job8 );
        job9 = (StringBuffer)StringBufferPool.getInstance();
        job9.append( m_destinationRectangle.getY() );
        alsf.add( job9 );
        job10 = (StringBuffer)StringBufferPool.getInstance();
        job10.append( m_destinationRectangle.getWidth() );
        alsf.add( job10 );
        job11 = (StringBuffer)StringBufferPool.getInstance();
        job11.append( m_destinationRectangle.getHeight() );
        alsf.add( job11 );
        job12 = (StringBuffer)StringBufferPool.getInstance();
        job12.append( m_dataSize);
        alsf.add( job12 );
        String returnValue =
            rm.getResourceString( "bit.blt", alsf ); 

        ArrayListStringBufferPool.recycle( alsf );
        StringBufferPool.recycle( job1 );
        StringBufferPool.recycle( job2 );
        StringBufferPool.recycle( job3 );
        StringBufferPool.recycle( job4 );
        StringBufferPool.recycle( job5 );
        StringBufferPool.recycle( job6 );
        StringBufferPool.recycle( job7 );
        StringBufferPool.recycle( job8 );
        StringBufferPool.recycle( job9 );
        StringBufferPool.recycle( job10 );
        StringBufferPool.recycle( job11 );
        StringBufferPool.recycle( job12 );

        return ( returnValue ); 
    }

/******************************************************************************
* 
*  getId
* 
******************************************************************************/

    /**
     * Returns the ID of this message.
     */

    public int getId()
    {
        return( 226 );
    }

/******************************************************************************
* 
*  getter and setter methods
* 
******************************************************************************/

    /**
     * Returns the bilt type
     */
    public short getBiltType()
    {
        return( m_biltType );
    }

    /**
     * Returns the font width
     */
    public byte getFontWidth()
    {
        return( m_fontWidth );
    }

    /**
     * Returns the font height
     */
    public byte getFontHeight()
    {
        return( m_fontHeight );
    }

    /**
     * Returns the source rectangle
     */
    public Region getSourceRectangle()
    {
        return( m_sourceRectangle );
    }

    /**
     * Returns the destination rectangle
     */
    public Region getDestinationRectangle()
    {
        return( m_destinationRectangle );
    }

    /**
     * Returns the size of the data.
     */
    public int getSize()
    {
        return( m_dataSize );
    }
    /**
     * The same shared array that getDataToNative returns.
     */
    public byte[] getDataType()
    {
        return( m_dataType );
    }
}
