/*
 * Builds the mouse state change message with id 17, end point 2 and payload size 8. After the
 * header come x, y, a state byte, a track wheel byte and two padding bytes. getInstance returns
 * one shared instance, and setState replaces all four values together before writeBuffer.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;

public class KHMouseStateChange extends KHHeader
{
    protected static KHMouseStateChange s_protocol = null;
    
    protected short m_wX;
    protected short m_wY;
    protected byte m_byState;
    protected byte m_byTrackWheel;
    protected byte[] m_byPadding;
    
    protected KHMouseStateChange()
    {
        setId( 17 );
        setEndPoint( 2 );
        setPayloadSize( 8 );
        m_wX = 0;
        m_wY = 0;
        m_byState = 0;
        m_byTrackWheel = 0;
        // Nothing writes to this array after allocation, so the two padding bytes are always zero
        // on the wire.
        m_byPadding = new byte[2];
    }
    
    public static KHHeader getInstance()
    {
        KHMouseStateChange protocol;
        
        synchronized (KHMouseStateChange.class)
        {
            if ( null == s_protocol )
            {
                s_protocol = new KHMouseStateChange();
            }
            
            protocol = s_protocol;
        }
        
        return( protocol );
    }
    
    public void recycle()
    {
    }
    
    public void setState(short wX, short wY, byte byState, byte byTrackWheel)
    {
        m_wX = wX;
        m_wY = wY;
        m_byState = byState;
        m_byTrackWheel = byTrackWheel;
    }
    
    public void writeBuffer( final BufferMgr buffer)
    {
        super.writeBuffer( buffer);
        
        buffer.write( m_wX);
        buffer.write( m_wY);
        buffer.write( m_byState);
        buffer.write( m_byTrackWheel);
        buffer.write( m_byPadding, 2);
    }
}
