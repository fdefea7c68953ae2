/*
 * Reads an encrypted firmware version message (id 207). The real and padded payload sizes come
 * first in clear, decryptBytes is called with them, and FirmwareVersion's readBuffer then parses
 * the version from the decrypted bytes. getInstance returns one shared instance and clears its
 * version string on each call, so a caller reads into it right after obtaining it. toString
 * reports the version and the padded size.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class SecureFirmwareVersion extends FirmwareVersion
{

   protected static SecureFirmwareVersion s_protocol = null;

   protected int m_dataSize;

   protected int m_paddedDataSize;

   public SecureFirmwareVersion()
   {
      m_dataSize = 0;

      m_paddedDataSize = 0;
   }

   public static SecureFirmwareVersion getInstance()
   {
      synchronized (SecureFirmwareVersion.class)
      {
         if (s_protocol == null)
         {
            s_protocol = new SecureFirmwareVersion();
         }

         s_protocol.m_firmwareVersion = "";
      }

      return s_protocol;
   }

   public void readBuffer(BufferMgr bufferMgr)
   {
      // Here the real size comes before the padded size. Swapping the reads would give
      // decryptBytes its arguments in the wrong roles.
      m_dataSize = bufferMgr.readInt();

      m_paddedDataSize = bufferMgr.readInt();

      bufferMgr.decryptBytes(m_paddedDataSize, m_dataSize);

      super.readBuffer(bufferMgr);
   }

   public String toString()
   {
      ResourceMgr resourceMgr = ResourceMgr.getInstance();

      ArrayList listOfStrings = ArrayListStringBufferPool.getInstance();

      StringBuffer versionStringBuffer = StringBufferPool
            .getInstance(m_firmwareVersion);
      listOfStrings.add(versionStringBuffer);

      StringBuffer paddedDataSizeBuilder = StringBufferPool.getInstance();
      paddedDataSizeBuilder.append(m_paddedDataSize);
      listOfStrings.add(paddedDataSizeBuilder);

      String resourceString = resourceMgr.getResourceString(
            "secure.firmware.version", listOfStrings);

      StringBufferPool.recycle(paddedDataSizeBuilder);
      StringBufferPool.recycle(versionStringBuffer);

      ArrayListStringBufferPool.recycle(listOfStrings);

      return resourceString;
   }

   public int getId()
   {
      return 207;
   }
}
