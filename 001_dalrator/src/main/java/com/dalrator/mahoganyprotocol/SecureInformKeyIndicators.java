/*
 * Reads an encrypted keyboard indicator message (id 192). The real and padded sizes are read in
 * clear, the buffer manager decrypts the payload, and InformKeyIndicators' readBuffer parses the
 * lock states from it. toString maps the num lock, caps lock and scroll lock flags to the
 * localized true or false statements and passes them, followed by the padded size, to the
 * secure.inform.key.indicators template. getInstance returns one shared instance without resetting
 * the flags, so they keep the values of the last read.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class SecureInformKeyIndicators extends InformKeyIndicators
{

   protected static SecureInformKeyIndicators s_protocol = null;

   /**
    * Real payload length. It is used only as the second argument to decryptBytes and is not
    * reported by toString.
    */
   protected int m_dataSize;

   protected int m_paddedDataSize;

   protected SecureInformKeyIndicators()
   {
      m_dataSize = 0;

      m_paddedDataSize = 0;
   }

   public static SecureInformKeyIndicators getInstance()
   {
      synchronized (SecureInformKeyIndicators.class)
      {
         if (s_protocol == null)
         {
            s_protocol = new SecureInformKeyIndicators();
         }
      }

      return s_protocol;
   }

   public void readBuffer(BufferMgr bufferMgr)
   {
      m_dataSize = bufferMgr.readInt();

      m_paddedDataSize = bufferMgr.readInt();

      // Decryption has to finish before super.readBuffer, which reads the indicator states from
      // the same buffer.
      bufferMgr.decryptBytes(m_paddedDataSize, m_dataSize);

      super.readBuffer(bufferMgr);
   }

   public String toString()
   {
      ResourceMgr resourceMgr = ResourceMgr.getInstance();

      String falseStmt = resourceMgr.getResourceString("false.stmt");
      String trueStmt = resourceMgr.getResourceString("true.stmt");

      StringBuffer numLockStringBuffer = StringBufferPool.getInstance();

      ArrayList listOfStrings = ArrayListStringBufferPool.getInstance();

      if (m_numLockState)
      {
         numLockStringBuffer.append(trueStmt);
      }
      else
      {
         numLockStringBuffer.append(falseStmt);
      }

      listOfStrings.add(numLockStringBuffer);

      StringBuffer capsLockStringBuffer = StringBufferPool.getInstance();

      if (m_capsLockState)
      {
         capsLockStringBuffer.append(trueStmt);
      }
      else
      {
         capsLockStringBuffer.append(falseStmt);
      }

      listOfStrings.add(capsLockStringBuffer);

      StringBuffer scrollLockStringBuffer = StringBufferPool.getInstance();

      if (m_scrollLockState)
      {
         scrollLockStringBuffer.append(trueStmt);
      }
      else
      {
         scrollLockStringBuffer.append(falseStmt);
      }

      listOfStrings.add(scrollLockStringBuffer);

      StringBuffer paddedDataSizeBuilder = StringBufferPool.getInstance();
      paddedDataSizeBuilder.append(m_paddedDataSize);
      listOfStrings.add(paddedDataSizeBuilder);

      String resourceString = resourceMgr.getResourceString(
            "secure.inform.key.indicators", listOfStrings);

      // The list goes back to its pool first and each StringBuffer after it. None of them is used
      // after getResourceString returns.
      ArrayListStringBufferPool.recycle(listOfStrings);

      StringBufferPool.recycle(numLockStringBuffer);
      StringBufferPool.recycle(capsLockStringBuffer);
      StringBufferPool.recycle(scrollLockStringBuffer);
      StringBufferPool.recycle(paddedDataSizeBuilder);

      return resourceString;
   }

   public int getId()
   {
      return 192;
   }
}
