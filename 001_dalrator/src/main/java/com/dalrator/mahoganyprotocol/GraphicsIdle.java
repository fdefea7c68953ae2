package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.resmgr.ResourceMgr;

/** The class represents the GraphicsIdle Command. It carries no data.
 */

public class GraphicsIdle extends MahoganyProtocol
{
    /** The only object of the class. */
    protected static GraphicsIdle s_protocol = null;

    /**
     * Constructor for the GraphicsIdle.
     */
    protected GraphicsIdle()
    {
    }

    /**
     * Reads the information for the buffer.
     * @param bufferMgr The buffer from which the information has to be read
     */
    public void readBuffer(BufferMgr bufferMgr)
    {
    }


    /**
     * Writes the information to the buffer.
     *
     * @param bufferMgr object to where the information has to be written
     */
    public void writeBuffer(BufferMgr bufferMgr)
    {
    }



    /**
     * Returns a string that contains all the sub commands with their values to which
     * this message relates to.
     *
     * @return String It returns a string that contains all the sub commands with their
     * values to which this message relates to.
     *
     */
    public String toString()
    {
        ResourceMgr resMgr = ResourceMgr.getInstance();
        // The message has no fields, so no parameters are formatted and nothing has to be returned
        // to the pools.
        return resMgr.getResourceString("graphics.idle");
    }

    /**
     * Returns the id of the command
     *
     * @return int It returns the id of the command
     *
     */
    public int getId()
    {
        // The command carries no payload, so readBuffer and writeBuffer consume and produce no
        // bytes.
        return 0xE8;
    }

    /**
     * Returns the singleton instance of the class.
     */
    public static GraphicsIdle  getInstance()
    {
        // Lazily created under the class lock, so concurrent first calls still share one instance.
        synchronized (GraphicsIdle.class)
        {
            if (s_protocol == null)
            {
                s_protocol = new GraphicsIdle();
            }
            return s_protocol;
        }
    }

    /**
     * Does nothing because this protocol is a static singleton.
     */
    public void recycle()
    {
    }
}
