package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.resmgr.ResourceMgr;

import java.util.Arrays;

/**
 * A fixed 7-byte ping payload. Whatever readBuffer fills in, writeBuffer sends back unchanged.
 */
public class VideoPing extends MahoganyProtocol {
    /**
     * Pool size
     */
    public static final int POOL_SIZE = 5;
    /**
     * Size of the buffer
     */
    public static final int BUFFER_SZ = 0x07;

    public static final String NOP_STR = "GET /*/ kvms 2.0";
    /**
     * instance
     */
    protected static VideoPing s_protocol = null;
    /**
     * pool for this class
     */
    protected static VideoPing[] s_pool = new VideoPing[POOL_SIZE];

    /**
     * Pool count
     */
    protected static int s_poolCount = 0;

    /**
     * ping buffer
     */
    protected byte[] m_pingBuffer = new byte[BUFFER_SZ];


    /**
     * constructor
     */
    protected VideoPing() {
        Arrays.fill(m_pingBuffer, (byte) 0);
    }

    /**
     * Returns a instance of this class
     *
     * @return VideoPing
     */
    public static VideoPing getInstance() {
        // Takes a pooled instance if one is free, otherwise creates one. A reused instance still
        // holds the bytes from its last read.
        synchronized (VideoPing.class) {
            if (s_poolCount == 0) {
                s_protocol = new VideoPing();
            }
            else {
                s_poolCount--;
                s_protocol = s_pool[s_poolCount];
                s_pool[s_poolCount] = null;
            }
            return s_protocol;
        }
    }

    /**
     * Recycles this instance
     */
    public void recycle() {
        // When the pool already holds POOL_SIZE instances, this one is dropped.
        synchronized (VideoPing.class) {
            if (s_poolCount < POOL_SIZE) {
                s_pool[s_poolCount] = this;
                s_poolCount++;
            }
        }
    }

    /**
     * Return the ID
     *
     * @return int
     */
    public int getId() {
        return 0xD4;
    }

    /**
     * Reads from a Buffer Manager
     *
     * @param dataBuff source Buffer Manager
     */
    public void readBuffer(BufferMgr dataBuff) {
        // Reads exactly BUFFER_SZ (7) bytes, which overwrites the whole buffer.
        dataBuff.readBytes(m_pingBuffer, m_pingBuffer.length);
    }

    /**
     * Writes itself to a Buffer Manager
     *
     * @param dataBuff destination Buffer Manager
     */
    public void writeBuffer(BufferMgr dataBuff) {
        dataBuff.write(m_pingBuffer, m_pingBuffer.length);
    }

    /**
     * Returns a string representation of this class
     *
     * @return String
     */
    public String toString() {
        return ResourceMgr.getInstance().getResourceString("client.ping");
    }

}
