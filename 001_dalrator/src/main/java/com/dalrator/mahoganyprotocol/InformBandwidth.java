package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/** 
 * The class represents the Bandwidth limitation command. It sends the
 * bandwidth limit.
 */

public class InformBandwidth extends MahoganyProtocol
{
	/** The only object of the class. */
	protected static InformBandwidth s_protocol = null;

	/** The bandwidth limit. */
	protected int m_bandwidth = 0;

	/**
	 * Constructor for the InformBandwidth.
	 */
	protected InformBandwidth()
	{
	}

	/**
	 * Returns the singleton instance of the class.
	 *
	 * @return InformBandwidth It returns the reference of the singleton private
	 * instance of the class.
	 */
	public static InformBandwidth getInstance()
	{
	    // Lazily created under the class lock. The limit set on it persists across sends.
	    synchronized(InformBandwidth.class)
		{
			if (s_protocol == null)
			{
				s_protocol = new InformBandwidth();
			}
			return s_protocol;
		}
	}
	
    /**
     * Returns the id of the command
     *
     * @return int It returns the id of the command
     *
     */
    public int getId()
    {
        return 0xFB;
    }

	/**
	 * Does nothing because this protocol is a static singleton.
	 */
	public void recycle()
	{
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
		ArrayList	params	= ArrayListStringBufferPool.getInstance();

		StringBuffer buf = StringBufferPool.getInstance();
		// Appended as a decimal number.
		buf.append(m_bandwidth);
		params.add(buf);
		
		String returnString =
			resMgr.getResourceString("inform.bandwidth", params);
		// Both pooled objects go back only after the final String has been built.
		ArrayListStringBufferPool.recycle(params);
		StringBufferPool.recycle(buf);
		return returnString;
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
	    // Sends the last limit set, or 0 if setBandwidthLimit was never called.
	    bufferMgr.write(m_bandwidth);
	}

	/**
	 * Sets the bandwidth limitation within this object.
	 *
	 * @param limit value of the bandwidth limit.
	 */
	public void setBandwidthLimit(int limit)
	{
		// No range check is made. Zero and negative values are stored and sent unchanged.
		m_bandwidth = limit;
	}

}
