/*
 * Keeps a 64-byte attribute table, seeded with the identity mapping, plus a count of entries in
 * use. setAttributes merges index/value pairs into the table and reports whether anything changed.
 * getAttributes returns the table itself, so callers such as GraphicMode fill it in place.
 */
package com.dalrator.graphics;

import com.dalrator.helper.StringBufferPool;
import com.dalrator.kvm.LogWriter;
import com.dalrator.mahoganyprotocol.Attribute;

// This class stores the attributes


public class AttributeMgr 
{
   protected static LogWriter  s_log = 
                                    new LogWriter( AttributeMgr.class.getName() );
   protected byte[] m_attributes;
   protected int m_attributeSize = 64;

   public AttributeMgr()
   {
      m_attributes = new byte[ m_attributeSize ];
      // Default values
      for ( int i = 0; i < m_attributeSize; i++ )
         m_attributes[ i ] = ( byte )i;
   }

   public void setAttributeSize( int attributeSize )
   {
      m_attributeSize = attributeSize;
   }

   public byte[] getAttributes()
   {
      return ( m_attributes );
   }

   public boolean setAttributes( Attribute[] attributes, short length )
   {
      boolean attributesChanged = false;
      int i;
      
      if( attributes != null )
      {
         // A new count alone counts as a change, before any value is compared.
         attributesChanged = m_attributeSize != length;
         m_attributeSize = length;
      }
      
      // A length of 70 becomes 64 here, so at most 64 pairs are read.
      m_attributeSize = Math.min( m_attributeSize, m_attributes.length );
      if( s_log.isInfoLoggingEnabled() )
      {
         StringBuffer sb = 
                  StringBufferPool.getInstance( "Attribute size=" );
         sb.append( m_attributeSize );
         s_log.info( sb.toString() );
         StringBufferPool.recycle( sb );
      }
      for( i = 0; i < m_attributeSize && i < attributes.length; i++ )
      {
         // Masking reads the index as unsigned, so an index of -128 gives 128, which lies past the
         // table and is skipped.
         int index = attributes[ i ].getIndex() & 0xFF;
         if( index >= m_attributes.length )
            continue;
         // Once a change is seen the flag stays true, and later values are still written.
         if( !attributesChanged )
            attributesChanged = m_attributes[ index ] != 
                                           attributes[ i ].getValue();
         m_attributes[ index ] = attributes[ i ].getValue();
      }
      
      return( attributesChanged );
   }
}
