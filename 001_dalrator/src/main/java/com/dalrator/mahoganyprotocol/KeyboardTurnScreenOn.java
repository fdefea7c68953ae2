/*
 * Outgoing message with id 217 that asks for the screen to be turned on. The same instance is
 * returned by every getInstance call, and it holds no state. Its body is one zero byte, and
 * toString gives a localized note that the screen is on.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.resmgr.ResourceMgr;

//protocol id: 217
public class KeyboardTurnScreenOn extends MahoganyProtocol
{
    protected static KeyboardTurnScreenOn s_protocol = null;

    protected KeyboardTurnScreenOn()
    {
        super();
    }

    public static KeyboardTurnScreenOn getInstance()
    {
        synchronized(KeyboardTurnScreenOn.class) {
            if (s_protocol == null) {
                s_protocol = new KeyboardTurnScreenOn();
            }
            return s_protocol;
        }
    }

    public void recycle()
    {
    }

    public int getId()
    {
        return 217;
    }

    public void readBuffer(BufferMgr reader)
    {
    }

    /**
     * The body is a single zero byte; the message type alone carries the meaning.
     */
    public void writeBuffer(BufferMgr writer)
    {
        writer.write((byte)0x00);
    }

    /**
     * Describes the resulting state via the resource key rather than the request itself.
     */
    public String toString()
    {
        ResourceMgr resMgr = ResourceMgr.getInstance();
        return resMgr.getResourceString("lms.screen.is.on");
    }
}
