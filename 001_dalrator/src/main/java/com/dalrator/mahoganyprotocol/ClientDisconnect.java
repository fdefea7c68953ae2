/*
 * Outgoing disconnect message with a numeric reason and a text message, held in one shared
 * instance. getInstance clears the message to empty and recycle sets it to null. Callers set
 * reason and text, after which writeBuffer serializes them and toString renders them with the
 * client.disconnect template.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class ClientDisconnect
   extends MahoganyProtocol
{
   /**
    * Not reset by getInstance or recycle, so a reason set for an earlier message is sent again
    * unless setReason is called.
    */
   protected                       int                 m_reason                         = 0;
   protected                       String              m_message;

   protected static                ClientDisconnect    s_protocol                       = null;

   public static ClientDisconnect getInstance( )
   {
      synchronized( ClientDisconnect.class)
      {
         if( s_protocol == null)
         {
            s_protocol = new ClientDisconnect( );     
            
         }

         // Only the text is reset; a fresh instance sends the old reason, length 0 and empty text.
         s_protocol.m_message = "";

         return( s_protocol);
      }
   }

/******************************************************************************
* 
* Recycle
*
******************************************************************************/

/**
 * Frees the resources used by this object.
 */
   
   
   public void recycle( )
   {
      synchronized( ClientDisconnect.class)
      {
         // After this, writeBuffer and toString need getInstance or setMessage first, because both
         // call m_message.length().
         m_message = null;
      }

      return;
   }

/******************************************************************************
* 
* Readers
*
******************************************************************************/

/**
 * Nothing to read for this message.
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
   // Write order: reason, then the message length as String.length() (a char count), then the
   // text.
   buffer.write( m_reason);
   buffer.write( m_message.length( ));
   buffer.write( m_message);
   
   return;
}

/**
 * Returns the formatted string description of this request.
 */

 
   public String toString( )
   {
      ResourceMgr rm = ResourceMgr.getInstance( );
      String returnValue = null;
      ArrayList alsf = ArrayListStringBufferPool.getInstance( );
      StringBuffer job1 = null;
      StringBuffer job2 = null;
      StringBuffer job3 = null;
      
      // Template parameters are the reason in hex, the message length and the text. Each buffer
      // and the list are returned to their pools after formatting.
      job1 = Helper.formatToHex( m_reason);
      alsf.add( job1);
      job2 = Helper.valueOf( m_message.length( ));
      alsf.add( job2);
      job3 = (StringBuffer)StringBufferPool.getInstance( m_message);
      alsf.add( job3);
      returnValue = rm.getResourceString( "client.disconnect", alsf);
      StringBufferPool.recycle( job3);
      StringBufferPool.recycle( job2);
      StringBufferPool.recycle( job1);
      ArrayListStringBufferPool.recycle( alsf);

      return( returnValue);
   }

   public int getId( )
   {
      return( 216);
   }

/**
 * Setter methods
 */   
   
   public void setReason( int val)
   {
      m_reason = val;
   }
   
   /**
    * A null value here makes writeBuffer and toString fail when they call length().
    */
   public void setMessage( String val)
   {
      m_message = val;
   }
}
