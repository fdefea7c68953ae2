/*
 * Holds the four-int message header (id, end point, payload size, reserved) that the message
 * classes in this package extend, and reads or writes it to a BufferMgr in that fixed order.
 * Instances come from getInstance, which reuses objects from a bounded static pool, and go back
 * through recycle. Both methods lock on the class, so the pool array and count stay consistent
 * across threads. Subclasses add their body after these four ints.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;

public class        KHHeader
        extends     KHProtocol
{
    /**
     * Upper bound on pooled instances; recycle drops any instance past five and leaves it to the
     * garbage collector.
     */
    public static final int            POOL_SIZE   = 5;
    /**
     * Stack of idle instances: slots 0 to s_poolCount-1 are occupied, and both fields change only
     * while the KHHeader class lock is held.
     */
    protected static KHHeader[]        s_pool      = new KHHeader[POOL_SIZE];
    protected static int               s_poolCount = 0;
    
    protected int       m_id;
    protected int       m_endPoint;
    protected int       m_payloadSize;
    /**
     * Changed only by readBuffer and written back exactly as last read; it stays zero for an
     * instance that never read a header, and setHeader does not copy it.
     */
    protected int       m_reserved;
    
    protected KHHeader()
    {
        setId(0);
        setEndPoint(0);
        setPayloadSize(0);
        m_reserved = 0;
    }
    
    /**
     * Pops the most recently recycled instance, or allocates one when the pool is empty. A reused
     * instance keeps the id, end point and payload size it had when it was recycled, so callers
     * set them before writing.
     */
    public static KHHeader getInstance()
    {
        KHHeader instance;
        
        synchronized (KHHeader.class)
        {
            if (s_poolCount == 0)
            {
                instance = new KHHeader();
            }
            else
            {
                s_poolCount--;
                instance = s_pool[s_poolCount];
                // Clearing the slot stops the pool from referencing an object the caller now owns.
                s_pool[s_poolCount] = null;
            }
        }
        
        return instance;
    }
    
    /**
     * Pushes this instance back if there is room. Nothing checks whether it is already pooled, so
     * call it once per instance; recycling the same object twice lets two later getInstance calls
     * return the same object.
     */
    public void recycle()
    {
        synchronized (KHHeader.class)
        {
            if (s_poolCount < POOL_SIZE)
            {
                s_pool[s_poolCount] = this;
                s_poolCount++;
            }
        }
    }
    
    public int getId()
    {
        return (m_id);
    }
    
    public void setId(int id)
    {
        m_id = id;
    }
    
    public int getEndPoint()
    {
        return (m_endPoint);
    }
    
    public void setEndPoint(int endpoint)
    {
        m_endPoint = endpoint;
    }
    
    public int getPayloadSize()
    {
        return (m_payloadSize);
    }
    
    public void setPayloadSize(int payloadSize)
    {
        m_payloadSize = payloadSize;
    }
    
    public void setHeader( KHHeader header )
    {
        setId( header.getId() );
        setEndPoint( header.getEndPoint() );
        setPayloadSize( header.getPayloadSize() );
    }
    
    /**
     * Reads the four ints in the same order writeBuffer writes them, so a written header reads
     * back with all four fields, m_reserved included.
     */
    public void readBuffer( BufferMgr buffer )
    {
        m_id          = buffer.readInt();
        m_endPoint    = buffer.readInt();
        m_payloadSize = buffer.readInt();
        m_reserved    = buffer.readInt();
    }
    
    public void writeBuffer( BufferMgr buffer )
    {
        buffer.write( m_id );
        buffer.write( m_endPoint );
        buffer.write( m_payloadSize );
        buffer.write( m_reserved );
    }
    
    public String toString()
    {
        return( "" );
    }
}
