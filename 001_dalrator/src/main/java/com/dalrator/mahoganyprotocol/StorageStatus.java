/*
 * Parses an incoming storage status message into one shared instance. readBuffer fills the
 * address, the port, the address type and two share slots (index, type, status and path) in wire
 * order. The getters expose these fields, and toString formats them through a resource template.
 * getInstance resets only the two paths to empty strings. recycle sets the paths to null until the
 * next getInstance or readBuffer.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.resmgr.ResourceMgr;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class StorageStatus extends MahoganyProtocol {
	public static final byte STATUS_CONNECTED = (byte) 0x0;
	public static final byte STATUS_DISCONNECTED_BY_REQUEST = (byte) 0x01;
	public static final byte STATUS_CONNECT_FAILED = (byte) 0x02;
	public static final byte STATUS_DISCONNECT_ERROR = (byte) 0x03;
	public static final byte STATUS_NOT_CONNECTED = (byte) 0x04;

	public static final int RESERVED_LENGTH = 5;
	protected static StorageStatus s_protocol = null;
	protected byte[] m_ipAddress = new byte[16];
	protected byte m_shareIndex0 = -1;
	protected byte m_shareIndex1 = -1;
	/**
	 * These defaults hold only until the first readBuffer, which overwrites each of them.
	 */
	protected short m_port = 5902;
	protected byte m_shareStatus0 = STATUS_NOT_CONNECTED;
	protected byte m_shareStatus1 = STATUS_NOT_CONNECTED;
	protected byte m_sharetype0 = 0;
	protected byte m_sharetype1 = 0;
	protected byte m_IPType = 0;
	protected byte m_reserved[] = new byte[RESERVED_LENGTH];

	protected String m_sharePath0;
	protected String m_sharePath1;
    protected StorageStatus() {
        Arrays.fill(m_reserved, (byte) 0);
    }

    public static StorageStatus getInstance() {
        synchronized (StorageStatus.class) {
            if (s_protocol == null) {
                s_protocol = new StorageStatus();

            }

            s_protocol.m_sharePath0 = "";
            s_protocol.m_sharePath1= "";
            return s_protocol;
        }
    }

    public void recycle() {
        synchronized (StorageStatus.class) {
            m_sharePath0 = null;
            m_sharePath1 = null;
        }
    }

	public void readBuffer(BufferMgr buffer) {
		buffer.readBytes(m_ipAddress, m_ipAddress.length);
		this.m_shareIndex0 = buffer.readByte();
		this.m_shareIndex1 = buffer.readByte();
		this.m_port = buffer.readShort();
		// Masking with 0xFF keeps each length in the range 0 to 255: a byte of 0xC8 gives 200
		// rather than -56.
		short sharePathName0Len = (short) (buffer.readByte() & 0xFF);
		short sharePathName1Len = (short) (buffer.readByte() & 0xFF);
		this.m_sharetype0 = buffer.readByte();
		this.m_sharetype1 = buffer.readByte();
		this.m_shareStatus0 = buffer.readByte();
		this.m_shareStatus1 = buffer.readByte();
		this.m_IPType = buffer.readByte();
		buffer.readBytes(m_reserved, m_reserved.length);
		// The paths are set to empty first, so a path stays empty if decoding below throws and the
		// exception is ignored.
		m_sharePath0 = "";
		m_sharePath1 = "";
		// One 512-byte array serves both path fields. Each read consumes the full 512 bytes
		// whatever the length says, so the second field starts at the right place. Reusing the
		// array works because the first String is built before the second read overwrites it.
		byte[] bytes = new byte[512];
		buffer.readBytes(bytes, bytes.length);
		try {
			// The length counts 4-byte characters, so 10 reads 40 bytes; at most the 512-byte field.
			this.m_sharePath0 = new String(bytes, 0, Math.min(sharePathName0Len << 2, bytes.length), "UTF-32LE");
		}
		catch (UnsupportedEncodingException e) {
			//Ignore
		}
		buffer.readBytes(bytes, bytes.length);
		try {
			// A length of 200 gives 800 bytes, which the min caps at 512 bytes, or 128 characters.
			this.m_sharePath1 = new String(bytes, 0, Math.min(sharePathName1Len << 2, bytes.length), "UTF-32LE");
		}
		catch (UnsupportedEncodingException e) {
			//Ignore
		}
	}

	public void writeBuffer(BufferMgr buffer) {
	}

	public String toString() {
		StringBuffer ip;
		StringBuffer port;
		StringBuffer shareIndex0;
		StringBuffer shareIndex1;
		StringBuffer shareStatus0;
		StringBuffer shareStatus0String;
		StringBuffer shareStatus1;
		StringBuffer shareStatus1String;
		StringBuffer shareType0;
		StringBuffer shareType0String;
		StringBuffer shareType1;
		StringBuffer shareType1String;
		StringBuffer ipTypeString;
		StringBuffer sharePath0;
		StringBuffer sharePath1;
		ResourceMgr resMgr = ResourceMgr.getInstance();
		ArrayList params = ArrayListStringBufferPool.getInstance();
		// The params order differs from StorageClientConnect: statuses and paths come before the
		// address type and the share types, and the template for this key receives them in this
		// order.
		ip = Helper.formatIPAddress(m_ipAddress,m_IPType);
		params.add(ip);
		port = Helper.valueOf(m_port);
		params.add(port);
		shareIndex0 = Helper.formatToHex(m_shareIndex0);
		params.add(shareIndex0);
		shareIndex1 = Helper.formatToHex(m_shareIndex1);
		params.add(shareIndex1);
		shareStatus0 = Helper.formatToHex(m_shareStatus0);
		params.add(shareStatus0);
		// The status byte is written in decimal in the key, so STATUS_CONNECT_FAILED looks up
		// "storage.status.2".
		shareStatus0String = StringBufferPool.getInstance(resMgr.getResourceString("storage.status." + m_shareStatus0));
		params.add(shareStatus0String);
		shareStatus1 = Helper.formatToHex(m_shareStatus1);
		params.add(shareStatus1);
		shareStatus1String = StringBufferPool.getInstance(resMgr.getResourceString("storage.status." + m_shareStatus1));
		params.add(shareStatus1String);
		sharePath0 = StringBufferPool.getInstance(m_sharePath0);
		params.add(sharePath0);
		sharePath1 = StringBufferPool.getInstance(m_sharePath1);
		params.add(sharePath1);
		ipTypeString = StringBufferPool.getInstance();
		ipTypeString.append(m_IPType);
		params.add(ipTypeString);
		shareType0 = Helper.formatToHex(this.getShareType0());
		params.add(shareType0);
		shareType0String = StringBufferPool.getInstance(resMgr.getResourceString("media.type." + this.getShareType0()));
		params.add(shareType0String);
		shareType1 = Helper.formatToHex(this.getShareType1());
		params.add(shareType1);
		shareType1String = StringBufferPool.getInstance(resMgr.getResourceString("media.type." + this.getShareType1()));
		params.add(shareType1String);

		String key;
		if (KeyboardMgr.getInstance().getCConn().isAlt0Text())
			key = "alt.0.storage.status";
		else
			key = "storage.status";
		String str = resMgr.getResourceString(key, params);
		// All pooled buffers and the list are returned to their pools once str is built.
		StringBufferPool.recycle(shareType1String);
		StringBufferPool.recycle(shareType1);
		StringBufferPool.recycle(shareType0String);
		StringBufferPool.recycle(shareType0);
		StringBufferPool.recycle(ipTypeString);
		StringBufferPool.recycle(sharePath1);
		StringBufferPool.recycle(sharePath0);
		StringBufferPool.recycle(shareStatus1String);
		StringBufferPool.recycle(shareStatus1);
		StringBufferPool.recycle(shareStatus0String);
		StringBufferPool.recycle(shareStatus0);
		StringBufferPool.recycle(shareIndex1);
		StringBufferPool.recycle(shareIndex0);
		StringBufferPool.recycle(port);
		StringBufferPool.recycle(ip);
		ArrayListStringBufferPool.recycle(params);
		return str;
    }

	public int getId() {
		return 137;
	}

	public byte[] getIPAddress() {
		// This returns the internal array itself, so a caller's changes alter this object, and the
		// next readBuffer overwrites what the caller holds.
		return m_ipAddress;
	}

	public byte getShareIndex0() {
		return m_shareIndex0;
	}

	public byte getShareIndex1() {
		return m_shareIndex1;
	}

	public short getPort() {
		return m_port;
	}

	public String getSharePath0() {
		return m_sharePath0;
	}

	public String getSharePath1() {
		return m_sharePath1;
	}

	public byte getShareStatus0(){
		return m_shareStatus0;
	}

	public byte getShareStatus1(){
		return m_shareStatus1;
	}

	public byte getShareType0(){
		return m_sharetype0;
	}

	public byte getShareType1(){
		return m_sharetype1;
	}

	public byte getIPType() {
		return m_IPType;
	}
}
