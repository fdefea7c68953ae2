/*
 * Carries a fixed 64-byte data block with a separate 32-bit length, for both reading and sending.
 * readBuffer and writeBuffer move the length and then all 64 bytes, whatever the length says, so
 * the block on the wire is always 64 bytes long. setData fills the block for sending, getData
 * exposes the same array, and toString reports only the length. getInstance returns one shared
 * object that keeps its data between uses.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;
import java.util.Arrays;

public class OemMsg extends MahoganyProtocol {
	public static final short BUFFER_SZ = 64;
	
	static protected OemMsg s_protocol = null;
		
	protected int m_length = 0;
	protected byte[] m_data = new byte[BUFFER_SZ];
	
	protected OemMsg() {
		Arrays.fill(m_data, (byte)0);
	}

	static public OemMsg getInstance() {
		synchronized(OemMsg.class) {
			if (s_protocol == null) {
				s_protocol = new OemMsg();
			}
			return s_protocol;
		}
	}

	public void recycle() {
	}

	public int getId() {
		return 222;
	}
	public String toString() {
		ResourceMgr rm = ResourceMgr.getInstance();
		ArrayList resKeys = ArrayListStringBufferPool.getInstance();
		
		StringBuffer length = Helper.valueOf(m_length);
		resKeys.add(length);
		
		String result = rm.getResourceString("oem.msg", resKeys);

		StringBufferPool.recycle(length);

		ArrayListStringBufferPool.recycle(resKeys);
		
		return result;
	}

	public void readBuffer(BufferMgr buffer) {
		m_length = buffer.readInt();
		// Always fills the whole array; bytes past m_length are still read from the buffer.
		buffer.readBytes(m_data, m_data.length);
	}

	public void writeBuffer(BufferMgr buffer) {
		buffer.write(m_length);
		buffer.write(m_data, m_data.length);
	}

	public int getLength() {
		return m_length;
	}
	public byte[] getData() {
		return m_data;
	}
	/**
	 * Copies len bytes from the start of data and records len; len must be between 0 and 64 and no
	 * more than data.length, or System.arraycopy throws. Bytes beyond len keep their previous
	 * contents.
	 */
	public void setData(byte[] data, int len) {
		m_length = len;
		System.arraycopy(data, 0, m_data, 0, m_length);
	}
}
