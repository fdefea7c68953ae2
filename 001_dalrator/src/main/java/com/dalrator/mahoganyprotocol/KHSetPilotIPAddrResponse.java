/*
 * Reads the reply that carries pilot and DLL version details plus an error status, as message id
 * 129. A single shared instance is reused. getInstance resets its three strings to empty before
 * handing it out. readBuffer then fills every field from the reader in wire order, and recycle
 * drops the strings afterwards. Numeric fields are not reset, so they keep the values from the
 * last readBuffer until the next one overwrites them.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.Helper;

import java.util.Arrays;

public class KHSetPilotIPAddrResponse extends KHHeader
{
    /**
     * Single instance shared by all callers; created lazily under the class lock.
     */
    protected static KHSetPilotIPAddrResponse s_protocol = null;

    public static final int RESERVED_1_SZ = 12;

    public static final int MAX_STRING_LENGTH = 127;

    protected String m_pilotVersion;
    protected short  m_pilotMajorVersion;
    protected short  m_pilotMinorVersion;
    protected int    m_pilotBuildNumber;
    protected String m_dllVersion;
    protected short  m_dllMajorVersion;
    protected short  m_dllMinorVersion;
    protected int    m_dllBuildNumber;
    protected String m_errorStr;
    protected int    m_error;

    /**
     * Scratch sink for reserved bytes on the wire; its contents are never exposed, only
     * overwritten.
     */
    protected byte[] m_reserved1;
    
    protected KHSetPilotIPAddrResponse() 
    {
        setId(129);
        m_error = 0;
        m_reserved1 = new byte[RESERVED_1_SZ];
        Arrays.fill(m_reserved1, (byte)0x0);
    } 
    
    /**
     * Callers share the same object, so a second caller's readBuffer replaces the first caller's
     * data.
     */
    public static KHHeader getInstance() 
    {
        synchronized(KHSetPilotIPAddrResponse.class) {
            if (s_protocol == null) {
                s_protocol = new KHSetPilotIPAddrResponse();
            }
            s_protocol.m_pilotVersion = "";
            s_protocol.m_dllVersion = "";
            s_protocol.m_errorStr = "";
            return s_protocol;   
        }
    }    
    
    /**
     * Only clears the strings; the instance stays in s_protocol and the next getInstance sets them
     * back to empty.
     */
    public void recycle() 
    {
        synchronized(KHSetPilotIPAddrResponse.class) {
            m_pilotVersion = null;
            m_dllVersion = null;
            m_errorStr = null;
        }
    }    
        
    public String getPilotVersion()
    {
        return m_pilotVersion;
    }
    
    public String getDLLVersion()
    {
        return m_dllVersion;
    }
    
    public String getErrorStr()
    {
        return m_errorStr;
    }
    
    public int getError()
    {
        return m_error;
    }
    
    /**
     * Each string is preceded by a 32-bit length that is read first and passed to
     * Helper.readUTFBuf, so the read order here is the wire layout: pilot string, two shorts, int,
     * 8 reserved, DLL string, two shorts, int, 8 reserved, error string, error int, 12 reserved.
     */
    public void readBuffer(BufferMgr reader)
    {
        m_pilotVersion = Helper.readUTFBuf(reader, reader.readInt());
        m_pilotMajorVersion = reader.readShort();
        m_pilotMinorVersion = reader.readShort();
        m_pilotBuildNumber = reader.readInt();
        // Reads 8 bytes into the 12-byte scratch array, so RESERVED_1_SZ must stay at least 8.
        reader.readBytes(m_reserved1, 8);
        m_dllVersion = Helper.readUTFBuf(reader, reader.readInt());
        m_dllMajorVersion = reader.readShort();
        m_dllMinorVersion = reader.readShort();
        m_dllBuildNumber = reader.readInt();
        reader.readBytes(m_reserved1, 8);
        m_errorStr = Helper.readUTFBuf(reader, reader.readInt());
        m_error = reader.readInt();
        reader.readBytes(m_reserved1, m_reserved1.length);
    }
}
