/*
 * Holds one boolean flag for message 243 and serializes it. Callers get the shared instance with
 * getInstance, set the flag with setEncrypted, and then writeBuffer emits it. readBuffer and
 * recycle leave both the instance and the buffer untouched, so the flag changes only through
 * setEncrypted. toString renders the flag as the localized true or false statement inside the
 * inform.encrypt.mode template.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBuilderPool;
import com.dalrator.helper.StringBuilderPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class InformEncryptionMode extends MahoganyProtocol
{

   /**
    * Shared instance created lazily by getInstance. Every caller gets this same object, so a flag
    * set by one caller is seen by all.
    */
   protected static InformEncryptionMode s_protocol = null;

   protected boolean m_isEncrypted;

   public InformEncryptionMode()
   {
      m_isEncrypted = false;
   }

   public static InformEncryptionMode getInstance()
   {
      synchronized (InformEncryptionMode.class)
      {
         if (s_protocol == null)
         {
            s_protocol = new InformEncryptionMode();
         }
      }

      return s_protocol;
   }

   public void recycle()
   {
   }



   public void readBuffer(BufferMgr bufferMgr)
   {
   }

   public void writeBuffer(BufferMgr bufferMgr)
   {
      // The flag is the only field written, with no size prefix and no encryption step.
      bufferMgr.write(m_isEncrypted);
   }

   public String toString()
   {
      ResourceMgr resourceMgr = ResourceMgr.getInstance();

      ArrayList listOfStrings = ArrayListStringBuilderPool.getInstance();

      StringBuilder stringBuilder = StringBuilderPool.getInstance();

      String falseStmt = resourceMgr.getResourceString("false.stmt");
      String trueStmt = resourceMgr.getResourceString("true.stmt");

      if (m_isEncrypted)
      {
         stringBuilder.append(trueStmt);
      }
      else
      {
         stringBuilder.append(falseStmt);
      }

      listOfStrings.add(stringBuilder);

      String resourceString = resourceMgr.getResourceString(
            "inform.encrypt.mode", listOfStrings);

      ArrayListStringBuilderPool.recycle(listOfStrings);

      StringBuilderPool.recycle(stringBuilder);

      return resourceString;
   }

   public int getId()
   {
      return 243;
   }

   public void setEncrypted(boolean isEncrypted)
   {
      m_isEncrypted = isEncrypted;
   }
}
