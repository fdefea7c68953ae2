/*
 * Sends a client disconnect (id 195) with its body encrypted. writeBuffer writes a plain size
 * value, reserves an int slot and lets ClientDisconnect write the reason and message. It then
 * encrypts everything written after the slot and goes back to fill the slot with the padded size
 * returned by encryptBytes. getInstance returns one shared instance and clears its message on
 * every call, so the message must be set after obtaining it.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class SecureClientDisconnect extends ClientDisconnect
{

   public static final int DECRYPT_SIZE = 8;

   protected static SecureClientDisconnect s_protocol = null;

   protected int m_paddedDataSize;

   public SecureClientDisconnect()
   {
      m_paddedDataSize = 0;
   }

   public static SecureClientDisconnect getInstance()
   {
      synchronized (SecureClientDisconnect.class)
      {
         if (s_protocol == null)
         {
            s_protocol = new SecureClientDisconnect();
         }

         s_protocol.m_message = "";
      }

      return s_protocol;
   }

   public void writeBuffer(BufferMgr bufferMgr)
   {
      // The first value is DECRYPT_SIZE plus the message length. For the message "bye" it is 8 + 3
      // = 11.
      bufferMgr.write(DECRYPT_SIZE + m_message.length());

      int startOfSize = bufferMgr.getOffset();
      // Placeholder for the padded size, which is known only after encryption. It is written
      // before the body so the body starts after it.
      bufferMgr.write(0);

      int startOfData = bufferMgr.getOffset();
      super.writeBuffer(bufferMgr);

      m_paddedDataSize = bufferMgr.encryptBytes(startOfData);

      // The end offset is taken after encryption, so once the slot is overwritten, writing resumes
      // where encryptBytes left the buffer.
      int endOfData = bufferMgr.getOffset();
      bufferMgr.setOffset(startOfSize);
      bufferMgr.write(m_paddedDataSize);
      bufferMgr.setOffset(endOfData);
   }

   public String toString()
   {
      ResourceMgr resourceMgr = ResourceMgr.getInstance();

      ArrayList listOfStrings = ArrayListStringBufferPool.getInstance();

      StringBuffer reasonStringBuffer = Helper.formatToHex(m_reason);
      listOfStrings.add(reasonStringBuffer);

      StringBuffer messageLengthBuilder = Helper.valueOf(m_message.length());
      listOfStrings.add(messageLengthBuilder);

      StringBuffer messageStringBuffer = StringBufferPool
            .getInstance(m_message);
      listOfStrings.add(messageStringBuffer);

      StringBuffer paddedDataSizeBuilder = StringBufferPool.getInstance();
      paddedDataSizeBuilder.append(m_paddedDataSize);
      listOfStrings.add(paddedDataSizeBuilder);

      String resourceString = resourceMgr.getResourceString(
            "secure.client.disconnect", listOfStrings);

      StringBufferPool.recycle(paddedDataSizeBuilder);
      StringBufferPool.recycle(messageStringBuffer);
      StringBufferPool.recycle(messageLengthBuilder);
      StringBufferPool.recycle(reasonStringBuffer);

      ArrayListStringBufferPool.recycle(listOfStrings);

      return resourceString;
   }

   public int getId()
   {
      return 195;
   }
}
