package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/**
 * Multi user state received encrypted. The data size and padded size are read first, then the body
 * is decrypted in place and parsed by the parent.
 */
public class SecureMultiUserState
    extends MultiUserState
{
	protected static SecureMultiUserState s_protocol = null;
	
	protected int m_dataSize = 0;
	protected int m_paddedDataSize = 0;

	
	protected SecureMultiUserState()
	{

	}

	
	/**
	 * Gets an instance of SecureMultiUserState.
	 *
	 * @return The instance.
	 */
	public static SecureMultiUserState getInstance()
	{
		synchronized(SecureMultiUserState.class)
		{
			if(s_protocol == null)
			{
				s_protocol = new SecureMultiUserState();
			}
			
			// This runs on every call, not only on first creation. The shared instance always gets
			// two fresh User objects, so earlier contents of m_users are dropped.
			s_protocol.m_users = new User[2];
			for(int i = 0 ; i < s_protocol.m_users.length ; i++)
			{
				s_protocol.m_users[i] = User.getInstance();
			}
			
			return s_protocol;
		}
	}

	
	/**
	 * Reads the internal MultiUserState from the given buffer.
	 *
	 * @param buffer The buffer to read the multi user state from.
	 */
	public void readBuffer(BufferMgr buffer)
	{
		// Both sizes are read before decrypting, so they are never decrypted themselves.
		// super.readBuffer must come after decryptBytes, or the parent would parse ciphertext.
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
		
		String trueStr = resHandler.getResourceString("true.stmt");
		String falseStr = resHandler.getResourceString("false.stmt");
		
		ArrayList paramAry = ArrayListStringBufferPool.getInstance();
		int status = getUserStatusMask();
		// The resource key is built from the numeric mask. For example, mask 3 gives
		// "user.state.3", so each mask value needs its own resource entry.
		StringBuffer resourceKey = StringBufferPool.getInstance("user.state.");
		resourceKey.append(status);
		StringBuffer allFlags = Helper.formatToHex(m_flags);
		paramAry.add(allFlags);
		

		 //Check if the active user is alowed to take full control of the session.
		StringBuffer isAllowedToTactFullControl = StringBufferPool.getInstance();
		if(isAllowedToTakeFullControl())
			isAllowedToTactFullControl.append(trueStr);
		else
			isAllowedToTactFullControl.append(falseStr);
		paramAry.add(isAllowedToTactFullControl);
		
		
		//Check if the active user is allowed to disconnect other users from the session.
		StringBuffer isAllowedToDisconnect = StringBufferPool.getInstance();
		if(isAllowedToDisconnectOtherUsers())
			isAllowedToDisconnect.append(trueStr);
		else
			isAllowedToDisconnect.append(falseStr);
		paramAry.add(isAllowedToDisconnect);
		
		
		//Check if the active user allowed to relinquish the full control.
		StringBuffer isAllowedToRelinquish = StringBufferPool.getInstance();
		if(isAllowedToRelinquishFullControl())
			isAllowedToRelinquish.append(trueStr);
		else
			isAllowedToRelinquish.append(falseStr);
		paramAry.add(isAllowedToRelinquish);
		
		//Check if the active user allowed to turn on the screen.
		StringBuffer isAllowedToTurnOn = StringBufferPool.getInstance();
		if(isAllowedToTurnScreenOn())
			isAllowedToTurnOn.append(trueStr);
		else
			isAllowedToTurnOn.append(falseStr);
		paramAry.add(isAllowedToTurnOn);
		
		 
		//Check if the active user allowed to turn off the screen.
		StringBuffer isAllowedToTurnOff = StringBufferPool.getInstance();
		if(isAllowedToTurnScreenOff())
			isAllowedToTurnOff.append(trueStr);
		else
			isAllowedToTurnOff.append(falseStr);
		paramAry.add(isAllowedToTurnOff);
		
		
		//Check if the active user allowed to changes the LMS setting.
		StringBuffer isAllowedToChangeLms = StringBufferPool.getInstance();
		if(isAllowedToChangeLMS())
			isAllowedToChangeLms.append(trueStr);
		else
			isAllowedToChangeLms.append(falseStr);
		paramAry.add(isAllowedToChangeLms);
		
		
		//Check if the active user allowed to read the contents from the storage media.
		StringBuffer isAllowedToDoStorage = StringBufferPool.getInstance();
		if(isAllowedToDoStorage())
			isAllowedToDoStorage.append(trueStr);
		else
			isAllowedToDoStorage.append(falseStr);
		paramAry.add(isAllowedToDoStorage);
		
		
		//Check if the active user allowed to write to the storage media.
		StringBuffer isAllowedToDoWrite = StringBufferPool.getInstance();
		if(isAllowedToDoWriteStorage())
			isAllowedToDoWrite.append(trueStr);
		else
			isAllowedToDoWrite.append(falseStr);
		paramAry.add(isAllowedToDoWrite);

		
		StringBuffer tempUsrState = StringBufferPool.getInstance(resHandler.getResourceString(resourceKey.toString()));
		paramAry.add(tempUsrState);
		
		StringBuffer statusHex = Helper.formatToHex(status);
		paramAry.add(statusHex);

		StringBuffer userCount = StringBufferPool.getInstance();
		userCount.append(m_users.length);
		paramAry.add(userCount);
		
		StringBuffer paddedSize = StringBufferPool.getInstance();
		paddedSize.append(m_paddedDataSize);
		paramAry.add(paddedSize);

		//Translating this "multi.user.state"
		StringBuffer strMultiUserState = StringBufferPool.getInstance(
				resHandler.getResourceString("multi.user.state", paramAry));
		StringBuffer strUserData = StringBufferPool.getInstance();
		StringBuffer strUserDataTmp = StringBufferPool.getInstance(
				resHandler.getResourceString("user.data"));

		// The key is no longer needed once line 295 has resolved the state text.
		StringBufferPool.recycle(resourceKey);
		// Reuse the builders above as parameters for each user's entry
		for(int i = 0 ; i < m_users.length ; i++)
		{
			// The template is copied in on each pass, so strUserDataTmp stays unchanged for every
			// user.
			strUserData.setLength(0);
			strUserData.append(strUserDataTmp);
			// The summary values are already used. From here on the five cleared builders carry
			// per-user values under their old names: index, name size, name, valid flag,
			// full-control flag.
			paramAry.clear();
			
			allFlags.setLength(0);
			isAllowedToTactFullControl.setLength(0);
			isAllowedToDisconnect.setLength(0);
			isAllowedToTurnOn.setLength(0);
			isAllowedToTurnOff.setLength(0);
			
			//Translating the user "user.data"
			allFlags.append(i);
			paramAry.add(allFlags);
			
			isAllowedToTactFullControl.append(m_users[i].getUserNameSize());
			paramAry.add(isAllowedToTactFullControl);
			
			isAllowedToDisconnect.append(m_users[i].getUserNameStr());
			paramAry.add(isAllowedToDisconnect);
			
			// A fresh builder is made each pass and recycled at the end of that pass.
			StringBuffer userFlags = Helper.formatToHex(m_users[i].getUserFlags());
			paramAry.add(userFlags);
			
			
			//Check if the user is valid.
			if(m_users[i].isUserValid())
				isAllowedToTurnOn.append(trueStr);
			else
				isAllowedToTurnOn.append(falseStr);
			paramAry.add(isAllowedToTurnOn);
			
			
			//Check if the user has taken full control.
			if(m_users[i].isUserTakenFullControl())
				isAllowedToTurnOff.append(trueStr);
			else
				isAllowedToTurnOff.append(falseStr);
			paramAry.add(isAllowedToTurnOff);
			
			strMultiUserState.append(' ');
			strMultiUserState.append(Helper.replaceWithParams(strUserData, paramAry));
			StringBufferPool.recycle(userFlags);
		}
		
		// Copy to a String before the builder goes back to the pool.
		returnVal = strMultiUserState.toString();
		StringBufferPool.recycle(strMultiUserState);
		
		StringBufferPool.recycle(paddedSize);
		StringBufferPool.recycle(userCount);
		StringBufferPool.recycle(statusHex);
		StringBufferPool.recycle(tempUsrState);
		StringBufferPool.recycle(isAllowedToDoWrite); 
		StringBufferPool.recycle(isAllowedToDoStorage);
		StringBufferPool.recycle(isAllowedToChangeLms);
		StringBufferPool.recycle(isAllowedToTurnOff); 
		StringBufferPool.recycle(isAllowedToTurnOn);   
		StringBufferPool.recycle(isAllowedToRelinquish);
		StringBufferPool.recycle(isAllowedToDisconnect);
		StringBufferPool.recycle(isAllowedToTactFullControl);
		StringBufferPool.recycle(allFlags);   
		ArrayListStringBufferPool.recycle(paramAry);
		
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
		return 197;
	}
}
