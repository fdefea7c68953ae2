package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBuilderPool;
import com.dalrator.helper.StringBuilderPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class SecureInformKeyIndicators extends InformKeyIndicators
{

   protected static SecureInformKeyIndicators s_protocol = null;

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

      bufferMgr.decryptBytes(m_paddedDataSize, m_dataSize);

      super.readBuffer(bufferMgr);
   }

   public String toString()
   {
      ResourceMgr resourceMgr = ResourceMgr.getInstance();

      String falseStmt = resourceMgr.getResourceString("false.stmt");
      String trueStmt = resourceMgr.getResourceString("true.stmt");

      StringBuilder numLockStringBuilder = StringBuilderPool.getInstance();

      ArrayList listOfStrings = ArrayListStringBuilderPool.getInstance();

      if (m_numLockState)
      {
         numLockStringBuilder.append(trueStmt);
      }
      else
      {
         numLockStringBuilder.append(falseStmt);
      }

      listOfStrings.add(numLockStringBuilder);

      StringBuilder capsLockStringBuilder = StringBuilderPool.getInstance();

      if (m_capsLockState)
      {
         capsLockStringBuilder.append(trueStmt);
      }
      else
      {
         capsLockStringBuilder.append(falseStmt);
      }

      listOfStrings.add(capsLockStringBuilder);

      StringBuilder scrollLockStringBuilder = StringBuilderPool.getInstance();

      if (m_scrollLockState)
      {
         scrollLockStringBuilder.append(trueStmt);
      }
      else
      {
         scrollLockStringBuilder.append(falseStmt);
      }

      listOfStrings.add(scrollLockStringBuilder);

      StringBuilder paddedDataSizeBuilder = StringBuilderPool.getInstance();
      paddedDataSizeBuilder.append(m_paddedDataSize);
      listOfStrings.add(paddedDataSizeBuilder);

      String resourceString = resourceMgr.getResourceString(
            "secure.inform.key.indicators", listOfStrings);

      ArrayListStringBuilderPool.recycle(listOfStrings);

      StringBuilderPool.recycle(numLockStringBuilder);
      StringBuilderPool.recycle(capsLockStringBuilder);
      StringBuilderPool.recycle(scrollLockStringBuilder);
      StringBuilderPool.recycle(paddedDataSizeBuilder);

      return resourceString;
   }

   public int getId()
   {
      return 192;
   }
}
