/*
 * Builds the mouse sync message with id 15, end point 2 and payload size 4, which sends a width
 * and a height short after the header. getInstance lazily creates one shared instance.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;

public class KHMouseSynch extends KHHeader
{
    protected static KHMouseSynch s_protocol = null;
    
    /**
     * Both start at Java's default of 0 until setWidthHeight runs, and they keep their last values
     * between uses of the shared instance.
     */
    protected short m_wWidth;
    protected short m_wHeight;
    
    protected KHMouseSynch()
    {
        setId( 15 );
        setEndPoint( 2 );
        setPayloadSize( 4 );
    }
    
    public static KHHeader getInstance()
    {
        KHMouseSynch protocol;
        
        synchronized (KHMouseSynch.class)
        {
            if ( null == s_protocol )
            {
                s_protocol = new KHMouseSynch();
            }
            
            protocol = s_protocol;
        }
        
        return( protocol );
    }
    
    public void recycle()
    {
    }
    
    public void setWidthHeight(short wWidth, short wHeight)
    {
        m_wWidth = wWidth;
        m_wHeight = wHeight;
    }
    
    public void writeBuffer( final BufferMgr buffer)
    {
        super.writeBuffer( buffer);
        
        buffer.write( m_wWidth);
        buffer.write( m_wHeight);
    }
}
