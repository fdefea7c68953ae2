/*
 * Sends a request from one shared instance that writes 5 zero bytes, a connection-type byte and
 * 538 zero bytes. The type starts as CONNECTION_TYPE and can be replaced with setConnectionType,
 * for example with STORAGE_DISCONNECT, MULTI_LUN_TYPE or KVM_TYPE. The constructor runs only once,
 * so a replaced type persists across later getInstance calls until it is set again.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;

import java.util.Arrays;

public class StorageShareRequest extends MahoganyProtocol {

	public static final int RESERVED_0_SZ = 5;
	public static final int RESERVED_1_SZ = 538;
	public static final byte STORAGE_DISCONNECT = -10;
	public static final byte MULTI_LUN_TYPE = -8;
	/**
	 * Cast to byte, 0xFA is -6, so it is a negative code like the three other type constants.
	 */
	public static final byte CONNECTION_TYPE = (byte) 0xFA;
	public static final byte KVM_TYPE = -7;

    protected static StorageShareRequest s_protocol = null;

    protected byte m_connectionType;
    protected byte[] m_reserved_0 = new byte[RESERVED_0_SZ];
    protected byte[] m_reserved_1 = new byte[RESERVED_1_SZ];

    protected StorageShareRequest() {
        Arrays.fill(m_reserved_0, (byte) 0);
        Arrays.fill(m_reserved_1, (byte) 0);
        m_connectionType = CONNECTION_TYPE;
    }

    public static StorageShareRequest getInstance() {
        synchronized (StorageMsgRequest.class) {
            if (s_protocol == null) {
                s_protocol = new StorageShareRequest();

            }

            return s_protocol;
        }
    }

    public int getId() {
		return 0;
	}

    public void recycle() {}

    public String toString() {
    	return "";
    }

    public void readBuffer(BufferMgr buffer) {
    }

    public void writeBuffer(BufferMgr buffer) {

		// The reserved arrays are zeroed in the constructor and never changed afterwards.
		buffer.write(m_reserved_0, m_reserved_0.length);
		buffer.write(m_connectionType);
		buffer.write(m_reserved_1, m_reserved_1.length);
    }

    public void setConnectionType(byte connectiontype) {
        this.m_connectionType = connectiontype;
    }
}
