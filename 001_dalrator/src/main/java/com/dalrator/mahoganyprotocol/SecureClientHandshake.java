package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBuilderPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBuilderPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class SecureClientHandshake extends ClientHandshake
{

   public static final int DECRYPT_SIZE = 20;

   protected static SecureClientHandshake s_protocol = null;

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

         s_protocol.m_password = "";

         s_protocol.m_passwordFull = "";

         s_protocol.m_clientHandshakeConfig = ClientHandshakeConfig
               .getInstance();

         s_protocol.m_key = "";
      }

      return s_protocol;
   }

   public void writeBuffer(BufferMgr bufferMgr)
   {
      bufferMgr
            .write(DECRYPT_SIZE
                  + (m_userName.length() + m_password.length()
                        + m_clientHandshakeConfig.length() * 4
                        + m_key.length() + m_passwordFull.length()));

      int startOfSize = bufferMgr.getOffset();
      bufferMgr.write(0);

      int startOfData = bufferMgr.getOffset();
      super.writeBuffer(bufferMgr);

      m_paddedDataSize = bufferMgr.encryptBytes(startOfData);

      int endOfData = bufferMgr.getOffset();

      bufferMgr.setOffset(startOfSize);
      bufferMgr.write(m_paddedDataSize);
      bufferMgr.setOffset(endOfData);
   }

   public String toString()
   {
      ResourceMgr resourceMgr = ResourceMgr.getInstance();

      String trueStmt = resourceMgr.getResourceString("true.stmt");
      String falseStmt = resourceMgr.getResourceString("false.stmt");

      ArrayList listOfStrings = ArrayListStringBuilderPool.getInstance();

      StringBuilder signatureStringBuilder = Helper.formatToHex(m_signature);
      listOfStrings.add(signatureStringBuilder);

      StringBuilder userNameLengthBuilder = Helper.valueOf(m_userName.length());
      listOfStrings.add(userNameLengthBuilder);

      StringBuilder configLengthBuilder = Helper.valueOf(m_clientHandshakeConfig.length());
      listOfStrings.add(configLengthBuilder);

      StringBuilder userNameStringBuilder = StringBuilderPool
            .getInstance(m_userName);
      listOfStrings.add(userNameStringBuilder);

      StringBuilder configStringBuilder = Helper
            .formatToHex(m_clientHandshakeConfig.getConfig());
      listOfStrings.add(configStringBuilder);

      StringBuilder allowVideoStringBuilder = StringBuilderPool.getInstance();
      if (m_clientHandshakeConfig.isVideoAllowed())
      {
         allowVideoStringBuilder.append(trueStmt);
      }
      else
      {
         allowVideoStringBuilder.append(falseStmt);
      }
      listOfStrings.add(allowVideoStringBuilder);

      StringBuilder allowMouseStringBuilder = StringBuilderPool.getInstance();
      if (m_clientHandshakeConfig.isMouseAllowed())
      {
         allowMouseStringBuilder.append(trueStmt);
      }
      else
      {
         allowMouseStringBuilder.append(falseStmt);
      }
      listOfStrings.add(allowMouseStringBuilder);

      StringBuilder allowKeyboardStringBuilder = StringBuilderPool
            .getInstance();
      if (m_clientHandshakeConfig.isKeyboardAllowed())
      {
         allowKeyboardStringBuilder.append(trueStmt);
      }
      else
      {
         allowKeyboardStringBuilder.append(falseStmt);
      }
      listOfStrings.add(allowKeyboardStringBuilder);

      StringBuilder allowStorage0StringBuilder = StringBuilderPool
            .getInstance();
      if (m_clientHandshakeConfig.isStorage0Allowed())
      {
         allowStorage0StringBuilder.append(trueStmt);
      }
      else
      {
         allowStorage0StringBuilder.append(falseStmt);
      }
      listOfStrings.add(allowStorage0StringBuilder);

      StringBuilder allowStorage1StringBuilder = StringBuilderPool
            .getInstance();
      if (m_clientHandshakeConfig.isStorage1Allowed())
      {
         allowStorage1StringBuilder.append(trueStmt);
      }
      else
      {
         allowStorage1StringBuilder.append(falseStmt);
      }
      listOfStrings.add(allowStorage1StringBuilder);

      StringBuilder paddedDataSizeBuilder = StringBuilderPool.getInstance();
      paddedDataSizeBuilder.append(m_paddedDataSize);
      listOfStrings.add(paddedDataSizeBuilder);

      String resourceString = resourceMgr.getResourceString(
            "secure.client.handshake", listOfStrings);

      StringBuilderPool.recycle(paddedDataSizeBuilder);
      StringBuilderPool.recycle(allowStorage1StringBuilder);
      StringBuilderPool.recycle(allowStorage0StringBuilder);
      StringBuilderPool.recycle(allowKeyboardStringBuilder);
      StringBuilderPool.recycle(allowMouseStringBuilder);
      StringBuilderPool.recycle(allowVideoStringBuilder);
      StringBuilderPool.recycle(configStringBuilder);
      StringBuilderPool.recycle(userNameStringBuilder);
      StringBuilderPool.recycle(configLengthBuilder);
      StringBuilderPool.recycle(userNameLengthBuilder);
      StringBuilderPool.recycle(signatureStringBuilder);

      ArrayListStringBuilderPool.recycle(listOfStrings);

      return resourceString;
   }

   public int getId()
   {
      return 212;
   }
}
