/*
 * Sends a 16-byte IP address from one shared instance. getInstance zeroes the address on every
 * call, setIPAddress copies the caller's bytes in, and writeBuffer sends all 16 bytes.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;

import java.util.Arrays;

/**
 * Carries the IP address whose USB storage connection is to be disconnected.
 */
public class StorageUSBDisconnect extends MahoganyProtocol {
	public static final int IP_ADDR_SZ = 16;
	protected static StorageUSBDisconnect s_protocol = null;
	protected byte[] m_ipAddr = new byte[IP_ADDR_SZ];
    protected StorageUSBDisconnect() {
    }

    public static StorageUSBDisconnect getInstance() {
        synchronized (StorageUSBDisconnect.class) {
            if (s_protocol == null) {
                s_protocol = new StorageUSBDisconnect();
            }

            Arrays.fill(s_protocol.m_ipAddr, (byte) 0);

            return s_protocol;
        }
    }

    public void recycle() {
    }

    public void readBuffer(BufferMgr buffer) {
    }

    public void writeBuffer(BufferMgr buffer) {
        buffer.write(m_ipAddr, m_ipAddr.length);
    }

    public String toString() {
       return "";
    }

    public int getId() {
        return 0;
    }

    public void setIPAddress(byte [] ipaddr) {
    	// The address is copied to the start of the field, unlike StorageClientConnect, which
    	// right-aligns it. A 4-byte address fills bytes 0 to 3 and bytes 4 to 15 stay zero. More
    	// than 16 bytes makes System.arraycopy throw.
    	System.arraycopy(ipaddr, 0, m_ipAddr, 0, ipaddr.length);
    }

}
