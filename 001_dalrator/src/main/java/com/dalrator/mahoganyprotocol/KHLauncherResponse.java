/*
 * Encodes a launcher response: the version text and numbers, an 8-byte zeroed reserved block, an
 * error string and an int error code. getInstance returns one shared instance and resets the
 * version and error string to empty, while recycle nulls them. The setters fill the remaining
 * fields before writeBuffer serializes them. writeBuffer starts directly at the version length and
 * emits none of the four header ints.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.Helper;

import java.util.Arrays;

public class        KHLauncherResponse
       extends      KHHeader
{
    protected static KHLauncherResponse s_protocol = null;
    
    // Defines the Launcher Response error codes
    public static final int ERROR_NONE = 0x00000000;
    public static final int ERROR_LAUNCH = 0x00000001;
    public static final int RESERVED_1_SZ  = 8;
    
    protected String    m_version;
    protected String    m_errStr;
    protected byte[]    m_reserved1;
    
    protected short     m_majorVersion;
    protected short     m_minorVersion;
    protected int       m_buildNumber;
    
    protected int       m_error;
    
    protected KHLauncherResponse()
    {
        // The id is -1, and m_error stays ERROR_NONE until setError changes it.
        setId( -1 );
        
        m_majorVersion = 0;
        m_minorVersion = 0;
        m_buildNumber = 0;
        m_reserved1 = new byte[RESERVED_1_SZ];
        Arrays.fill( m_reserved1, (byte)0 );
        m_error = ERROR_NONE;
    }
    
    
    public static KHHeader getInstance()
    {
        KHLauncherResponse protocol;
        
        synchronized (KHLauncherResponse.class)
        {
            if ( null == s_protocol )
            {
                s_protocol = new KHLauncherResponse();
            }
            
            s_protocol.m_version = "";
            s_protocol.m_errStr = "";
            protocol = s_protocol;
        }
        
        return( protocol );
    }
    
    public void recycle()
    {
        synchronized (KHLauncherResponse.class)
        {
            m_version     = null;
            m_errStr      = null;
        }
    }
    
    public void setVersion( String version )
    {
        m_version = version;
    }
    
    public void setMajorVersion( short majorVersion )
    {
        m_majorVersion = majorVersion;
    }
    
    public void setMinorVersion( short minorVersion )
    {
        m_minorVersion = minorVersion;
    }
    
    public void setBuildNumber( int buildNumber)
    {
        m_buildNumber = buildNumber;
    }
    
    /**
     * Accepts any int; this class defines only ERROR_NONE and ERROR_LAUNCH.
     */
    public void setError( int error )
    {
        m_error = error;
    }
    
    public void setErrorStr( String errStr )
    {
        m_errStr = errStr;
    }
    
    /**
     * Calls length() on both strings, so it throws NullPointerException after recycle or after a
     * null was passed to setVersion or setErrorStr. Each string is preceded by its char count as
     * an int, and the error code is written last.
     */
    public void writeBuffer( final BufferMgr buffer )
    {
        buffer.write( m_version.length() );
        Helper.writeUTFBuf( buffer, m_version );
        buffer.write( m_majorVersion );
    	buffer.write( m_minorVersion);
    	buffer.write( m_buildNumber);
    	buffer.write( m_reserved1, m_reserved1.length );
        buffer.write( m_errStr.length() );
        Helper.writeUTFBuf( buffer, m_errStr );
        buffer.write( m_error);
    }
}
