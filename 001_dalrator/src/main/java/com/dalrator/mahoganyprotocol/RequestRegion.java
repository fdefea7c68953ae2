/*
 * Builds the outgoing message that names a region of interest by its x and y position. Callers get
 * the shared instance from getInstance, set the position with setRegionX and setRegionY, and then
 * call writeBuffer. getInstance zeroes both coordinates on every call, so the setters must run
 * after it and before writeBuffer.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

/**
 * Message to request a region of interest.
 */
public class RequestRegion extends MahoganyProtocol {
    /**
     * Single instance shared by all callers; created lazily under the class lock.
     */
    protected static RequestRegion  s_protocol = null;
    protected long  m_areaOfInterestX;
    protected long  m_areaOfInterestY;

    /**
     * Singleton.
     */
    protected RequestRegion()
        {
        }
        
    /**
     * Provides an instance of this class.
     * @return RequestRegion Instance object.
     */
    public static RequestRegion getInstance()
        {
        synchronized(RequestRegion.class)
            {
            if (s_protocol == null)
                s_protocol = new RequestRegion();

            // The coordinates are cleared on each request, so a region set for an earlier message
            // is never sent again unless it is set anew.
            s_protocol.m_areaOfInterestX = 0;
            s_protocol.m_areaOfInterestY = 0;

            return s_protocol;
            }
        }

    public void recycle()
        {
        /* this is not required as it does not
         * occupy any resources...
         */
        }

    public int getId()
        {
        return 0xFA;
        }

    public  void readBuffer(BufferMgr buffer)
        {
        /*
         * Nothing to read from the buffer since this is not done by client.
         */
        }

    /**
     * Layout is the x coordinate as a long, then the y coordinate as a long.
     */
    public void writeBuffer(BufferMgr buffer)
        {
        buffer.write((long)m_areaOfInterestX);
        buffer.write((long)m_areaOfInterestY);
        }
        
    public String toString()
        {
        StringBuffer strval;
        StringBuffer sbuffer;
        StringBuffer abuffer;
        ResourceMgr mrgr = ResourceMgr.getInstance();
        // Pooled buffers are borrowed here and each is handed back as soon as its text has been
        // appended.
        sbuffer = StringBufferPool.getInstance(mrgr.getResourceString("request.region"));
        sbuffer.append("\n[x]: ");
        abuffer = Helper.formatToHex(m_areaOfInterestX);
        sbuffer.append(abuffer);
        StringBufferPool.recycle(abuffer);
        sbuffer.append("\n[y]: ");
        abuffer = Helper.formatToHex(m_areaOfInterestY);
        sbuffer.append(abuffer);
        StringBufferPool.recycle(abuffer);
        // The text is copied into a String before the buffer returns to the pool, where it may be
        // reused.
        String result = sbuffer.toString();
        StringBufferPool.recycle(sbuffer);
        return(result);
        }

    public void setRegionX(long xpos)
        {
        m_areaOfInterestX = xpos;
        }
    
    public void setRegionY(long ypos)
        {
        m_areaOfInterestY = ypos;
        }
}
