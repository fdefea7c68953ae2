package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/** The class represents the HWCursorStatus Command. It carries the status
 * of the hardware cursor.
 */

public class HWCursorStatus extends MahoganyProtocol
{
    /** The only object of the class. */
    protected static HWCursorStatus s_protocol = null;

    /**
     * Zero means off until a status message is read.
     */
    protected int m_status = 0;

    /**
     * Constructor for the HWCursorStatus.
     */
    protected HWCursorStatus()
    {
    }

    /**
     * Reads the information for the buffer.
     * @param bufferMgr The buffer from which the information has to be read
     */
    public void readBuffer(BufferMgr bufferMgr)
    {
        // The raw int is kept, and isHWCursorOn treats any nonzero value as on.
        m_status = bufferMgr.readInt();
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

        ArrayList params = ArrayListStringBufferPool.getInstance();

        StringBuffer buffer = StringBufferPool.getInstance();

        // The text shows only on or off, not the raw status value.
        if (isHWCursorOn())
        {
            buffer.append(resMgr.getResourceString("true.stmt"));
        }
        else
        {
            buffer.append(resMgr.getResourceString("false.stmt"));
        }

        params.add(buffer);

        String returnString =
            resMgr.getResourceString("hw.cursor.status", params);

        // Returned to the pools only after the final String has been built.
        StringBufferPool.recycle(buffer);
        ArrayListStringBufferPool.recycle(params);

        return returnString;
    }

    /**
     * Returns the id of the command
     *
     * @return int It returns the id of the command
     *
     */
    public int getId()
    {
        return 0xE9;
    }

    /**
     * Returns the singleton instance of the class.
     */
    public static HWCursorStatus getInstance()
    {
        // Lazily created under the class lock, so concurrent first calls still share one instance.
        synchronized (HWCursorStatus.class)
        {
            if (s_protocol == null)
            {
                s_protocol = new HWCursorStatus();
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

    public int getHWCursorStatus()
    {
        return m_status;
    }

    public boolean isHWCursorOn()
    {
        // Any nonzero value, including a negative one, counts as on.
        return m_status != 0;
    }
}
