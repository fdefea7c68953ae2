/*
 * Receives a fixed 1056-byte version block: readBuffer copies exactly VERSION_INFO_SZ bytes from
 * the BufferMgr into a preallocated array, and getVersionInfo returns that array. getInstance
 * lazily creates one shared instance, and its id stays 0.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.kvm.LogWriter;

import java.util.Arrays;

public class KHPilotStorageVersionResponse extends KHHeader
{
    public static final int VERSION_INFO_SZ = 1056;
    
    protected static LogWriter       s_logger        = new LogWriter(KHPilotStorageVersionResponse.class.getName());
    protected static KHPilotStorageVersionResponse s_protocol = null;
    protected byte[] m_vesionInfo;
    
    protected KHPilotStorageVersionResponse()
    {
        m_vesionInfo = new byte[VERSION_INFO_SZ];
        Arrays.fill( m_vesionInfo, (byte)0 );
    }
    
    public static KHHeader getInstance()
    {
        KHPilotStorageVersionResponse protocol;
        
        synchronized (KHPilotStorageVersionResponse.class)
        {
            if ( null == s_protocol )
            {
                s_protocol = new KHPilotStorageVersionResponse();
            }
            
            protocol = s_protocol;
        }
        
        return( protocol );
    }
    
    public void recycle()
    {
        
    }
    
    /**
     * Reads only the body, not the header, and overwrites the same array each time, so an array
     * obtained earlier from getVersionInfo changes with the next read.
     */
    public void readBuffer( final BufferMgr buffer )
    {
        buffer.readBytes( m_vesionInfo, m_vesionInfo.length );
    }
    
    public byte[] getVersionInfo()
    {
        return( m_vesionInfo );
    }
}
