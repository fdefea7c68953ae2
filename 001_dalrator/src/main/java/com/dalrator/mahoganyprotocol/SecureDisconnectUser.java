/*
 * Sends a disconnect-user message (id 196) whose body, written by DisconnectUser, is encrypted in
 * place. writeBuffer writes the fixed size value DECRYPT_SIZE, reserves an int slot and lets the
 * superclass write the body. It then encrypts from the start of that body, back-fills the slot
 * with the padded size and restores the offset. toString reports the user id and that padded size.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class SecureDisconnectUser extends DisconnectUser
{

   public static final int DECRYPT_SIZE = 1;

   protected static SecureDisconnectUser s_protocol = null;

   protected int m_paddedDataSize;

   protected SecureDisconnectUser()
   {
      m_paddedDataSize = 0;
   }

   public static SecureDisconnectUser getInstance()
   {
      synchronized (SecureDisconnectUser.class)
      {
         if (s_protocol == null)
         {
            s_protocol = new SecureDisconnectUser();
         }
      }

      return s_protocol;
   }

   public void writeBuffer(BufferMgr bufferMgr)
   {
      // Unlike the other secure messages here, the size value is the constant 1 with no
      // variable-length part added.
      bufferMgr.write(DECRYPT_SIZE);

      int startOfSize = bufferMgr.getOffset();
      bufferMgr.write(0);

      int startOfData = bufferMgr.getOffset();
      super.writeBuffer(bufferMgr);

      // The returned padded size is kept for toString as well as written into the reserved slot.
      m_paddedDataSize = bufferMgr.encryptBytes(startOfData);

      int endOfData = bufferMgr.getOffset();
      bufferMgr.setOffset(startOfSize);
      bufferMgr.write(m_paddedDataSize);
      bufferMgr.setOffset(endOfData);
   }

   public String toString()
   {
      ResourceMgr resourceMgr = ResourceMgr.getInstance();

      ArrayList listOfStrings = ArrayListStringBufferPool.getInstance();

      StringBuffer userIdStringBuffer = StringBufferPool.getInstance();
      userIdStringBuffer.append(m_userId);
      listOfStrings.add(userIdStringBuffer);

      StringBuffer paddedDataSizeBuilder = StringBufferPool.getInstance();
      paddedDataSizeBuilder.append(m_paddedDataSize);
      listOfStrings.add(paddedDataSizeBuilder);

      String resourceString = resourceMgr.getResourceString(
            "secure.disconnect.user", listOfStrings);

      StringBufferPool.recycle(paddedDataSizeBuilder);
      StringBufferPool.recycle(userIdStringBuffer);

      ArrayListStringBufferPool.recycle(listOfStrings);

      return resourceString;
   }

   public int getId()
   {
      return 196;
   }
}
