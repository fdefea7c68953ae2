package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/**
 * Server handshake received encrypted. It reads data size and padded size, decrypts, then lets
 * ServerHandshake parse the plaintext.
 */
public class SecureServerHandshake
    extends ServerHandshake
{
	
	protected static SecureServerHandshake s_protocol = null;
	
	protected int m_dataSize = 0;
	protected int m_paddedDataSize = 0;
	
	protected SecureServerHandshake()
	{

	}

	
	/**
	 * Gets an instance of SecureServerHandshake.
	 *
	 * @return The instance.
	 */
	public static SecureServerHandshake getInstance()
	{
		synchronized(SecureServerHandshake.class)
		{
			if(s_protocol == null)
			{
				s_protocol = new SecureServerHandshake();
			}
			
			// The data is reset on every call, so the shared instance never shows the previous
			// handshake before readBuffer runs.
			s_protocol.m_data = "";
			
			return s_protocol;
		}
	}

	
	/**
	 * Reads the internal ServerHandshake from the given buffer.
	 *
	 * @param buffer The buffer to read the server handshake from.
	 */
	public void readBuffer(BufferMgr buffer)
	{
		// Both size values come before the encrypted body. super.readBuffer must follow
		// decryptBytes.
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
		StringBuffer tempSb = StringBufferPool.getInstance(m_data);
		paramsAry.add(tempSb);
		
		StringBuffer paddedSize = StringBufferPool.getInstance();
		paddedSize.append(m_paddedDataSize);
		paramsAry.add(paddedSize);

		// The parameters are in the order handshake data, then padded size, matching the
		// resource's placeholders.
		returnVal = resHandler.getResourceString("secure.server.handshake", paramsAry);
		
		StringBufferPool.recycle(paddedSize);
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
		return 206;
	}
}
