/*
 * Builds the mouse position message with id 16, end point 2 and payload size 4, which carries an x
 * and a y short after the header. getInstance returns one shared instance, and setXY updates both
 * coordinates before writeBuffer.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;

public class KHMousePos extends KHHeader
{
    protected static KHMousePos s_protocol = null;
    
    protected short m_wX;
    protected short m_wY;
    
    protected KHMousePos()
    {
        setId( 16 );
        setEndPoint( 2 );
        setPayloadSize( 4 );
        m_wX = 0;
        m_wY = 0;
    }
    
    public static KHHeader getInstance()
    {
        KHMousePos protocol;
        
        synchronized (KHMousePos.class)
        {
            if ( null == s_protocol )
            {
                s_protocol = new KHMousePos();
            }
            
            protocol = s_protocol;
        }
        
        return( protocol );
    }
    
    public void recycle()
    {
    }
    
    public void setXY(short wX, short wY)
    {
        m_wX = wX;
        m_wY = wY;
    }
    
    /**
     * Writes the header first, then x, then y; the coordinates keep their last values between uses
     * of the shared instance.
     */
    public void writeBuffer( final BufferMgr buffer)
    {
        super.writeBuffer( buffer);
        
        buffer.write( m_wX);
        buffer.write( m_wY);
    }
}
