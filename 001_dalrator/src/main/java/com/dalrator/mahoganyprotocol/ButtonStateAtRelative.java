/*
 * Outgoing message with an x and y position and three button states, serialized by writeBuffer in
 * the same layout as ButtonStateAtAbsolute. One shared instance is reused. Each getInstance gives
 * it fresh pooled ButtonStates reset to the centered byte, and recycle returns them and nulls the
 * array. Coordinates and button bytes must therefore be set and written between those two calls.
 * toString renders a header line and one formatted entry per button from resource templates.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class ButtonStateAtRelative extends MahoganyProtocol
{
   
/******************************************************************************
*
* Variables
*
******************************************************************************/
 
   protected                       int                 m_xCoordinate                 = 0;
   /**
    * Three pooled ButtonStates between getInstance and recycle, null afterwards.
    */
   protected                       ButtonState[]       m_buttonStates;
   
/**
 * Our singleton instance
 */
 
   protected static                ButtonStateAtRelative  s_protocol                    = null;
   /**
    * Like the x coordinate, never reset by getInstance or recycle, so an earlier value stays until
    * setYCoordinate is called.
    */
   protected                       int                 m_yCoordinate                 = 0;
     
/******************************************************************************
*
* Constructor
*
******************************************************************************/
   
/**
 * Empty constructor
 */
 
   protected ButtonStateAtRelative() { }
   
/******************************************************************************
*
* Instance
*
******************************************************************************/  

/**
 * Our way of getting singleton instance
 * 
 * @return com.dalrator.mahoganyprotocol.ButtonStateAtRelative
 */


   public static ButtonStateAtRelative getInstance() 
   {
      // Lock on the class so the singleton check and the array replacement happen together.
      synchronized( ButtonStateAtRelative.class) 
      {
         if( s_protocol == null)
         {
            s_protocol = new ButtonStateAtRelative();
            
         }
           
         // Always three, which fixes the count byte writeBuffer sends.
         int buttonStateSize = 3;
         s_protocol.m_buttonStates = new ButtonState[ buttonStateSize];
           
         for( int i = 0; i < s_protocol.m_buttonStates.length; i++)
         {
            // Pooled objects come back reset to the centered byte, so a button from a previous
            // message keeps no pressed bit or position.
            s_protocol.m_buttonStates[ i] = ButtonState.getInstance( );
         }
           
         return( s_protocol);
      }
   }
   
/******************************************************************************
*
* Recycle
*
******************************************************************************/  

   public void recycle( )
   { 
      synchronized( ButtonStateAtRelative.class)
      { 
         // A second recycle without an intervening getInstance would fail here, because the array
         // is nulled below.
         for( int i = 0; i < m_buttonStates.length; i++)
         {
            m_buttonStates[ i].recycle( );
         }
         
         m_buttonStates = null;        
      }
      
      return;
   }

/******************************************************************************
*
* Buffer Methods
*
******************************************************************************/     

/**
 * Reads the protolcol messages from the specified buffer but actually
 * does nothing.
 */


   public void readBuffer( BufferMgr buffer) 
   {
      return;
   }

/**
 * Writes the protocol message to the buffer.
 */


   public void writeBuffer( BufferMgr buffer) 
   { 
      // x and y go out first, then the count byte, then each button's single data byte, in index
      // order.
      buffer.write( m_xCoordinate);
      buffer.write( m_yCoordinate);
      buffer.write( (byte)(m_buttonStates.length)); // number of button states to follow
      
      for( int i = 0; i < m_buttonStates.length; i++)
      {
         m_buttonStates[ i].writeBuffer( buffer);
      }
      
      return;
   }

/******************************************************************************
*
* toString
*
******************************************************************************/

