/*
 * Sends a request from one shared instance whose writeBuffer emits a fixed layout: the port
 * number, 3 zero bytes, the connection type 0xFE, then 538 zero bytes. Only the port can change,
 * through setPortNumber. getInstance returns the same object without resetting it, so a port set
 * once stays in effect for later callers.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;

import java.util.Arrays;

public class StorageMsgRequest extends MahoganyProtocol {

	public static final int RESERVED_0_SZ = 3;
	public static final int RESERVED_1_SZ = 538;
	public static final byte CONNECTION_TYPE = (byte) 0xFE;
    protected static StorageMsgRequest s_protocol = null;

    /**
     * 5902 is sent until setPortNumber replaces it.
     */
    protected short m_portNumber = 5902;
    protected byte m_connectionType = CONNECTION_TYPE;
    protected byte[] m_reserved_0 = new byte[RESERVED_0_SZ];
    protected byte[] m_reserved_1 = new byte[RESERVED_1_SZ];

    protected StorageMsgRequest() {
        Arrays.fill(m_reserved_0, (byte) 0);
        Arrays.fill(m_reserved_1, (byte) 0);
    }

    public static StorageMsgRequest getInstance() {
        synchronized (StorageMsgRequest.class) {
            if (s_protocol == null) {
                s_protocol = new StorageMsgRequest();

            }

            return s_protocol;
        }
    }

    public void recycle() {}

    public int getId() {
		return 0;
	}

    public String toString() {
    	return "";
    }

    public void readBuffer(BufferMgr buffer) {
    }

    public void writeBuffer(BufferMgr buffer) {
		buffer.write(m_portNumber);
		buffer.write(m_reserved_0, m_reserved_0.length);
		buffer.write(m_connectionType);
		buffer.write(m_reserved_1, m_reserved_1.length);
    }

    public void setPortNumber(short portNumber) {
        this.m_portNumber = portNumber;
    }
}
