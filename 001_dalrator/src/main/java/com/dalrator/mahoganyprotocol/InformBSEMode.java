package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/** The class represents the InformBSEMode Command. It sends the BSE mode
 * value.
 */

public class InformBSEMode extends MahoganyProtocol
{
    /** The only object of the class. */
    protected static InformBSEMode s_protocol = null;

    /**
     * Zero is sent if setBSEMode is never called.
     */
    protected int m_bseMode = 0;

    /**
     * Returns the singleton instance of the class.
     *
     * @return InformBSEMode It returns the reference of the singleton private
     * instance of the class.
     */
    public static InformBSEMode getInstance()
    {
        // Lazily created under the class lock. The mode set on it persists across sends.
        synchronized (InformBSEMode.class)
        {
            if (s_protocol == null)
            {
                s_protocol = new InformBSEMode();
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
        // Sends whatever value was last set. It is never reset after sending.
        bufferMgr.write(m_bseMode);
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

        ArrayList	params	= ArrayListStringBufferPool.getInstance();

        // Formatted with Helper.valueOf and recycled below, once the String has been built.
        StringBuffer buf = Helper.valueOf(m_bseMode);
        params.add(buf);

        String returnString =
            resMgr.getResourceString("inform.bse.mode", params);

        StringBufferPool.recycle(buf);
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
        return 0xF7;
    }
    /**
     * No range check is made. The value is sent exactly as given.
     */
    public void setBSEMode(int bseMode)
    {
        m_bseMode = bseMode;
    }

}
