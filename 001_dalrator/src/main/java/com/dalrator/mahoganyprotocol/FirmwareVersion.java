/*
 * Parses the firmware version string from an incoming command and formats it for display through a
 * resource template, using one lazily created shared instance. Until readBuffer succeeds, the
 * version holds the localized "unknown" text.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.buffer.Buffers;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/** The class represents the Firmware Version command, which carries the
  * firmware version string.
  */
public class FirmwareVersion extends MahoganyProtocol
{

    /** The only object of the class. */
    protected static FirmwareVersion s_protocol = null;

    /**
     * Stays at this resource text if no message is ever read, so getFirmwareVersion never returns
     * null from this default.
     */
    protected String m_firmwareVersion = 
        ResourceMgr.getInstance().getResourceString("about.firmware.unknown");

    /**
    * Returns the singleton instance of the class.
    *
    * @return FirmwareVersion 
    */
    public static FirmwareVersion getInstance()
    {
        // Locking the class means concurrent first calls still create a single instance.
        synchronized (FirmwareVersion.class)
        {
            if (s_protocol == null)
            {
                s_protocol = new FirmwareVersion();
            }
            return s_protocol;
        }
    }

    public int getId()
    {
        return 0xC9;
    }

    /**
    * @see com.dalrator.mahoganyprotocol.MahoganyProtocol#readBuffer(
    *		com.dalrator.buffer.BufferMgr)
    */
    public void readBuffer(BufferMgr bufferMgr)
    {
        int firmwareLength = bufferMgr.readInt();
        // The length prefix is bounded by the shared scratch buffer, so a length of 12 reads 12
        // bytes, while a negative or oversized value throws before any bytes are read.
        if (firmwareLength < 0 || firmwareLength > Buffers.m_buffer.length)
        {
            throw new IllegalArgumentException("Invalid firmware version length: " + firmwareLength);
        }
        bufferMgr.readBytes(Buffers.m_buffer, firmwareLength);
        // The String copies the bytes, using the platform default charset, so later reuse of the
        // shared buffer leaves the version intact; a length of zero gives an empty string.
        m_firmwareVersion = new String(Buffers.m_buffer, 0, firmwareLength);
    }

    public void recycle()
    {
    }

    public String toString()
    {
        ResourceMgr resMgr = ResourceMgr.getInstance();
        ArrayList	params	= ArrayListStringBufferPool.getInstance();
        StringBuffer	stringBuffer = StringBufferPool.getInstance(m_firmwareVersion);
        params.add(stringBuffer);
        String returnString = resMgr.getResourceString("firmware.version", params);

        // The pooled buffers go back only after the formatted string has been built from them.
        StringBufferPool.recycle(stringBuffer);
        ArrayListStringBufferPool.recycle(params);
        return returnString;
    }

    /**	
    * @see com.dalrator.mahoganyprotocol.MahoganyProtocol#writeBuffer(
    *		com.dalrator.buffer.BufferMgr)
    */
    public void writeBuffer(BufferMgr bufferMgr)
    {
    }

    public String getFirmwareVersion()
    {
        return m_firmwareVersion;
    }
}
