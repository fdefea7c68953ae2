package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.resmgr.ResourceMgr;

import java.util.Arrays;

/**
 * NOP message carrying the serial signature and the client address.
 */
public class SerialClientNOP extends MahoganyProtocol {
    protected static SerialClientNOP s_protocol = null;
    public static final int          BUF_SZ     = 8;
    protected byte[]                 m_nopBuffer = new byte[BUF_SZ];
    protected static byte            SERIAL_SIGNATURE_BYTE0 = (byte)0xd2;
    protected static byte            SERIAL_SIGNATURE_BYTE1 = 0x21; /* 0x21 + clientAddress */

    /**
     * Creates a new object.
     */
    protected SerialClientNOP(byte[] serialsig, byte clientAddress)
        {
        super();

        Arrays.fill(m_nopBuffer, (byte)0);
        m_nopBuffer[0] = SERIAL_SIGNATURE_BYTE0;
        m_nopBuffer[1] = (byte)(SERIAL_SIGNATURE_BYTE1 + clientAddress);
        /*
         * m_nopBuffer[2] and m_nopBuffer[3] stay zero.
         */
        m_nopBuffer[4] = serialsig[0];
        m_nopBuffer[5] = serialsig[1];
        m_nopBuffer[6] = serialsig[2];
        m_nopBuffer[7] = serialsig[3];
        }
        
    /**
     * Provides an instance of this class.
     * @param serialsignature Serial signature buffer.
     * @param clientAddress Client address.
     * @return SerialClientNOP Instance object.
     */
    public static SerialClientNOP getInstance(byte[] serialsignature, int clientAddress)
        {
        synchronized(SerialClientNOP.class)
            {
            if (s_protocol == null)
                s_protocol = new SerialClientNOP(serialsignature, (byte)clientAddress);

            return s_protocol;
            }
        }

    public void recycle()
        {
        
        }

    public int getId()
        {
        return 0xdc;
        }

    public  void readBuffer(BufferMgr buffer)
        {
        /*
         * Nothing to read from the buffer since this is not done by client.
         */
        }

    public void writeBuffer(BufferMgr buffer)
        {
        buffer.write(m_nopBuffer, m_nopBuffer.length);
        }
        
    public String toString()
        {
        ResourceMgr mrgr = ResourceMgr.getInstance();
        return mrgr.getResourceString("clientSerial.nop");
        }
}
