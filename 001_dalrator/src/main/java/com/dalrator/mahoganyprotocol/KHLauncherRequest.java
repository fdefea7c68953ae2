/*
 * Decodes a launcher request body from a BufferMgr into version numbers, a server address with
 * port, IP type and SSL flag, a username and a password byte array, all exposed through getters.
 * getInstance returns one shared instance and resets its strings to empty and its password to an
 * empty array. readBuffer then fills the fields, and recycle zeroes the password bytes and drops
 * the references. The order and types of the fields read here match what
 * KHSetPilotIPAddrRequest.writeBuffer writes after its header, up to the password length.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.Helper;

import java.util.Arrays;

public class        KHLauncherRequest 
        extends     KHHeader
{
    protected static KHLauncherRequest s_protocol = null;
    
    public static final int RESERVED_1_SZ  = 8;
    public static final int RESERVED_2_SZ  = 12;
    
    protected String    m_version;
    protected String    m_username;
    protected byte[]    m_securePassword;
    protected byte[]    m_reserved1;
    protected byte[]    m_reserved2;
    
    protected short     m_majorVersion;
    protected short     m_minorVersion;
    protected int       m_buildNumber;
    
    protected String    m_server;
    protected short		m_port;
    protected boolean	m_isSSL;
    protected byte 		m_ipType;
    
    protected KHLauncherRequest()
    {
        setId( -1 );
        
        m_majorVersion = 0;
        m_minorVersion = 0;
        m_buildNumber = 0;
        m_port = 0;
        m_isSSL = false;

        m_reserved1 = new byte[RESERVED_1_SZ];
        Arrays.fill( m_reserved1, (byte)0 );
        m_reserved2 = new byte[RESERVED_2_SZ];
        Arrays.fill( m_reserved2, (byte)0 );
    }
    
    
    public static KHHeader getInstance()
    {
        KHLauncherRequest protocol;
        
        synchronized (KHLauncherRequest.class)
        {
            if ( null == s_protocol )
            {
                s_protocol = new KHLauncherRequest();
            }
            
            s_protocol.m_version = "";
            s_protocol.m_username = "";
            // An empty array rather than null lets recycle zero-fill it even if readBuffer never
            // ran.
            s_protocol.m_securePassword = new byte[0];
            s_protocol.m_server = "";
            
            protocol = s_protocol;
        }
        
        return( protocol );
    }
    
    /**
     * Zeroes the password array before dropping it, and getPassword hands out this same array, so
     * a caller still holding it sees all zeros afterwards. A second call with no getInstance in
     * between passes null to Arrays.fill and throws NullPointerException.
     */
    public void recycle()
    {
        synchronized (KHLauncherRequest.class)
        {
            m_version     = null;
            m_username    = null;
            Arrays.fill( m_securePassword, (byte)0 );
            m_securePassword = null;
            m_server      = null;
        }
    }
    
    public String getVersion()
    {
        return( m_version );
    }
    
    
    
    public String getUsername()
    {
        return( m_username );
    }
    
    
    /**
     * Returns the internal array itself, not a copy, so recycle clears what the caller holds.
     */
    public byte[] getPassword()
    {
        return( m_securePassword );
    }
    
    
    public String getServer()
    {
        return( m_server );
    }
    
    public short getPortNumber()
    {
        return( m_port );
    }
    
    public byte getIpType()
    {
        return( m_ipType );
    }
    
    public boolean isSSL()
    {
        return( m_isSSL );
    }
    
    /**
     * Starts at the version length, not at the header, so the caller must already have consumed
     * the header ints. Each string is an int length followed by Helper.readUTFBuf with that
     * length. The reserved blocks are read into the preallocated 8- and 12-byte arrays and
     * overwrite them.
     */
    public void readBuffer( final BufferMgr buffer )
    {
        int len;
        
        len = buffer.readInt();
        m_version = Helper.readUTFBuf( buffer, len );
        m_majorVersion = buffer.readShort();
        m_minorVersion = buffer.readShort();
        m_buildNumber = buffer.readInt();
        buffer.readBytes( m_reserved1, m_reserved1.length );
        
        len = buffer.readInt();
        m_server = Helper.readUTFBuf( buffer, len );
        m_port = buffer.readShort();
        m_ipType = buffer.readByte();
        m_isSSL = buffer.readBoolean();
        buffer.readBytes( m_reserved2, m_reserved2.length );
        
        len = buffer.readInt();
        m_username = Helper.readUTFBuf( buffer, len );
        len = buffer.readInt();
        // The password goes through Helper.readUTFPasswordBuf, with the preceding int as its
        // length, and is kept as bytes rather than as a String.
        m_securePassword = Helper.readUTFPasswordBuf( buffer, len );
    }
}
