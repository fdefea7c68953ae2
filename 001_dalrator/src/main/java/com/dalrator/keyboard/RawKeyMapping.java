package com.dalrator.keyboard;

/**
 * Maps a raw key code to a virtual key code
 */
public class RawKeyMapping
{
    /**
     * At most 5 recycled instances are kept. Any extras are left to the garbage collector.
     */
    public static final int POOL_SIZE = 5;
    
    public static final int INVALID = -1;
    
    /**
     * The pool of <CODE>RawKeyMapping</CODE>s
     */
    protected static RawKeyMapping[] s_pool = new RawKeyMapping[POOL_SIZE];
    /**
     * The number of <CODE>RawKeyMapping</CODE>s in the pool.
     */
    protected static int s_poolCount = 0;
    
    protected int                   m_rawCode;
    
    protected int                   m_virtualKey;
    
    /**
     * Constructor
     */
    protected RawKeyMapping()
    {
        
    }
    
    /**
     * Returns an instance of <CODE>RawKeyMapping</CODE>
     */
    public static RawKeyMapping getInstance()
    {
        RawKeyMapping mapping;
        synchronized (RawKeyMapping.class)
        {
            if (0 == s_poolCount)
            {
                mapping = new RawKeyMapping();
            }else
            {
                --s_poolCount;
                mapping = s_pool[s_poolCount];
                // Clears the slot so the pool no longer holds a reference to an instance it has
                // handed out.
                s_pool[s_poolCount] = null;
            }
            //  set the raw code to something
            //  illegal
            //  we use this in the Keyboard
            //  as a sentinel
            mapping.m_rawCode = INVALID;
            mapping.m_virtualKey = INVALID;
        }
        
        return mapping;
    }
    
    /**
     * Recycle <CODE>this</CODE>
     */
    public void recycle()
    {
        synchronized (RawKeyMapping.class)
        {
            if (s_poolCount < POOL_SIZE)
            {
                s_pool[s_poolCount] = this;
                ++s_poolCount;
            }
        }
        
    }
    
    /**
     * Returns <CODE>m_rawCode</CODE>.
     */
    public int getRawCode()
    {
        return m_rawCode;
    }
    
    /**
     * Set <CODE>m_rawCode</CODE> to <CODE>rawCode</CODE>
     */
    public void setRawCode(int rawCode)
    {
        m_rawCode = rawCode;
    }
    
    /**
     * Returns <CODE>m_virtualKey</CODE>.
     */
    public int getVirtualKey()
    {
        return m_virtualKey;
    }
    
    /**
     * Set <CODE>m_virtualKey</CODE> to <CODE>virtualKey</CODE>
     */
    public void setVirtualKey(int virtualKey)
    {
        m_virtualKey = virtualKey;
    }
}
