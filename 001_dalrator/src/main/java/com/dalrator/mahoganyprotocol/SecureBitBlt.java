package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBuilderPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBuilderPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class SecureBitBlt extends BitBlt
{

   protected static SecureBitBlt s_protocol = null;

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

      m_paddedDataSize = bufferMgr.readInt();

      m_dataSize = bufferMgr.readInt();

      bufferMgr.decryptBytes(m_paddedDataSize, m_dataSize);

      bufferMgr.readBytes(m_dataType, m_dataSize);
   }

   public String toString()
   {
      ResourceMgr resourceMgr = ResourceMgr.getInstance();

      StringBuilder biltTypeStringBuilder = Helper.formatToHex(m_biltType);
      ArrayList listOfStrings = ArrayListStringBuilderPool.getInstance();
      listOfStrings.add(biltTypeStringBuilder);

      StringBuilder fontWidthStringBuilder = Helper.formatToHex(m_fontWidth);
      listOfStrings.add(fontWidthStringBuilder);

      StringBuilder fontHeightStringBuilder = Helper.formatToHex(m_fontHeight);
      listOfStrings.add(fontHeightStringBuilder);

      StringBuilder sourceXBuilder = StringBuilderPool.getInstance();
      sourceXBuilder.append(m_sourceRectangle.getX());
      listOfStrings.add(sourceXBuilder);

      StringBuilder sourceYBuilder = StringBuilderPool.getInstance();
      sourceYBuilder.append(m_sourceRectangle.getY());
      listOfStrings.add(sourceYBuilder);

      StringBuilder sourceWidthBuilder = StringBuilderPool.getInstance();
      sourceWidthBuilder.append(m_sourceRectangle.getWidth());
      listOfStrings.add(sourceWidthBuilder);

      StringBuilder sourceHeightBuilder = StringBuilderPool.getInstance();
      sourceHeightBuilder.append(m_sourceRectangle.getHeight());
      listOfStrings.add(sourceHeightBuilder);

      StringBuilder destinationXBuilder = StringBuilderPool.getInstance();
      destinationXBuilder.append(m_destinationRectangle.getX());
      listOfStrings.add(destinationXBuilder);

      StringBuilder destinationYBuilder = StringBuilderPool.getInstance();
      destinationYBuilder.append(m_destinationRectangle.getY());
      listOfStrings.add(destinationYBuilder);

      StringBuilder destinationWidthBuilder = StringBuilderPool.getInstance();
      destinationWidthBuilder.append(m_destinationRectangle.getWidth());
      listOfStrings.add(destinationWidthBuilder);

      StringBuilder destinationHeightBuilder = StringBuilderPool.getInstance();
      destinationHeightBuilder.append(m_destinationRectangle.getHeight());
      listOfStrings.add(destinationHeightBuilder);

      StringBuilder dataSizeBuilder = StringBuilderPool.getInstance();
      dataSizeBuilder.append(m_dataSize);
      listOfStrings.add(dataSizeBuilder);

      StringBuilder paddedDataSizeBuilder = StringBuilderPool.getInstance();
      paddedDataSizeBuilder.append(m_paddedDataSize);
      listOfStrings.add(paddedDataSizeBuilder);

      String resourceString = resourceMgr.getResourceString("secure.bit.blt",
            listOfStrings);

      ArrayListStringBuilderPool.recycle(listOfStrings);

      StringBuilderPool.recycle(biltTypeStringBuilder);
      StringBuilderPool.recycle(fontWidthStringBuilder);
      StringBuilderPool.recycle(fontHeightStringBuilder);
      StringBuilderPool.recycle(sourceXBuilder);
      StringBuilderPool.recycle(sourceYBuilder);
      StringBuilderPool.recycle(sourceWidthBuilder);
      StringBuilderPool.recycle(sourceHeightBuilder);
      StringBuilderPool.recycle(destinationXBuilder);
      StringBuilderPool.recycle(destinationYBuilder);
      StringBuilderPool.recycle(destinationWidthBuilder);
      StringBuilderPool.recycle(destinationHeightBuilder);
      StringBuilderPool.recycle(dataSizeBuilder);
      StringBuilderPool.recycle(paddedDataSizeBuilder);

      return resourceString;
   }

   public int getId()
   {
      return 237;
   }
}
