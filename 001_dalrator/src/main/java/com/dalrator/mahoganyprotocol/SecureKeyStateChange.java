package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/**
 * Key state change sent encrypted. It is written as DECRYPT_SIZE, a padded-length slot, and then
 * the parent's key state fields, which are encrypted in place.
 */
public class SecureKeyStateChange
    extends KeyStateChange
{
	/**
	 * This constant represents the number of bytes to encrypt/decrypt.
	 */
	public static final int DECRYPT_SIZE = 4;
	
	
	/**
	 * One shared instance, created lazily under the class lock. Every caller gets the same object,
	 * so its fields are shared.
	 */
	protected static SecureKeyStateChange s_protocol = null;
	
	/**
	 * Padded length returned by encryptBytes. It stays 0 until writeBuffer has run, and toString
	 * reports it.
	 */
	protected int m_paddedDataSize = 0;
	
	
	protected SecureKeyStateChange()
	{

	}

	
	/**
	 * Gets an instance of SecureKeyStateChange.
	 *
	 * @return The instance.
	 */
	public static SecureKeyStateChange getInstance()
	{
		synchronized(SecureKeyStateChange.class)
		{
			if(s_protocol == null)
			{
				s_protocol = new SecureKeyStateChange();
			}
			
			return s_protocol;
		}
	}

	
	/**
	 * Writes the internal key state change into the buffer.
	 *
	 * @param buffer The buffer to write this key state change to.
	 */
	public void writeBuffer(BufferMgr buffer)
	{
		buffer.write(DECRYPT_SIZE);
		
		// Remember where the length goes. The padded size is only known after encryption, so a 0
		// is written now and overwritten later.
		int lengthOffset = buffer.getOffset();
		buffer.write(0);
		int encryptionOffset = buffer.getOffset();
		super.writeBuffer(buffer);
		
		// Encryption starts at encryptionOffset, after the two header values, so they stay
		// readable.
		m_paddedDataSize = buffer.encryptBytes(encryptionOffset);
		
		int endOffset = buffer.getOffset();
		
		// Back-patch the length slot, then restore the end offset. Without the restore, the next
		// write would overwrite the encrypted body.
		buffer.setOffset(lengthOffset);
		buffer.write(m_paddedDataSize);
		buffer.setOffset(endOffset);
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
		
		StringBuffer tempSb = StringBufferPool.getInstance();
		tempSb = Helper.formatToHex(m_keyScanCode);
		ArrayList paramsAry = ArrayListStringBufferPool.getInstance();
		paramsAry.add(tempSb);
		
		String falseStr = resHandler.getResourceString("false.stmt");
		String trueStr = resHandler.getResourceString("true.stmt");
		
		StringBuffer keyState = StringBufferPool.getInstance();
		StringBuffer preTranslated = StringBufferPool.getInstance();
		if(m_keyState)	
			keyState.append(trueStr);
		else
			keyState.append(falseStr);
		
		paramsAry.add(keyState);
		
		if(m_preTranslated)
			preTranslated.append(trueStr);
		else
			preTranslated.append(falseStr);

		paramsAry.add(preTranslated);
		
		StringBuffer paddedSize = StringBufferPool.getInstance();
		paddedSize.append(m_paddedDataSize);
		paramsAry.add(paddedSize);

		returnVal = resHandler.getResourceString("secure.key.state.change", paramsAry);
		
		ArrayListStringBufferPool.recycle(paramsAry);
		StringBufferPool.recycle(tempSb); 
		StringBufferPool.recycle(keyState);
		StringBufferPool.recycle(preTranslated);
		StringBufferPool.recycle(paddedSize);
				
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
		return 208;
	}
}
