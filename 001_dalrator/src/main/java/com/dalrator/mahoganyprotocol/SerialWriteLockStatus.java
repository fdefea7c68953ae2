/*
 * Decodes the server's report on the serial write lock: a status byte, a sixteen-byte user name
 * and four reserved bytes. readBuffer fills the shared instance in that order. getWriteLockStatus
 * and getUsername expose the result, and toString labels the status with the LOCK_ values.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Message with the serial write lock status and the user name.
 */
public class SerialWriteLockStatus extends MahoganyProtocol {
    protected static SerialWriteLockStatus  s_protocol = null;

    protected  byte      m_writeLockStatus = 0;
    /**
     * Fixed at MAX_USERNAME_LEN (16) bytes; a shorter name is padded with zero bytes in the
     * message.
     */
    protected  byte[]    m_username = new byte[MAX_USERNAME_LEN];
    protected  byte[]    m_reserved;

    protected static final int MAX_USERNAME_LEN = 16;
    protected static final int RESERVED_LEN = 4;

    /**
     * Singleton.
     */
    protected SerialWriteLockStatus()
        {
        Arrays.fill(m_username, (byte)0); 
        m_reserved = new byte[RESERVED_LEN];
        Arrays.fill(m_reserved, (byte)0); 
        }
        
    /**
     * Provides an instance of this class.
     * @return SerialWriteLockStatus Instance object.
     */
    public static SerialWriteLockStatus getInstance()
        {
        synchronized(SerialWriteLockStatus.class)
            {
            if (s_protocol == null)
                s_protocol = new SerialWriteLockStatus();
            return s_protocol;
            }
        }

     public void recycle()
        {
        }

    public int getId()
        {
        return 0x62;
        }

    public  void readBuffer(BufferMgr buffer)
        {
        // Reads 21 bytes in all: 1 status byte, 16 name bytes and 4 reserved bytes, in that order.
        m_writeLockStatus = buffer.readByte();
        buffer.readBytes(m_username, m_username.length);
        buffer.readBytes(m_reserved, m_reserved.length);
        }

    public void writeBuffer(BufferMgr buffer)
        {
        /*
         * Nothing doing here since this is not sent by the client.
         */
        }

    public static final int LOCK_LOST = 0x00;
    public static final int LOCK_OWNED = 0x01;
    public static final int LOCK_PROMPT = 0x02;

    public String toString()
        {
        ResourceMgr     mrgr = ResourceMgr.getInstance(); 
        ArrayList       list = ArrayListStringBufferPool.getInstance();
        StringBuffer    sbuffer = StringBufferPool.getInstance();
        // The byte status is compared against the int LOCK_ constants; values other than 0, 1 and
        // 2 get no label and leave an empty argument.
        switch(m_writeLockStatus)
            {
            case LOCK_LOST:
                sbuffer.append("0 (LOST)");
                break;
                
            case LOCK_OWNED:
                sbuffer.append("1 (OWNED)");
                break;
                
            case LOCK_PROMPT:
                sbuffer.append("2 (PROMPT)");
                break;
            };
        list.add(sbuffer);
        String strval = mrgr.getResourceString("serial.write.lock.status", list);
        StringBufferPool.recycle(sbuffer);
        ArrayListStringBufferPool.recycle(list);
        return strval;

        }

        /**
         * Widens the byte with its sign, so a received 0x80 is returned as -128.
         */
        public int getWriteLockStatus()
            {
            return m_writeLockStatus;
            }

        /**
         * Takes the bytes up to the first zero: a name stored as 'a','b',0,... gives "ab", and a
         * name using all 16 bytes gives 16 characters.
         */
        public String getUsername()
            {
            // the user name is zero padded
            int len = 0;
            while (len < m_username.length && m_username[len] != 0)
                len++;
            // Decodes with the platform's default charset.
            return new String(m_username, 0, len);
            }
}