/**
 * Returns the string value of the object.
 */

 
   
   public String toString( )
   {
      ResourceMgr rm = ResourceMgr.getInstance( );
      // Fetched once outside the loop and appended for every button.
      String trueStmt = rm.getResourceString( "true.stmt");
      String falseStmt = rm.getResourceString( "false.stmt");
      
      StringBuffer xCoordinateStr = StringBufferPool.getInstance( );
      xCoordinateStr.append( m_xCoordinate);
      
      ArrayList alsf = ArrayListStringBufferPool.getInstance( );
      alsf.add( xCoordinateStr);
      
      StringBuffer yCoordinateStr = (StringBuffer)StringBufferPool.getInstance( );
      yCoordinateStr.append( m_yCoordinate);
      alsf.add( yCoordinateStr);
      
      StringBuffer lengthStr = (StringBuffer)StringBufferPool.getInstance( );
      lengthStr.append( m_buttonStates.length);
      alsf.add( lengthStr);
      
      StringBuffer sf = StringBufferPool.getInstance( rm.getResourceString( "button.state.at.relative", alsf));
      
      /* 
       * Format all button states
       */  
       
      StringBuffer formatStr = StringBufferPool.getInstance( );
      StringBuffer formatTmpStr = StringBufferPool.getInstance( rm.getResourceString( "button.data"));
      
      for( int i = 0; i < m_buttonStates.length; i++)
      {
         // Each pass rebuilds formatStr from the template and clears the three shared buffers,
         // which are then re-added as index, pressed text and position.
         formatStr.setLength( 0);
         formatStr.append( formatTmpStr);
         
         alsf.clear( );
         xCoordinateStr.setLength( 0);
         yCoordinateStr.setLength( 0);
         lengthStr.setLength( 0);
         
         xCoordinateStr.append( i);
         alsf.add( xCoordinateStr);
         
         alsf.add( yCoordinateStr);
         alsf.add( lengthStr);
         
         if( m_buttonStates[ i].isPressed( ))
         {
            yCoordinateStr.append( trueStmt);
         } else 
         {
            yCoordinateStr.append( falseStmt);
         }
         
         // A reset byte of -128 gives position 64 here, because the shift sign-extends to -64 and
         // getTrackWheelPosition masks that with 0x7F; the later & 0xFF cannot change a 0..127
         // value.
         int tmp2 = m_buttonStates[i].getTrackWheelPosition();
         tmp2 &= 0xFF;
         lengthStr.append( tmp2); 
         
         sf.append( ' ');
         sf.append( Helper.replaceWithParams( formatStr, alsf));
      }
      
      String returnString = sf.toString( );
      
      StringBufferPool.recycle( sf);
      StringBufferPool.recycle( formatStr);
      StringBufferPool.recycle( formatTmpStr);
      
      ArrayListStringBufferPool.recycle( alsf);
      
      StringBufferPool.recycle( xCoordinateStr);
      StringBufferPool.recycle( yCoordinateStr);
      StringBufferPool.recycle( lengthStr);
      
      return( returnString);
   }

/******************************************************************************
* 
* getId
*
******************************************************************************/

/** 
 * Gets our message ID
 */

   public int getId( )
   {
      return( 180);
   }
    
/******************************************************************************
*
* Getter and Setter Methods
*
******************************************************************************/
   
   public void setXCoordinate( int val)
   {
      m_xCoordinate = val;
      
      return;
   }

   public void setYCoordinate( int val)
   {
      m_yCoordinate = val;
      
      return;
   }

   public void setButtonStates( ButtonState[] val)
   {
      // Only the first min(3, val.length) data bytes are copied; longer input is cut off, and
      // shorter input leaves the remaining buttons unchanged.
      int lenButtonStates = m_buttonStates.length;
      int tmpLength = val.length;
      
      if ( lenButtonStates > tmpLength)
         lenButtonStates = tmpLength;
      
      for( int i = 0; i < lenButtonStates; i++)
      {
         m_buttonStates[ i].setDataType( val[ i].getDataType( ));
      }
      
      return;
   }
}
