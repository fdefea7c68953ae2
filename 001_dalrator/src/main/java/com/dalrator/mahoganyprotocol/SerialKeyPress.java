/*
 * Encodes one key press for the server. Callers take the shared instance, call setKeyData, and
 * then writeBuffer. That writes a packet length of 4 followed by four single bytes: data length,
 * modifiers, a reserved value and the typed character.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/**
 * Message to be sent to the server with key data as from the client.
 */
public class SerialKeyPress extends MahoganyProtocol {
    protected static SerialKeyPress  s_protocol = null;

    /**
     * Counts the four bytes that writeBuffer writes after it.
     */
    protected int    m_packetLen = PACKET_LEN;
    /**
     * Zero until setKeyData first runs, then always 1.
     */
    protected int    m_datalen = 0;
    protected int    m_modifiers = 0;
    protected int    m_reserved = 0;
    protected char   m_typed = '\0'; // by default send 'NUL'

    public static final int PACKET_LEN=4; // 4 bytes.

    /**
     * Singleton.
     */
    protected SerialKeyPress()
        {
        super();
        }
        
    /**
     * Provides an instance of this class.
     * @return SerialKeyPress Instance object.
     */
    public static SerialKeyPress getInstance()
        {
        synchronized(SerialKeyPress.class)
            {
            if (s_protocol == null)
                s_protocol = new SerialKeyPress();
    
            return s_protocol;
            }
        }

    public void recycle()
        {
        
        }

    public int getId()
        {
        return 0x71;
        }

    public  void readBuffer(BufferMgr buffer)
        {
        /*
         * Nothing to read from the buffer since this is not done by client.
         */
        }

    public void writeBuffer(BufferMgr buffer)
        {
        // Each int field is masked to its low byte, so a modifiers value of 0x1F3 is sent as 0xF3.
        buffer.write(m_packetLen);
        buffer.write((byte)(m_datalen & 0xff));
        buffer.write((byte)(m_modifiers & 0xff));
        buffer.write((byte)(m_reserved & 0xff));
        buffer.write((byte)(m_typed & 0xff)); // one byte.
        }
        
    public String toString()
        {
        ResourceMgr mrgr = ResourceMgr.getInstance();
        ArrayList   list = ArrayListStringBufferPool.getInstance();
        StringBuffer sbuffer = StringBufferPool.getInstance();
        // A zero character is shown as the text NUL rather than as an invisible character.
        if(m_typed == '\0')
            sbuffer.append("NUL");
        else
            sbuffer.append(m_typed);
        list.add(sbuffer);
        String strval = mrgr.getResourceString("serial.keypress", list);
        StringBufferPool.recycle(sbuffer);
        ArrayListStringBufferPool.recycle(list);
        return strval;
        }

    public void setKeyData(char typed, int modifiers, int reserved, boolean sendTyped)
        {
        m_datalen = 1;
        m_modifiers = modifiers;
        m_reserved = reserved;
        // When sendTyped is false the typed character is dropped and a zero byte is sent in its
        // place, while modifiers and the reserved value are still kept.
        if(sendTyped)
            this.m_typed = typed;
        else
            this.m_typed = '\0'; // send 'NUL'
        }

}
