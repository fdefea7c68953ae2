/*
 * Decodes an encrypted bit-block transfer message (id 237) into the fields inherited from BitBlt
 * and renders them as a localized diagnostic string. readBuffer reads a clear header of blt type,
 * font size and the source and destination regions, then the padded and real payload sizes. It
 * then has the buffer manager decrypt the payload and copies the decrypted bytes into m_dataType.
 * getInstance hands out one shared instance and re-fetches both region objects on each call, so
 * readBuffer must follow getInstance on that object. toString reports only what the last
 * readBuffer stored.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class SecureBitBlt extends BitBlt
{

   protected static SecureBitBlt s_protocol = null;

   /**
    * Size of the encrypted payload as sent, read just before the real data size. It is kept so
    * toString can report it alongside m_dataSize.
    */
   protected int m_paddedDataSize;

   protected SecureBitBlt()
   {
      m_paddedDataSize = 0;
   }

   public static SecureBitBlt getInstance()
   {
      synchronized (SecureBitBlt.class)
      {
         if (s_protocol == null)
         {
            s_protocol = new SecureBitBlt();
         }
         // The regions are reassigned on every call, not only on first creation, so each caller
         // works with region objects taken from Region.getInstance before readBuffer fills them.
         s_protocol.m_sourceRectangle = Region.getInstance();
         s_protocol.m_destinationRectangle = Region.getInstance();
      }
      return s_protocol;
   }

   public void readBuffer(BufferMgr bufferMgr)
   {
      m_biltType = bufferMgr.readShort();
      m_fontHeight = bufferMgr.readByte();
      m_fontWidth = bufferMgr.readByte();

      m_sourceRectangle.readBuffer(bufferMgr);
      m_destinationRectangle.readBuffer(bufferMgr);

      // The padded size comes before the real size on the wire. Swapping these two reads would
      // give decryptBytes its arguments in the wrong roles.
      m_paddedDataSize = bufferMgr.readInt();

      m_dataSize = bufferMgr.readInt();

      // Decryption must run before readBytes. It takes the padded length and the real length, and
      // the copy that follows takes exactly m_dataSize bytes into m_dataType.
      bufferMgr.decryptBytes(m_paddedDataSize, m_dataSize);

      bufferMgr.readBytes(m_dataType, m_dataSize);
   }

   public String toString()
   {
      ResourceMgr resourceMgr = ResourceMgr.getInstance();

      StringBuffer biltTypeStringBuffer = Helper.formatToHex(m_biltType);
      // Values are appended in the order the template receives them: blt type, font width, font
      // height, the four source region values, the four destination region values, data size, then
      // padded size.
      ArrayList listOfStrings = ArrayListStringBufferPool.getInstance();
      listOfStrings.add(biltTypeStringBuffer);

      StringBuffer fontWidthStringBuffer = Helper.formatToHex(m_fontWidth);
      listOfStrings.add(fontWidthStringBuffer);

      StringBuffer fontHeightStringBuffer = Helper.formatToHex(m_fontHeight);
      listOfStrings.add(fontHeightStringBuffer);

      StringBuffer sourceXBuilder = StringBufferPool.getInstance();
      sourceXBuilder.append(m_sourceRectangle.getX());
      listOfStrings.add(sourceXBuilder);

      StringBuffer sourceYBuilder = StringBufferPool.getInstance();
      sourceYBuilder.append(m_sourceRectangle.getY());
      listOfStrings.add(sourceYBuilder);

      StringBuffer sourceWidthBuilder = StringBufferPool.getInstance();
      sourceWidthBuilder.append(m_sourceRectangle.getWidth());
      listOfStrings.add(sourceWidthBuilder);

      StringBuffer sourceHeightBuilder = StringBufferPool.getInstance();
      sourceHeightBuilder.append(m_sourceRectangle.getHeight());
      listOfStrings.add(sourceHeightBuilder);

      StringBuffer destinationXBuilder = StringBufferPool.getInstance();
      destinationXBuilder.append(m_destinationRectangle.getX());
      listOfStrings.add(destinationXBuilder);

      StringBuffer destinationYBuilder = StringBufferPool.getInstance();
      destinationYBuilder.append(m_destinationRectangle.getY());
      listOfStrings.add(destinationYBuilder);

      StringBuffer destinationWidthBuilder = StringBufferPool.getInstance();
      destinationWidthBuilder.append(m_destinationRectangle.getWidth());
      listOfStrings.add(destinationWidthBuilder);

      StringBuffer destinationHeightBuilder = StringBufferPool.getInstance();
      destinationHeightBuilder.append(m_destinationRectangle.getHeight());
      listOfStrings.add(destinationHeightBuilder);

      StringBuffer dataSizeBuilder = StringBufferPool.getInstance();
      dataSizeBuilder.append(m_dataSize);
      listOfStrings.add(dataSizeBuilder);

      StringBuffer paddedDataSizeBuilder = StringBufferPool.getInstance();
      paddedDataSizeBuilder.append(m_paddedDataSize);
      listOfStrings.add(paddedDataSizeBuilder);

      String resourceString = resourceMgr.getResourceString("secure.bit.blt",
            listOfStrings);

      // The pooled list and buffers go back to their pools only after getResourceString has built
      // its String, so the returned text does not depend on them.
      ArrayListStringBufferPool.recycle(listOfStrings);

      StringBufferPool.recycle(biltTypeStringBuffer);
      StringBufferPool.recycle(fontWidthStringBuffer);
      StringBufferPool.recycle(fontHeightStringBuffer);
      StringBufferPool.recycle(sourceXBuilder);
      StringBufferPool.recycle(sourceYBuilder);
      StringBufferPool.recycle(sourceWidthBuilder);
      StringBufferPool.recycle(sourceHeightBuilder);
      StringBufferPool.recycle(destinationXBuilder);
      StringBufferPool.recycle(destinationYBuilder);
      StringBufferPool.recycle(destinationWidthBuilder);
      StringBufferPool.recycle(destinationHeightBuilder);
      StringBufferPool.recycle(dataSizeBuilder);
      StringBufferPool.recycle(paddedDataSizeBuilder);

      return resourceString;
   }

   public int getId()
   {
      return 237;
   }
}
