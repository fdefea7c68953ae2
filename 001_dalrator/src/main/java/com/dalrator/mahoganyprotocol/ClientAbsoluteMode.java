/*
 * Outgoing message carrying one boolean flag in a single shared instance. setBoolean stores it,
 * writeBuffer sends it, and toString renders it through the client.absolute.mode template with the
 * localized true or false text.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class ClientAbsoluteMode extends MahoganyProtocol
{
   /**
    * Persists across getInstance calls, since neither getInstance nor recycle resets it; a caller
    * that needs false must set it.
    */
   protected                       boolean  m_bool     = false; 
   
   protected static                ClientAbsoluteMode  s_protocol     = null;  

   protected ClientAbsoluteMode( ) { }

   public static ClientAbsoluteMode getInstance( )
   {
      synchronized( ClientAbsoluteMode.class)
      {
         if( s_protocol == null)
         {
            s_protocol = new ClientAbsoluteMode( );       
         }

         return( s_protocol);
      }
   }
   
   /* 
    * Nothing to do in the recycle method
    */
   
   public void recycle( ) { }

/******************************************************************************
* 
* Buffer methods
*
******************************************************************************/   
   
   /*
    * Nothing to do in the read buffer
    */


   public void readBuffer( BufferMgr buffer) { return; }

/******************************************************************************
* 
* Writers
*
******************************************************************************/

/**
 * Writes the protocol message to the buffer.
 */


   public void writeBuffer( BufferMgr buffer) 
   { 
      buffer.write( m_bool);
      
      return;
   }
   
   public String toString( )
   {
      ResourceMgr mngr = ResourceMgr.getInstance( );
      
      // The chosen true/false text is the only template parameter. The list and buffer are
      // returned to their pools once the string is built.
      StringBuffer sf                                          = StringBufferPool.getInstance( );
      ArrayList alsf = ArrayListStringBufferPool.getInstance( );

      if( m_bool)
      {
         sf.append( mngr.getResourceString( "true.stmt"));
      } else
      {
         sf.append( mngr.getResourceString( "false.stmt"));
      }
      
      alsf.add( sf);
           
      String returnString = mngr.getResourceString( "client.absolute.mode", alsf);
       
      ArrayListStringBufferPool.recycle( alsf);
      StringBufferPool.recycle( sf);
      
      return( returnString);
   }

   public int getId( )
   {
      return( 177);
   }

/******************************************************************************
* 
* Setter methods
*
******************************************************************************/   
   
   public void setBoolean( boolean val)
   {
      m_bool = val;
   }
}
