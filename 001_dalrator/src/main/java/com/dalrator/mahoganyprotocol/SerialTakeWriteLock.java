/*
 * Encodes a request to release, take or force the serial write lock. Callers set one of the CMD_
 * values with setSubCommand and then call writeBuffer. That writes a nine-byte body: the
 * subcommand byte, then eight reserved zero bytes. The shared instance keeps the last subcommand
 * until it is set again.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Message to release, take or force the serial write lock.
 */
public class SerialTakeWriteLock extends MahoganyProtocol {
    protected static SerialTakeWriteLock  s_protocol = null;

    /**
     * Defaults to CMD_RELEASE (0) until setSubCommand is called.
     */
    protected  int         m_subCmd= 0;
    /**
     * Sized from RESERVED_LEN (8) and never written after the constructor fills it with zeros.
     */
    protected  byte[]      m_reserved = new byte[RESERVED_LEN];

    public static final int RESERVED_LEN = 8;

    /**
     * Singleton.
     */
    protected SerialTakeWriteLock()
        {
        Arrays.fill(m_reserved, (byte)0); 
        }
        
    /**
     * Provides an instance of this class.
     * @return SerialTakeWriteLock Instance object.
     */
    public static SerialTakeWriteLock getInstance()
        {
        synchronized(SerialTakeWriteLock.class)
            {
            if (s_protocol == null)
                s_protocol = new SerialTakeWriteLock();
            return s_protocol;
            }
        }

     public void recycle()
        {
        }

    public int getId()
        {
        return 0x72;
        }

    public  void readBuffer(BufferMgr buffer)
        {
        /*
         * Nothing doing here since this is not read from the
         * server.
         */
        }

    public static final int CMD_RELEASE = 0x00;
    public static final int CMD_TAKE = 0x01;
    public static final int CMD_FORCE = 0x02;

    public void writeBuffer(BufferMgr buffer)
        {
        // Masked to the low byte, so a subcommand of 0x101 goes out as 0x01 (take).
        buffer.write((byte)(m_subCmd & 0xff));
        buffer.write(m_reserved, m_reserved.length);
        }

    public String toString()
        {
        ResourceMgr     mrgr = ResourceMgr.getInstance(); 
        ArrayList       list = ArrayListStringBufferPool.getInstance();
        StringBuffer    sbuffer = StringBufferPool.getInstance();
        // Only the three known subcommands get a label; any other value appends nothing, so the
        // resource text receives an empty argument.
        switch(m_subCmd)
            {
            case CMD_RELEASE:
                sbuffer.append("0 (RELEASE)");
                break;
                
            case CMD_TAKE:
                sbuffer.append("1 (TAKE)");
                break;
                
            case CMD_FORCE:
                sbuffer.append("2 (FORCE)");
                break;
            };
        list.add(sbuffer);
        String strval = mrgr.getResourceString("serial.take.write.lock", list);
        StringBufferPool.recycle(sbuffer);
        ArrayListStringBufferPool.recycle(list);
        return strval;
        }

    /**
     * Not checked against the CMD_ values; the value is stored as given.
     */
    public void setSubCommand(int subCmd)
        {
        m_subCmd = subCmd;
        }

}
