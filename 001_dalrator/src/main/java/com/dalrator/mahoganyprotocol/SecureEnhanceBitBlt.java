package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBuilderPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBuilderPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class SecureEnhanceBitBlt extends EnhanceBitBlt
{

   protected static SecureEnhanceBitBlt s_protocol = null;

   protected int m_paddedDataSize;

   protected SecureEnhanceBitBlt()
   {
      m_paddedDataSize = 0;
   }

   public static SecureEnhanceBitBlt getInstance()
   {
      synchronized (SecureEnhanceBitBlt.class)
      {
         if (s_protocol == null)
         {
            s_protocol = new SecureEnhanceBitBlt();
         }
      }

      return s_protocol;
   }

   public int getId()
   {
      return 238;
   }

   public String toString()
   {
      ResourceMgr resourceMgr = ResourceMgr.getInstance();

      StringBuilder biltTypeStringBuilder = Helper.formatToHex(m_biltType);
      ArrayList listOfStrings = ArrayListStringBuilderPool.getInstance();
      listOfStrings.add(biltTypeStringBuilder);

      StringBuilder tileWidthStringBuilder = Helper.valueOf(m_tileWidth);
      listOfStrings.add(tileWidthStringBuilder);

      StringBuilder tileHeightStringBuilder = Helper.valueOf(m_tileHeight);
      listOfStrings.add(tileHeightStringBuilder);

      StringBuilder tripletCodeStringBuilder = Helper
            .formatToHex(m_tripletCode);
      listOfStrings.add(tripletCodeStringBuilder);

      StringBuilder repeatCodeStringBuilder = Helper.formatToHex(m_repeatCode);
      listOfStrings.add(repeatCodeStringBuilder);

      StringBuilder rawSizeBuilder = Helper.valueOf(m_rawSize);
      listOfStrings.add(rawSizeBuilder);

      StringBuilder scrunchSizeBuilder = Helper.valueOf(m_scrunchSize);
      listOfStrings.add(scrunchSizeBuilder);

      StringBuilder paddedDataSizeBuilder = Helper
            .formatToHex(m_paddedDataSize);
      listOfStrings.add(paddedDataSizeBuilder);

      String resourceString = resourceMgr.getResourceString(
            "surecure.enhance.bit.blt", listOfStrings);

      ArrayListStringBuilderPool.recycle(listOfStrings);

      StringBuilderPool.recycle(biltTypeStringBuilder);
      StringBuilderPool.recycle(tileWidthStringBuilder);
      StringBuilderPool.recycle(tileHeightStringBuilder);
      StringBuilderPool.recycle(tripletCodeStringBuilder);
      StringBuilderPool.recycle(repeatCodeStringBuilder);
      StringBuilderPool.recycle(rawSizeBuilder);
      StringBuilderPool.recycle(scrunchSizeBuilder);
      StringBuilderPool.recycle(paddedDataSizeBuilder);

      return resourceString;
   }

   public void readBuffer(BufferMgr bufferMgr)
   {
      m_biltType = bufferMgr.readShort();
      m_tileWidth = bufferMgr.readByte();
      m_tileHeight = bufferMgr.readByte();
      m_tripletCode = bufferMgr.readInt();
      m_repeatCode = bufferMgr.readInt();
      m_rawSize = bufferMgr.readInt();
      m_scrunchSize = bufferMgr.readInt();
      m_paddedDataSize = bufferMgr.readInt();

      bufferMgr.decryptBytes(m_paddedDataSize, m_rawSize);

      for (int i = 0; i < m_snoopMap.length; i++)
      {
         for (int j = 0; j < m_snoopMap[i].length; j++)
         {
            m_snoopMap[i][j] = bufferMgr.readInt();
         }
      }

      bufferMgr.readBytes(m_dataType, m_rawSize);
   }
}
