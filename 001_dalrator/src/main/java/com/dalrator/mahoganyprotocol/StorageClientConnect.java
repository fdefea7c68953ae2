/*
 * Builds the outgoing storage-connect message in one shared instance. The instance holds a client
 * address, two share slots (index, type and path), a port, an address type, a uid and a sequence
 * number. Callers fill these through the setters and then call writeBuffer, which writes them in a
 * fixed field order. getInstance clears only the address and the two paths on each call, so every
 * other field keeps whatever an earlier caller set. recycle nulls the paths, so getInstance must
 * run again before writeBuffer or toString reads them.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;
import java.util.Arrays;

public class StorageClientConnect extends MahoganyProtocol {

    public static final int IP_ADDRESS_NUM_BYTES = 16;
    public static final int IPV4_IP_ADDRESS_NUM_BYTES = 4;
    public static final byte DEFAULT_CLIENT_IP_ADDRESS = 0;
    public static final byte UNDEFINED_SHARE = -1;
    public final static int USB0_INDEX = 0;
    public static final int USB1_INDEX = 1;
    /**
     * Masking -1 with 0xFF gives 255; the byte casts on the share index fields turn it back into
     * -1.
     */
    public static final int INT_UNDEFINED_SHARE = (UNDEFINED_SHARE & 0xFF);
    public static final byte IP_TYPE_UNKNOWN = 0;
    public static final byte IP_TYPE_IPV4 = 1;
    public static final byte IP_TYPE_IPV6 = 2;
    public static final int RESERVED_LENGTH = 5;

    protected static StorageClientConnect s_protocol = null;

    protected byte[] m_ipAddress = new byte[IP_ADDRESS_NUM_BYTES];
    protected byte m_shareIndex0 = (byte) INT_UNDEFINED_SHARE;
    protected byte m_shareIndex1 = (byte) INT_UNDEFINED_SHARE;
    /**
     * The port setting is read once, when the single instance is built, so later changes to it
     * reach the message only through setPort.
     */
    protected short m_port = (short) KeyboardMgr.getInstance().getCConn().getViewer().mahoganyStorageServerPort.getValue();
    protected byte m_shareType0 = -1;
    protected byte m_shareType1 = -1;
    protected byte m_ipType = IP_TYPE_UNKNOWN;
    protected byte[] m_reserved = new byte[RESERVED_LENGTH];
    protected String m_sharePath0;
    protected String m_sharePath1;
    protected byte m_uid;
    protected byte m_sequence;
    protected StorageClientConnect() {
        // m_reserved is written unchanged in writeBuffer and nothing here modifies it, so that
        // field always goes out as zeros.
        Arrays.fill(m_reserved, DEFAULT_CLIENT_IP_ADDRESS);
        m_uid = (byte) 0x00;
        // The sequence starts at 1 and the uid at 0 until setSequenceNumber or setUID change them.
        m_sequence = (byte) 0x01;
    }

    public static StorageClientConnect getInstance() {
        synchronized (StorageClientConnect.class) {
            if (s_protocol == null) {
                s_protocol = new StorageClientConnect();
            }

            // The whole 16 bytes are zeroed because setIPAddress writes only the tail; without
            // this, a shorter address would keep leading bytes from the previous use.
            Arrays.fill(s_protocol.m_ipAddress, DEFAULT_CLIENT_IP_ADDRESS);
            s_protocol.m_sharePath0 = "";
            s_protocol.m_sharePath1 = "";

            return s_protocol;
        }
    }

    public void recycle() {
        synchronized (StorageClientConnect.class) {
            m_sharePath0 = null;
            m_sharePath1 = null;
        }
    }

    public void readBuffer(BufferMgr buffer) {
    }

    public void writeBuffer(BufferMgr buffer) {
        buffer.write(m_ipAddress, m_ipAddress.length);
        buffer.write(m_shareIndex0);
        buffer.write(m_shareIndex1);
        buffer.write(m_port);
        // The length byte is the path's character count cast to byte, so only its low 8 bits are
        // sent: a 300-character path is sent as 44.
        buffer.write((byte) m_sharePath0.length());
        buffer.write((byte) m_sharePath1.length());
        buffer.write(m_shareType0);
        buffer.write(m_shareType1);
        buffer.write(m_ipType);
        buffer.write(m_uid);
        buffer.write(m_sequence);
        buffer.write(m_reserved, m_reserved.length);
        // Each path field is padded to 512 by Helper.addPadding after formatting.
        byte[] bytes = Helper.addPadding(Helper.formatUnicodeString(m_sharePath0), 512);
        buffer.write(bytes, bytes.length);
        bytes = Helper.addPadding(Helper.formatUnicodeString(m_sharePath1), 512);
        buffer.write(bytes, bytes.length);
    }

    public String toString() {
        StringBuffer ip;
        StringBuffer port;
        StringBuffer shareIndex0;
        StringBuffer shareIndex1;
        StringBuffer ipType;
        StringBuffer sharePath0;
        StringBuffer sharePath1;
        StringBuffer shareType0;
        StringBuffer shareType0String;
        StringBuffer shareType1;
        StringBuffer shareType1String;

        ResourceMgr resMgr = ResourceMgr.getInstance();
        ArrayList params = ArrayListStringBufferPool.getInstance();
        // Values are added to params in a fixed order, and the resource string receives them in
        // that order, so reordering these calls changes what each placeholder shows.
        ip = Helper.formatIPAddress(m_ipAddress, m_ipType);
        params.add(ip);
        port = Helper.valueOf(m_port);
        params.add(port);
        shareIndex0 = Helper.formatToHex(m_shareIndex0);
        params.add(shareIndex0);
        shareIndex1 = Helper.formatToHex(m_shareIndex1);
        params.add(shareIndex1);
        shareType0 = Helper.formatToHex(m_shareType0);
        params.add(shareType0);
        // The key is built from the signed byte value, so a type of -1 looks up "media.type.-1".
        shareType0String = StringBufferPool.getInstance(resMgr.getResourceString("media.type." + m_shareType0));
        params.add(shareType0String);
        shareType1 = Helper.formatToHex(m_shareType1);
        params.add(shareType1);
        shareType1String = StringBufferPool.getInstance(resMgr.getResourceString("media.type." + m_shareType1));
        params.add(shareType1String);
        ipType = StringBufferPool.getInstance();
        ipType.append(m_ipType);
        params.add(ipType);
        sharePath0 = StringBufferPool.getInstance(m_sharePath0);
        params.add(sharePath0);
        sharePath1 = StringBufferPool.getInstance(m_sharePath1);
        params.add(sharePath1);

        String key;
        // The alternative key is chosen when the connection reports alt-0 text.
        if (KeyboardMgr.getInstance().getCConn().isAlt0Text())
            key = "alt.0.storage.client.connect";
        else
            key = "storage.client.connect";
        String str = resMgr.getResourceString(key, params);
        // Every pooled buffer and the list are returned to their pools once str is built, since
        // str no longer needs them.
        StringBufferPool.recycle(sharePath1);
        StringBufferPool.recycle(sharePath0);
        StringBufferPool.recycle(ipType);
        StringBufferPool.recycle(shareType1String);
        StringBufferPool.recycle(shareType1);
        StringBufferPool.recycle(shareType0String);
        StringBufferPool.recycle(shareType0);
        StringBufferPool.recycle(shareIndex1);
        StringBufferPool.recycle(shareIndex0);
        StringBufferPool.recycle(port);
        StringBufferPool.recycle(ip);
        ArrayListStringBufferPool.recycle(params);
        return str;
    }

    public int getId() {
        return 153;
    }

    public void setIPAddress(byte[] ipAddr) {
        // The address is right-aligned in the 16-byte field. A 4-byte IPv4 address lands in bytes
        // 12 to 15, and bytes 0 to 11 keep the zeros set by getInstance. An address longer than 16
        // bytes makes System.arraycopy throw.
        System.arraycopy(ipAddr, 0, m_ipAddress, m_ipAddress.length - ipAddr.length, ipAddr.length);
    }

    public void setShareIndex0(byte shareIndex0) {
        this.m_shareIndex0 = shareIndex0;
    }

    public void setShareIndex1(byte shareIndex1) {
        this.m_shareIndex1 = shareIndex1;
    }

    public void setPort(short port) {
        this.m_port = port;
    }

    public void setShareType0(byte shareType0) {
        this.m_shareType0 = shareType0;
    }

    public void setShareType1(byte shareType1) {
        this.m_shareType1 = shareType1;
    }

    /**
     * The path must be non-null when writeBuffer or toString runs, since both call methods on it.
     */
    public void setSharePath0(String sharePath0) {
        this.m_sharePath0 = sharePath0;
    }

    public void setSharePath1(String sharePath1) {
        this.m_sharePath1 = sharePath1;
    }

    public void seIPType(byte ipType) {
        this.m_ipType = ipType;
    }

    public void setUID(byte uid) {
        m_uid = uid;
    }

    public void setSequenceNumber(byte sequenceNumber) {
        m_sequence = sequenceNumber;
    }
}
