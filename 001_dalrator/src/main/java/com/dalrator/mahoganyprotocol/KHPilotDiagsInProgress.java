/*
 * Supplies one shared message instance whose header is all zeros, set by the KHHeader constructor,
 * because this constructor sets nothing. The empty recycle keeps it out of the KHHeader pool.
 */
package com.dalrator.mahoganyprotocol;

public class        KHPilotDiagsInProgress
       extends      KHHeader
{
    protected static KHPilotDiagsInProgress s_protocol = null;
    
    
    protected KHPilotDiagsInProgress ()
    {
    }
    
    
    public static KHHeader getInstance()
    {
        KHPilotDiagsInProgress protocol;
        
        synchronized ( KHPilotDiagsInProgress.class )
        {
            if ( null == s_protocol )
            {
                s_protocol = new KHPilotDiagsInProgress();
            }
            protocol = s_protocol;
        }
        
        return( protocol );
    }
    
    public void recycle()
    {
    }
}
