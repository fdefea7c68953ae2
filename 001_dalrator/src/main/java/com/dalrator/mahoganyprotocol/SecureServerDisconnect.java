package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/**
 * Server disconnect received encrypted. It has the same header and decrypt order as the other
 * secure messages: data size, padded size, decrypt, then the parent parse.
 */
public class SecureServerDisconnect
    extends ServerDisconnect
{
	protected static SecureServerDisconnect s_protocol = null;
	protected int m_dataSize = 0;
	protected int m_paddedDataSize = 0;
	
	protected SecureServerDisconnect()
	{

	}

	
	/**
	 * Gets an instance of SecureServerDisconnect.
	 *
	 * @return The instance.
	 */
	public static SecureServerDisconnect getInstance()
	{
		synchronized(SecureServerDisconnect.class)
		{
			if(s_protocol == null)
			{
				s_protocol = new SecureServerDisconnect();
			}
			
			// The message is reset on every call, so the shared instance does not carry over the
			// previous message. toString's length call has a non-null value before any read.
			s_protocol.m_message = "";
			
			return s_protocol;
		}
	}

	
	/**
	 * Reads the internal ServerDisconnect from the given buffer.
	 *
	 * @param buffer The buffer to read the server disconnect from.
	 */
	public void readBuffer(BufferMgr buffer)
	{
		// Sizes first, then decrypt in place. Only after that can ServerDisconnect read the
		// plaintext.
		m_dataSize = buffer.readInt();
		m_paddedDataSize = buffer.readInt();
		buffer.decryptBytes(m_paddedDataSize, m_dataSize);
		super.readBuffer(buffer);
	}
	
	
	/**
	 * Returns the string representation of this object.
	 *
	 * @return The formatted string. 
	 */
	public String toString()
	{
		String returnVal = null;
		ResourceMgr resHandler = ResourceMgr.getInstance();
		
		ArrayList paramsAry = ArrayListStringBufferPool.getInstance();
		StringBuffer tempSb = Helper.formatToHex(m_reason);
		paramsAry.add(tempSb);
	
		// This length is the character count of the decoded message string.
		StringBuffer messageLength = Helper.valueOf(m_message.length());
		paramsAry.add(messageLength);
		
		StringBuffer message = StringBufferPool.getInstance(m_message);
		paramsAry.add(message);
		
		StringBuffer paddedSize = StringBufferPool.getInstance();
		paddedSize.append(m_paddedDataSize);
		paramsAry.add(paddedSize);
		
		// The parameters are in the order reason hex, message length, message, padded size, and
		// the resource text must use them in that order.
		returnVal = resHandler.getResourceString("secure.server.disconnect", paramsAry);
		
		StringBufferPool.recycle(paddedSize);
		StringBufferPool.recycle(message);
		StringBufferPool.recycle(messageLength);
		StringBufferPool.recycle(tempSb);
		ArrayListStringBufferPool.recycle(paramsAry);
		
		return returnVal;
	}
	
	
	/**
	 * Returns the id of this type of object.  This is the Id that will be written
	 * out to the buffer and read in from the buffer. 
	 *
	 * @return The id of this object.
	 */
	public int getId()
	{
		return 204;
	}
}
