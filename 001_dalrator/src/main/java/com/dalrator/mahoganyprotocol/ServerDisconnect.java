/*
 * Decodes the server's disconnect notice: a reason code and a text message. readBuffer reads an
 * int reason, a short length and a string of that length into the shared instance. getReason and
 * getMessage expose them, and toString shows the reason in hex with the message length and text.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/**
 * Message that contains disconnect reason and accompanying message.
 */
public class ServerDisconnect extends MahoganyProtocol {
    protected static ServerDisconnect  s_protocol = null;

    /**
     * Not reset by getInstance or recycle, so it keeps the last reason until the next read.
     */
    protected int     m_reason = 0;
    protected String  m_message = null;

    /**
     * Singleton.
     */
    protected ServerDisconnect()
        {
        }
        
    /**
     * Provides an instance of this class.
     * @return ServerDisconnect Instance object.
     */
    public static ServerDisconnect getInstance()
        {
        synchronized(ServerDisconnect.class)
            {
            if (s_protocol == null)
                s_protocol = new ServerDisconnect();

            // Every call to getInstance resets the message to an empty string, so the message from
            // an earlier read is lost.
            s_protocol.m_message = "";

            return s_protocol;
            }
        }

    /**
     * Clears the message under the same class lock that getInstance uses, so the two do not
     * interleave.
     */
    public void recycle()
        {
        synchronized(ServerDisconnect.class)
            {
            m_message = null;
            }
        }

    public int getId()
        {
        return 0xc6;
        }

    public  void readBuffer(BufferMgr buffer)
        {
        m_reason = buffer.readInt();
        // The short gives the number of characters passed to readString for the message.
        short sz = buffer.readShort();
        m_message = buffer.readString(sz);
        }

    public void writeBuffer(BufferMgr buffer)
        {
        /*
         * Nothing to write to the buffer since this is not sent by the client.
         */
        }
        
    public String toString()
        {
        ResourceMgr mrgr = ResourceMgr.getInstance();
        ArrayList   list = ArrayListStringBufferPool.getInstance();
        StringBuffer    reason;
        StringBuffer    length;
        StringBuffer    message;

        // The order of additions sets the order in the resource text: reason in hex, message
        // length, then the message.
        reason = Helper.formatToHex(m_reason);
        list.add(reason);

        // Counts the characters of the decoded message as a String, not the bytes read from the
        // buffer.
        length = Helper.valueOf(m_message.length());
        list.add(length);

        message = StringBufferPool.getInstance(m_message);
        list.add(message);

        String strval = mrgr.getResourceString("server.disconnect", list);
        StringBufferPool.recycle(message);

        StringBufferPool.recycle(length);
        StringBufferPool.recycle(reason);
        ArrayListStringBufferPool.recycle(list);
        return strval;
        }

    public int getReason()
        {
        return m_reason;
        }

    public String getMessage()
        {
        return m_message;
        }
}
