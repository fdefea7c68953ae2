package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/** The class represents the Inform Force 8BPP Mode Command. It sends whether
 * 8BPP mode is forced.
 */
public class InformForce8BPPMode extends MahoganyProtocol
{
    /** The only object of the class. */
    protected static InformForce8BPPMode s_protocol = null;

    protected boolean m_isForced8bpp;

    /**
     * Constructor for the InformForce8BPPMode.
     */
    protected InformForce8BPPMode()
    {
    	// Starts as not forced, and that is what gets sent if setForce8bpp is never called.
    	m_isForced8bpp = false;
    }

    /**
     * Returns the singleton instance of the class.
     *
     * @return InformForce8BPPMode It returns the reference of the singleton private
     * instance of the class.
     */
    public static InformForce8BPPMode getInstance()
    {
        // Lazily created under the class lock. The flag set on it persists across sends.
        synchronized (InformForce8BPPMode.class)
        {
            if (s_protocol == null)
            {
                s_protocol = new InformForce8BPPMode();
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
     *
     * @param bufferMgr object from where the information has to be read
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
        // Sends the last flag set. The byte encoding of a boolean is left to BufferMgr.write.
        bufferMgr.write(m_isForced8bpp);
    }

    /**
     * Returns a string that contains all the sub commands with their values to which
     * this message relates to.
     *
     * @return String It returns a string that contains all the sub commands with their
     * values to which this message relates to.
     */
    public String toString()
    {
        ResourceMgr resMgr = ResourceMgr.getInstance();
        StringBuffer buffer;
        String returnString;
    	
        ArrayList	params	= ArrayListStringBufferPool.getInstance();

        buffer = StringBufferPool.getInstance();
        // The text shows the resource wording for true or false, not a number.
        if(m_isForced8bpp)
        {
        	buffer.append(resMgr.getResourceString("true.stmt"));
        }
        else
        {
        	buffer.append(resMgr.getResourceString("false.stmt"));
        }
            // Add the parameter
        params.add(buffer);
            
        // The key "inform.force.8pp.mode" must match the resource file exactly as spelled.
        returnString = resMgr.getResourceString("inform.force.8pp.mode", params);
        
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
        return 0xF6;
    }
    /**
     * The flag is kept until it is set again. Sending does not clear it.
     */
    public void setForce8bpp(boolean isForced8bpp)
    {
        m_isForced8bpp = isForced8bpp;
    }
}
