/*
 * Provides the header-only message with id 6: getInstance lazily creates one shared instance, and
 * the empty recycle keeps that instance out of the KHHeader pool.
 */
package com.dalrator.mahoganyprotocol;

public class KHSendData extends KHHeader
{
    protected static KHSendData s_protocol = null;
    
    protected KHSendData()
    {
        setId( 6 );
    }
    
    public static KHHeader getInstance()
    {
        KHSendData protocol;
        
        synchronized (KHSendData.class)
        {
            if ( null == s_protocol )
            {
                s_protocol = new KHSendData();
            }
            
            protocol = s_protocol;
        }
        
        return( protocol );
    }
    
    public void recycle()
    {
    }
}
