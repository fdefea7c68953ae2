/*
 * Builds the client version message: a header with id 13 and payload size 1552, then the version
 * text and numbers, an 8-byte zeroed reserved block, the username and a 508-byte password field.
 * getInstance hands out one shared instance, resetting both strings to empty and allocating a
 * fresh zeroed password array on each call, and recycle nulls them. Callers fill the fields
 * through the setters and then call writeBuffer, and getInstance must have run since the last
 * recycle.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.Helper;

import java.util.Arrays;

public class KHJavaClientVersion extends KHHeader
{
    protected static KHJavaClientVersion s_protocol = null;
    
    public static final int DEFAULT_MSG_SZ = 1552;		
    public static final int RESERVED_1_SZ = 8;
    
    protected String    m_version;
    protected String    m_username;
    protected byte[]    m_password;
    protected byte[]    m_reserved1;
    
    protected short m_majorVersion;
    protected short m_minorVersion;
    protected int   m_buildNumber;
    
    
    protected KHJavaClientVersion()
    {
        setId( 13 );
        m_majorVersion = 0;
        m_minorVersion = 0;
        m_buildNumber = 0;
        m_reserved1 = new byte[RESERVED_1_SZ];
        Arrays.fill( m_reserved1, (byte)0 );
        m_payloadSize = DEFAULT_MSG_SZ;
    }
    
    
    /**
     * Hides KHHeader.getInstance, and every call returns the same object, so all callers share and
     * overwrite the same fields.
     */
    public static KHHeader getInstance()
    {
        KHJavaClientVersion protocol;
        
        synchronized (KHJavaClientVersion.class)
        {
            if ( null == s_protocol )
            {
                s_protocol = new KHJavaClientVersion();
            }
            
            s_protocol.m_version = "";
            s_protocol.m_username = "";
            s_protocol.m_password = new byte[ 508 ];
            
            protocol = s_protocol;
        }
        
        return( protocol );
    }
    
    /**
     * Overrides the pooling recycle, so this object never enters the KHHeader pool. After it runs,
     * setPassword and writeBuffer throw NullPointerException until getInstance is called again.
     */
    public void recycle()
    {
        synchronized (KHJavaClientVersion.class)
        {
            m_version     = null;
            m_username    = null;
            m_password    = null;
        }
    }
    
    public void setVersion( final String version )
    {
        m_version = version;
     }
    
    public void setUsername( final String username )
    {
        m_username = username;
    }
    
    /**
     * Zeroes the whole 508-byte field, then copies exactly the first 20 bytes of password; bytes
     * past 20 are ignored. An array shorter than 20 makes System.arraycopy throw
     * IndexOutOfBoundsException, and because the zeroing runs first the field is left cleared.
     */
    public void setPassword( final byte[] password )
    {
        Arrays.fill( m_password, (byte)0 );
        System.arraycopy( password, 0, m_password, 0, 20 );
    }
    
    public void setMajorVersion( final short majorVersion )
    {
        m_majorVersion = majorVersion;
    }
    
    public void setMinorVersion( final short minorVersion )
    {
        m_minorVersion = minorVersion;
    }
    
    public void setBuildNumber( final int buildNumber )
    {
        m_buildNumber = buildNumber;
    }
    
    public void writeBuffer( final BufferMgr buffer )
    {
        super.writeBuffer( buffer );
        // Each string is preceded by its String.length() as an int, which is a count of UTF-16
        // chars.
        buffer.write( m_version.length() );
        Helper.writeUTFBuf( buffer, m_version );
      	buffer.write ( m_majorVersion );
    	buffer.write ( m_minorVersion );
    	buffer.write ( m_buildNumber );
    	buffer.write( m_reserved1, m_reserved1.length );
        buffer.write( m_username.length() );
        Helper.writeUTFBuf( buffer, m_username );
        // The fixed 20 equals the number of bytes setPassword copies, and the full 508-byte array
        // follows it.
        buffer.write( 20 );
        buffer.write( m_password, 508 );
    }
}
