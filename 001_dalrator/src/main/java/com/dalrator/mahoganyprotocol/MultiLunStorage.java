/*
 * Builds the outgoing message that describes up to 16 shared storage devices. Its header holds a
 * 16-byte address, the address type, the valid-device count, a port and 4 reserved bytes, and 16
 * MultiLunStorageEntry records follow. getInstance returns the shared instance with the address
 * zeroed and every slot filled from the entry pool. Callers then set the header, fill the entries
 * through getDevices, call writeBuffer, and finally call recycle to return the entries.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.keyboard.KeyboardMgr;

import java.util.Arrays;

/**
 * This protocol is used to describe multiple storage devices to the 
 * KeyHawk.
 */
public class MultiLunStorage extends MahoganyProtocol
{

    /**
     * Sized for an IPv6 address; IPv4 uses only the leading bytes.
     */
    public static final int  IP_ADDR_SZ = 16;    //size of extended IP address
    public static final byte CONNECTION_TYPE = -7;
    public static final byte DEVICE_ONE = 1;
    public static final byte DEVICE_TWO = 2;
    public static final byte IPV4 = 0;
    public static final byte IPV6 = 1;
    public static final int NUM_CONNS = 16;
    public static final int RESERVED_SIZE = 4;

    protected static MultiLunStorage s_protocol = null;

    /**
     * Evaluated once, when the single instance is first built, so KeyboardMgr and its viewer must
     * already be set up then; later getInstance calls do not refresh it.
     */
    protected short             m_portNumber    = (short)KeyboardMgr.getInstance().getCConn().getViewer()
            .mahoganyStorageServerPort.getValue();
    protected byte[]            m_ipAddr        = new byte[IP_ADDR_SZ];
    protected byte              m_ipType        = IPV4; //default is ipv4
    protected byte[]            m_reserved;
    protected byte              m_validDevices  = 0x0;
    protected MultiLunStorageEntry[] m_multiLunDevices;

    protected MultiLunStorage()
    {
        super();
        m_reserved = new byte[RESERVED_SIZE];
        Arrays.fill(m_reserved,(byte)0x0);        
        m_multiLunDevices = new MultiLunStorageEntry[NUM_CONNS];
    }

    public static MultiLunStorage getInstance()
    {
        synchronized(MultiLunStorage.class) {
            if (s_protocol == null) {
                s_protocol = new MultiLunStorage();
            }
            Arrays.fill(s_protocol.m_ipAddr,(byte)0x0);
            // Every call replaces all 16 slots with fresh pooled entries, without recycling those
            // already there.
            for (int i=0;i<s_protocol.m_multiLunDevices.length;i++) {
                s_protocol.m_multiLunDevices[i] = 
                    MultiLunStorageEntry.getInstance();                            
            }
            return s_protocol;
        }
    }

    public int getId()
    {
        return 0;
    }

    public void readBuffer(BufferMgr reader)
    {

    }

    public void recycle()
    {
        synchronized(MultiLunStorage.class) {
            // Returns all 16 entries to their pool, which holds up to 32; they stay referenced in
            // the array until the next getInstance replaces them.
            for (int i=0;i<s_protocol.m_multiLunDevices.length;i++) {
                s_protocol.m_multiLunDevices[i].recycle();                
            }
        }
    }

    public String toString()
    {
        return "";
    }

    public void writeBuffer(BufferMgr writer)
    {                        
        // All 16 entry records are written whatever m_validDevices says; the count only tells the
        // receiver how many to use.
        writer.write(m_ipAddr,m_ipAddr.length);
        writer.write(m_ipType);
        writer.write(m_validDevices);
        writer.write(m_portNumber);
        writer.write(m_reserved,m_reserved.length);
        for (int i=0;i<s_protocol.m_multiLunDevices.length;i++) {
            m_multiLunDevices[i].writeBuffer(writer);
        }
    }

    public void setPortNumber(short portNumber) 
    {
        m_portNumber = portNumber;
    }
    public void setIPAddress(byte[] ipAddr) 
    {
        // Copies exactly ipAddr.length bytes: a 4-byte IPv4 address fills bytes 0–3 and leaves
        // 4–15 zero from getInstance, while more than 16 bytes makes System.arraycopy throw
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(ipAddr,0,m_ipAddr,0,ipAddr.length);
    }
    public void seIPType(byte ipType) 
    {
        m_ipType = ipType;
    }
    public void setNumDevices(byte numDevices) 
    {
        m_validDevices  = numDevices;
    }
    public MultiLunStorageEntry[] getDevices() {return m_multiLunDevices;}
}
