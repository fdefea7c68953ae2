/*
 * Provides the header-only message with id 3: getInstance lazily creates one shared instance, and
 * the empty recycle keeps that instance out of the KHHeader pool.
 */
package com.dalrator.mahoganyprotocol;

public class KHListen extends KHHeader
{
    protected static KHListen s_protocol = null;
    
    protected KHListen()
    {
        setId( 3 );
    }
    
    public static KHHeader getInstance()
    {
        KHListen protocol;
        
        synchronized (KHListen.class)
        {
            if ( null == s_protocol )
            {
                s_protocol = new KHListen();
            }
            
            protocol = s_protocol;
        }
        
        return( protocol );
    }
    
    public void recycle()
    {
    }
}
