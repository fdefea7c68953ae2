/*
 * Builds a request with id 128 and payload size 2080 that carries an IP address with port, IP type
 * and SSL flag, plus version numbers, a username and a 508-byte password field, framed by 8- and
 * 12-byte zeroed reserved blocks. getInstance returns one shared instance, resets the strings to
 * empty and allocates a fresh zeroed password array. recycle nulls those fields, so getInstance
 * must run again before setPassword or writeBuffer. setIPAddress turns a hostname or literal into
 * address text through InetAddress before it is stored.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.Helper;
import com.dalrator.kvm.LogWriter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class    KHSetPilotIPAddrRequest
       extends  KHHeader
{
    protected static KHSetPilotIPAddrRequest s_protocol = null;
    
    // defines the IP type
    public static final byte IPV4 = 0x00;
    public static final byte IPV6 = 0x01;
    public static final byte IPV_DNS = 0x02;
    
    // Size of IPV4 and IPV6 Address in Bytes
    public static final byte IPV4_ADDR_SZ = 4;
    public static final byte IPV6_ADDR_SZ = 16;
    
    public static final int DEFAULT_MSG_SZ = 2080;
    public static final int RESERVED_1_SZ  = 8;
    public static final int RESERVED_2_SZ  = 12;
    
    /**
     * Defaults to IPV4 and changes only through seIPType; setIPAddress leaves it unchanged even
     * when the address it resolves is IPv6.
     */
    protected byte      m_ipType;
    protected short     m_port;
    protected String    m_ipAddr;
    protected String    m_version;
    protected String    m_username;
    protected byte[]    m_password;
    protected boolean  	m_isSSL;
    protected byte[]    m_reserved1;
    protected byte[]    m_reserved2;
    
    protected short     m_majorVersion;
    protected short     m_minorVersion;
    protected int       m_buildNumber;

    /**
     * Used only by setIPAddress to report a lookup that failed.
     */
    protected static LogWriter s_logger = new LogWriter(KHSetPilotIPAddrRequest.class.getName());
    
    protected KHSetPilotIPAddrRequest()
    {
        setId( 128 );
        
        m_ipType = IPV4;
        m_port = 0;
        
        m_majorVersion = 0;
        m_minorVersion = 0;
        m_buildNumber = 0;
        
        m_isSSL = false;
        
        m_reserved1 = new byte[RESERVED_1_SZ];
        Arrays.fill( m_reserved1, (byte)0 );
        
        m_reserved2 = new byte[RESERVED_2_SZ];
        Arrays.fill( m_reserved2, (byte)0 );
        m_payloadSize = DEFAULT_MSG_SZ;
    }
    
    
    public static KHHeader getInstance()
    {
        KHSetPilotIPAddrRequest protocol;
        
        synchronized (KHSetPilotIPAddrRequest.class)
        {
            if ( null == s_protocol )
            {
                s_protocol = new KHSetPilotIPAddrRequest();
            }
            
            s_protocol.m_version = "";
            s_protocol.m_username = "";
            s_protocol.m_password = new byte[ 508 ];
            s_protocol.m_ipAddr = "";
            
            protocol = s_protocol;
        }
        
        return( protocol );
    }
    
    public void recycle()
    {
        synchronized (KHSetPilotIPAddrRequest.class)
        {
            m_version     = null;
            m_ipAddr      = null;
            m_username    = null;
            m_password    = null;
        }
    }
    
    public void setPortNumber( final short port )
    {
        m_port = port;
    }
    
    /**
     * Resolves ipAddr with InetAddress.getByName, which may block on a DNS lookup for a hostname,
     * and stores getHostAddress text. An IP literal is returned as text without a lookup, and a
     * resolvable hostname becomes one of its addresses. If resolution fails, the raw input is kept
     * and an error is logged when enabled, so m_ipAddr can still hold a hostname.
     */
    public void setIPAddress( final String ipAddr )
    {
        try
        {
            InetAddress ipAddrObj = InetAddress.getByName( ipAddr );
            m_ipAddr = ipAddrObj.getHostAddress();
        }
        catch (UnknownHostException e)
        {
            m_ipAddr = ipAddr;
            if( s_logger.isErrorLoggingEnabled() )
                s_logger.error("Exception caught: Unable to convert Hostname to an SP IP Addr");
        }
    }
    
    public void seIPType( byte ipType )
    {
        m_ipType = ipType;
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
     * Zeroes all 508 bytes, then copies the first 20 bytes of password, so longer input is cut at
     * 20. An array shorter than 20 throws IndexOutOfBoundsException and leaves the field cleared.
     */
    public void setPassword( final byte[] password )
    {
        Arrays.fill( m_password, (byte)0 );
        System.arraycopy( password, 0, m_password, 0, 20 );
    }
    
    public void setIsSSL( boolean isSSL )
    {
        m_isSSL = isSSL;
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
    
    /**
     * Writes the header with payload size 2080 first, then the body. Each string is preceded by
     * its char count as an int, and the fixed 20 before the 508-byte password equals the number of
     * bytes setPassword copies. A string left null by recycle makes this throw
     * NullPointerException.
     */
    public void writeBuffer( final BufferMgr buffer )
    {
        super.writeBuffer( buffer );
        buffer.write( m_version.length() );
        Helper.writeUTFBuf( buffer, m_version );
        buffer.write( m_majorVersion );
        buffer.write( m_minorVersion);
        buffer.write( m_buildNumber);
        buffer.write( m_reserved1, m_reserved1.length );
        buffer.write( m_ipAddr.length() );
        Helper.writeUTFBuf( buffer, m_ipAddr );
        buffer.write( m_port);
        buffer.write( m_ipType);
        buffer.write( m_isSSL);
        buffer.write( m_reserved2, m_reserved2.length );
        buffer.write( m_username.length() );
        Helper.writeUTFBuf( buffer, m_username );
        buffer.write( 20 );
        buffer.write( m_password, 508 );
    }
}
