/*
 * Decodes an encrypted enhanced bit-block transfer (id 238) into the fields inherited from
 * EnhanceBitBlt and renders them for diagnostics. readBuffer reads a clear header of blt type,
 * tile size, triplet and repeat codes, raw and scrunch sizes and the padded size. It then decrypts
 * using the padded and raw sizes, and reads the snoop maps followed by the raw bytes. getInstance
 * returns one shared instance without resetting any field.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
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

      StringBuffer biltTypeStringBuffer = Helper.formatToHex(m_biltType);
      ArrayList listOfStrings = ArrayListStringBufferPool.getInstance();
      listOfStrings.add(biltTypeStringBuffer);

      StringBuffer tileWidthStringBuffer = Helper.valueOf(m_tileWidth);
      listOfStrings.add(tileWidthStringBuffer);

      StringBuffer tileHeightStringBuffer = Helper.valueOf(m_tileHeight);
      listOfStrings.add(tileHeightStringBuffer);

      StringBuffer tripletCodeStringBuffer = Helper
            .formatToHex(m_tripletCode);
      listOfStrings.add(tripletCodeStringBuffer);

      StringBuffer repeatCodeStringBuffer = Helper.formatToHex(m_repeatCode);
      listOfStrings.add(repeatCodeStringBuffer);

      StringBuffer rawSizeBuilder = Helper.valueOf(m_rawSize);
      listOfStrings.add(rawSizeBuilder);

      StringBuffer scrunchSizeBuilder = Helper.valueOf(m_scrunchSize);
      listOfStrings.add(scrunchSizeBuilder);

      // The padded size is rendered in hex here, while the other sizes use decimal.
      StringBuffer paddedDataSizeBuilder = Helper
            .formatToHex(m_paddedDataSize);
      listOfStrings.add(paddedDataSizeBuilder);

      String resourceString = resourceMgr.getResourceString(
            "surecure.enhance.bit.blt", listOfStrings);

      ArrayListStringBufferPool.recycle(listOfStrings);

      StringBufferPool.recycle(biltTypeStringBuffer);
      StringBufferPool.recycle(tileWidthStringBuffer);
      StringBufferPool.recycle(tileHeightStringBuffer);
      StringBufferPool.recycle(tripletCodeStringBuffer);
      StringBufferPool.recycle(repeatCodeStringBuffer);
      StringBufferPool.recycle(rawSizeBuilder);
      StringBufferPool.recycle(scrunchSizeBuilder);
      StringBufferPool.recycle(paddedDataSizeBuilder);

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
      // The padded size is the last header field. Every field above it is read before decryptBytes
      // runs.
      m_paddedDataSize = bufferMgr.readInt();

      bufferMgr.decryptBytes(m_paddedDataSize, m_rawSize);

      // One low and one high value are read per index, interleaved, so m_snoopHighMap must be at
      // least as long as m_snoopLowMap. With 4 entries, this loop consumes 8 ints before the pixel
      // data.
      for (int i = 0; i < m_snoopLowMap.length; i++)
      {
         m_snoopLowMap[i] = bufferMgr.readInt();
         m_snoopHighMap[i] = bufferMgr.readInt();
      }

      // The copy length is m_rawSize, the same value passed to decryptBytes, while m_scrunchSize
      // is only stored and reported.
      bufferMgr.readBytes(m_dataType, m_rawSize);
   }
}
