package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.Helper;
import com.dalrator.keyboard.KeyboardMgr;

import java.util.Arrays;

/**
 * A single shared instance that describes up to two remote storage shares. Each getInstance call
 * clears the address and both paths, so set them only after fetching the instance.
 */
public class URSStorage extends MahoganyProtocol {

    /**
     * number of bytes in the IP address
     */
    public static final int IP_ADDR_SZ = 16;

    /**
     * Value for m_shareType0 or m_shareType1. Both types start at -1 until a setter is called.
     */
    public static final byte CONNECTION_TYPE = -6;

    public static final byte KVM_TYPE = -7;

    public static final byte DEVICE_ONE = 0x01;

    public static final byte DEVICE_TWO = 0x02;

    public static final byte DEFAULT_SEQUENCE = 0x01;

    /**
     * max path length for a device
     */
    public static final int MAX_PATH_LEN = 510;


    /**
     * indicates that the IP address is in version 4
     */
    public static final byte IPV4 = 0;

    /**
     * indicates that the IP address is in version 6
     */
    public static final byte IPV6 = 1;

    /**
     * instance
     */
    protected static URSStorage s_protocol = null;

    /**
     * TCP port of the remote storage server
     */
    protected short m_portNumber = (short)(KeyboardMgr.getInstance().getCConn().getViewer().mahoganyStorageServerPort.getValue());

    /**
     * type of share being mounted, see CONNECTION_TYPE & KVM_TYPE
     */
    protected byte m_shareType0 = -1;

    /**
     * Type of the second share. It is written right after m_shareType0.
     */
    protected byte m_shareType1 = -1;

    /**
     * IP address of the remote storage server
     */
    protected byte[] m_ipAddr = new byte[IP_ADDR_SZ];

    /**
     * type of IP address being sent, either IPV4 or IPV6
     */
    protected byte m_ipType = IPV4;

    /**
     * sequence number of packet
     */
    protected byte m_sequence = DEFAULT_SEQUENCE;

    /**
     * path of device on the remote storage server,
     * written as a Unicode string padded to MAX_PATH_LEN bytes
     */
    protected String m_sharePath0;

    /**
     * Second share path. It is written after the first, each in its own field of MAX_PATH_LEN
     * bytes.
     */
    protected String m_sharePath1;

    /**
     * constructor
     */
    protected URSStorage() {
        ;
    }

    /**
     * Returns the a instance of this class
     *
     * @return URSStorage
     */
    public static URSStorage getInstance() {
        // Every caller gets the same object, so a call here wipes the address and paths that an
        // earlier caller set.
        synchronized(URSStorage.class) {
            if (s_protocol == null) {
                s_protocol = new URSStorage();
            }
            // Only the address and the paths are reset. Port, share types, sequence and IP type
            // keep whatever the previous user set.
            Arrays.fill(s_protocol.m_ipAddr, (byte)0);
            s_protocol.m_sharePath0 = "";
            s_protocol.m_sharePath1 = "";
            return s_protocol;
        }
    }

    /**
     * Returns a string representation of this class
     *
     * @return String
     */
    public String toString() {
        return "";
    }

    /**
     * Reads from a Buffer Manager
     *
     * @param dataBuff source Buffer Manager
     */
    public void readBuffer(BufferMgr dataBuff) {

    }

    /**
     * Writes itself to a Buffer Manager
     *
     * @param dataBuff destination Buffer Manager
     */
    public void writeBuffer(BufferMgr dataBuff) {
        // Both paths must be non-null: recycle sets them to null and only getInstance restores
        // them. Each length is the character count cut to its low 8 bits.
        dataBuff.write((byte)m_sharePath0.length());
        dataBuff.write((byte)m_sharePath1.length());
        dataBuff.write(m_shareType0);
        dataBuff.write(m_shareType1);
        // Each path is padded to MAX_PATH_LEN bytes, so the address, port, sequence and IP type
        // always follow at fixed offsets.
        byte[] formattedData = Helper.formatUnicodeString(m_sharePath0);
        byte[] padding = Helper.addPadding(formattedData, URSStorage.MAX_PATH_LEN);
        dataBuff.write(padding, padding.length);
        formattedData = Helper.formatUnicodeString(m_sharePath1);
        padding = Helper.addPadding(formattedData, URSStorage.MAX_PATH_LEN);
        dataBuff.write(padding, padding.length);
        // Always IP_ADDR_SZ (16) bytes, whatever m_ipType says. A 4-byte IPv4 address sits in
        // bytes 0-3, and the rest stay zero from getInstance.
        dataBuff.write(m_ipAddr, m_ipAddr.length);
        dataBuff.write(m_portNumber);
        dataBuff.write(m_sequence);
        dataBuff.write(m_ipType);
    }

    /**
     * Mutator for the port number
     *
     * @param portNumber the new port number
     */
    public void setPortNumber(short portNumber) {
        m_portNumber = portNumber;
    }

    /**
     * Mutator for the IP address
     *
     * @param address new IP address
     */
    public void setIPAddress(byte[] address) {
        // Copies into the start of the field and leaves the remaining bytes as they were. More
        // than 16 bytes throws ArrayIndexOutOfBoundsException.
        System.arraycopy(address, 0, m_ipAddr, 0, address.length);
    }

    /**
     * mutator for sequence Number
     *
     * @param sequence the new sequence number
     */
    public void setSequenceNumber(byte sequence) {
        m_sequence = sequence;
    }

    /**
     * mutator for sharePath number 0
     *
     * @param path the new sharepath
     */
    public void setSharePath0(String path) {
        m_sharePath0 = path;
    }

    /**
     * mutator for sharePath number 1
     *
     * @param path the new sharepath
     */
    public void setSharePath1(String path) {
        m_sharePath1 = path;
    }

    /**
     * mutator for ip type
     *
     * @param ipType the new ip type
     */
    public void seIPType(byte ipType) {
        m_ipType = ipType;
    }

    /**
     * mutator for share Path type 0
     *
     * @param type the new sharepath type 0
     */
    public void setShareType0(byte type) {
        m_shareType0 = type;
    }

    /**
     * mutator for share Path type 1
     *
     * @param type the new sharepath type 1
     */
    public void setShareType1(byte type) {
        m_shareType1 = type;
    }
    /**
     * It recycles this object.
     */
    public void recycle() {
    	// Until the next getInstance call, writeBuffer fails on the null paths.
    	synchronized(URSStorage.class) {
            m_sharePath0 = null;
            m_sharePath1 = null;
    	}
    }

    public int getId() {
        return 0;

    }
}
