/*
 * Builds the encrypted client handshake (id 212) and renders it for diagnostics. On each call
 * getInstance returns one shared instance, resets the user name, key and handshake config, and
 * gives it new 20-byte and 128-byte password arrays, so callers fill those fields after
 * getInstance and before writeBuffer. writeBuffer writes a plain size value computed from those
 * fields, reserves an int slot and lets ClientHandshake write the body. It then encrypts
 * everything after the slot and back-fills the slot with the padded size. toString reports the
 * signature, the lengths, the user name, the config value and permission flags, and the padded
 * size from the last write.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class SecureClientHandshake extends ClientHandshake
{

   /**
    * Fixed part added to the variable field lengths when writeBuffer computes the leading size
    * value.
    */
   public static final int DECRYPT_SIZE = 20;

   protected static SecureClientHandshake s_protocol = null;

   /**
    * Starts at 0 in the constructor, and getInstance does not reset it, so toString shows the
    * value from the most recent write on the shared instance.
    */
   protected int m_paddedDataSize;

   protected SecureClientHandshake()
   {
      m_paddedDataSize = 0;
   }

   public static SecureClientHandshake getInstance()
   {
      synchronized (SecureClientHandshake.class)
      {
         if (s_protocol == null)
         {
            s_protocol = new SecureClientHandshake();
         }

         s_protocol.m_userName = "";

         // New arrays are created on every call. Their lengths, 20 and 128, feed straight into the
         // size computed in writeBuffer.
         s_protocol.m_securePassword = new byte[20];

         s_protocol.m_securePasswordFull = new byte[128];

         s_protocol.m_clientHandshakeConfig = ClientHandshakeConfig
               .getInstance();

         s_protocol.m_key = "";
      }

      return s_protocol;
   }

   public void writeBuffer(BufferMgr bufferMgr)
   {
      // Config length counts four units per entry. Example with user name "abc", the default key
      // "" and a config length of 1: 20 + (3 + 20 + 4 + 0 + 128) = 175.
      bufferMgr
            .write(DECRYPT_SIZE
                  + (m_userName.length() + m_securePassword.length
                        + m_clientHandshakeConfig.length() * 4
                        + m_key.length() + m_securePasswordFull.length));

      int startOfSize = bufferMgr.getOffset();
      // Placeholder for the padded size. The body written by the superclass must start after it,
      // because encryption covers only the bytes from startOfData onward.
      bufferMgr.write(0);

      int startOfData = bufferMgr.getOffset();
      super.writeBuffer(bufferMgr);

      m_paddedDataSize = bufferMgr.encryptBytes(startOfData);

      int endOfData = bufferMgr.getOffset();

      // Seek back, overwrite the placeholder, then restore the end offset so later writes append
      // after the encrypted body.
      bufferMgr.setOffset(startOfSize);
      bufferMgr.write(m_paddedDataSize);
      bufferMgr.setOffset(endOfData);
   }

   public String toString()
   {
      ResourceMgr resourceMgr = ResourceMgr.getInstance();

      String trueStmt = resourceMgr.getResourceString("true.stmt");
      String falseStmt = resourceMgr.getResourceString("false.stmt");

      // List order is the order the values reach the secure.client.handshake template: signature,
      // user name length, config length, user name, config, the five permission flags, then padded
      // size.
      ArrayList listOfStrings = ArrayListStringBufferPool.getInstance();

      StringBuffer signatureStringBuffer = Helper.formatToHex(m_signature);
      listOfStrings.add(signatureStringBuffer);

      StringBuffer userNameLengthBuilder = Helper.valueOf(m_userName.length());
      listOfStrings.add(userNameLengthBuilder);

      StringBuffer configLengthBuilder = Helper.valueOf(m_clientHandshakeConfig.length());
      listOfStrings.add(configLengthBuilder);

      StringBuffer userNameStringBuffer = StringBufferPool
            .getInstance(m_userName);
      listOfStrings.add(userNameStringBuffer);

      StringBuffer configStringBuffer = Helper
            .formatToHex(m_clientHandshakeConfig.getConfig());
      listOfStrings.add(configStringBuffer);

      StringBuffer allowVideoStringBuffer = StringBufferPool.getInstance();
      if (m_clientHandshakeConfig.isVideoAllowed())
      {
         allowVideoStringBuffer.append(trueStmt);
      }
      else
      {
         allowVideoStringBuffer.append(falseStmt);
      }
      listOfStrings.add(allowVideoStringBuffer);

      StringBuffer allowMouseStringBuffer = StringBufferPool.getInstance();
      if (m_clientHandshakeConfig.isMouseAllowed())
      {
         allowMouseStringBuffer.append(trueStmt);
      }
      else
      {
         allowMouseStringBuffer.append(falseStmt);
      }
      listOfStrings.add(allowMouseStringBuffer);

      StringBuffer allowKeyboardStringBuffer = StringBufferPool
            .getInstance();
      if (m_clientHandshakeConfig.isKeyboardAllowed())
      {
         allowKeyboardStringBuffer.append(trueStmt);
      }
      else
      {
         allowKeyboardStringBuffer.append(falseStmt);
      }
      listOfStrings.add(allowKeyboardStringBuffer);

      StringBuffer allowStorage0StringBuffer = StringBufferPool
            .getInstance();
      if (m_clientHandshakeConfig.isStorage0Allowed())
      {
         allowStorage0StringBuffer.append(trueStmt);
      }
      else
      {
         allowStorage0StringBuffer.append(falseStmt);
      }
      listOfStrings.add(allowStorage0StringBuffer);

      StringBuffer allowStorage1StringBuffer = StringBufferPool
            .getInstance();
      if (m_clientHandshakeConfig.isStorage1Allowed())
      {
         allowStorage1StringBuffer.append(trueStmt);
      }
      else
      {
         allowStorage1StringBuffer.append(falseStmt);
      }
      listOfStrings.add(allowStorage1StringBuffer);

      StringBuffer paddedDataSizeBuilder = StringBufferPool.getInstance();
      paddedDataSizeBuilder.append(m_paddedDataSize);
      listOfStrings.add(paddedDataSizeBuilder);

      String resourceString = resourceMgr.getResourceString(
            "secure.client.handshake", listOfStrings);

      // Every pooled buffer taken above is returned after the String is built. A new entry added
      // to the list needs its own recycle call here.
      StringBufferPool.recycle(paddedDataSizeBuilder);
      StringBufferPool.recycle(allowStorage1StringBuffer);
      StringBufferPool.recycle(allowStorage0StringBuffer);
      StringBufferPool.recycle(allowKeyboardStringBuffer);
      StringBufferPool.recycle(allowMouseStringBuffer);
      StringBufferPool.recycle(allowVideoStringBuffer);
      StringBufferPool.recycle(configStringBuffer);
      StringBufferPool.recycle(userNameStringBuffer);
      StringBufferPool.recycle(configLengthBuilder);
      StringBufferPool.recycle(userNameLengthBuilder);
      StringBufferPool.recycle(signatureStringBuffer);

      ArrayListStringBufferPool.recycle(listOfStrings);

      return resourceString;
   }

   public int getId()
   {
      return 212;
   }
}
