/*
 * Outgoing message with id 218 that asks for the screen to be turned off. The same instance is
 * returned by every getInstance call, and it holds no state. Its body is one zero byte, and
 * toString gives a localized note that the screen is off.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.resmgr.ResourceMgr;

//protocol id: 218
public class KeyboardTurnScreenOff extends MahoganyProtocol
{
    protected static KeyboardTurnScreenOff s_protocol = null;

    protected KeyboardTurnScreenOff()
    {
        super();
    }

    public static KeyboardTurnScreenOff getInstance()
    {
        synchronized(KeyboardTurnScreenOff.class) {
            if (s_protocol == null) {
                s_protocol = new KeyboardTurnScreenOff();
            }
            return s_protocol;
        }
    }

    public void recycle()
    {
    }

    public int getId()
    {
        return 218;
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
        return resMgr.getResourceString("lms.screen.is.off");
    }
}
