/*
 * Builds an outgoing message with an absolute x and y plus three button states. Each state is a
 * one-byte ButtonState holding a pressed bit and a track wheel position. getInstance reuses one
 * shared object but gives it three newly pooled ButtonStates on each call, while recycle returns
 * them to the ButtonState pool and drops the array. writeBuffer, toString and setButtonStates
 * therefore work only between those two calls. Callers set the coordinates and button bytes, then
 * writeBuffer serializes them; readBuffer reads nothing.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class ButtonStateAtAbsolute
        extends MahoganyProtocol
{

/******************************************************************************
* 
*  Variables
* 
******************************************************************************/

    /**
     * Indicates if the track wheel position is centered
     */
    public static final byte TRACKWHEEL_CENTERED = -0x80;

    /**
     * Our singleton instance
     */

    protected static ButtonStateAtAbsolute s_protocol = null;
    protected static int s_poolCount = 0;

    /**
     * x-coordinate
     */
    protected int m_xCoordinate = 0;

    /**
     * y-coordinate
     */
    protected int m_yCoordinate = 0;

    /**
     * ButtonState's
     */
    protected ButtonState[] m_buttonStates;

/******************************************************************************
* 
*  Constructor
* 
******************************************************************************/

    /**
     * Empty constructor
     */


    protected ButtonStateAtAbsolute() { }

/******************************************************************************
* 
*  Instance
* 
******************************************************************************/

    /**
     * Returns singleton object
     */


    public static ButtonStateAtAbsolute getInstance()
    {
        // The class lock keeps singleton creation and the button array replacement from
        // interleaving between threads.
        synchronized (ButtonStateAtAbsolute.class)
        {
            if (s_protocol == null)
            {
                s_protocol = new ButtonStateAtAbsolute();
            }

            // Fixed at three, so writeBuffer writes a count byte of 3 followed by three button
            // bytes.
            int bsLength = 3;
            s_protocol.m_buttonStates = new ButtonState[bsLength];

            for (int bsCount = 0; bsCount < s_protocol.m_buttonStates.length; bsCount++)
            {
                // ButtonState.getInstance resets each object to TRACKWHEEL_CENTERED, so every new
                // message starts with buttons released and centered, whatever an earlier use set.
                s_protocol.m_buttonStates[ bsCount ] =
                    ButtonState.getInstance();
            }

            return (s_protocol);
        }
    }

/******************************************************************************
* 
*  Recycle
* 
******************************************************************************/

    /**
     * Recycles this object, performing any needed resource cleanup.
     */

    public void recycle()
    {
        synchronized (ButtonStateAtAbsolute.class)
        {
            // The ButtonState pool keeps at most ten objects and drops the rest. A second recycle
            // without an intervening getInstance would fail on the nulled array.
            for (int bsCount = 0; bsCount < m_buttonStates.length; bsCount++)
            {
                m_buttonStates[ bsCount ].recycle();
            }

            m_buttonStates = null;
        }

        return;
    }

/******************************************************************************
* 
*  Buffer Methods
* 
******************************************************************************/

    /**
     * Reads the protolcol messages from the specified buffer.  It 
     * is a do nothing routine.
     */


    public void readBuffer( BufferMgr buffer )
    {
        return;
    }

    /**
     * Writes the protocol message to the buffer.
     */


    public void writeBuffer( BufferMgr buffer )
    {
        // Write order: x, y, a one-byte button count, then one byte per button from
        // ButtonState.writeBuffer.
        buffer.write( m_xCoordinate );
        buffer.write( m_yCoordinate );
        buffer.write( (byte)( m_buttonStates.length ) );

        for (int i = 0; i < m_buttonStates.length; i++)
        {
            m_buttonStates[ i ].writeBuffer(  buffer );
        }

        return;
    }

/******************************************************************************
* 
*  toString
* 
******************************************************************************/

    /**
     * Returns the string value of the object. 
     */


    public String toString()
    {
        /*
         * Allocate the variables we will need
         */

        ResourceMgr rm = ResourceMgr.getInstance();
        // The true and false texts are looked up once and reused for every button.
        String trueStmt = rm.getResourceString( "true.stmt" );
        String falseStmt = rm.getResourceString( "false.stmt" );
        StringBuffer jobX = StringBufferPool.getInstance();
        jobX.append( m_xCoordinate );

        ArrayList alsf = ArrayListStringBufferPool.getInstance();
        alsf.add( jobX );

        StringBuffer jobY = (StringBuffer)StringBufferPool.getInstance();
        jobY.append( m_yCoordinate );
        alsf.add( jobY );

        StringBuffer jobLength = (StringBuffer)StringBufferPool.getInstance();
        jobLength.append( m_buttonStates.length );
        alsf.add( jobLength );

        StringBuffer jobResult = StringBufferPool.getInstance( rm.getResourceString( "button.state.at.absolute", alsf ) );

        StringBuffer jobTemplate = StringBufferPool.getInstance();
        StringBuffer jobTemplateTemp = StringBufferPool.getInstance( rm.getResourceString( "button.data" ) );

        /*
         * Format the button data
         */

        for (int i = 0; i < m_buttonStates.length; i++)
        {
            // The template copy, parameter buffers and list are reused each pass rather than taken
            // anew. Everything is cleared first, then the list is refilled as index, pressed text
            // and track wheel position.
            jobTemplate.setLength( 0 );
            jobTemplate.append( jobTemplateTemp );

            alsf.clear();
            jobX.setLength( 0 );
            jobY.setLength( 0 );
            jobLength.setLength( 0 );

            jobX.append( i );
            alsf.add( jobX );
            alsf.add( jobY );
            alsf.add( jobLength );

            if (m_buttonStates[ i ].isPressed())
            {
                jobY.append( trueStmt );
            }

            else
            {
                jobY.append( falseStmt );
            }

            // For the reset byte -128, the sign-extending shift gives -64, and masking with 0x7F
            // yields 64 (0x40). A reset button therefore prints position 64 and not pressed; the
            // value is already 0..127, so the & 0xFF leaves it unchanged.
            int dataValue = m_buttonStates[ i ].getTrackWheelPosition();
            dataValue &= 0xFF;
            jobLength.append( dataValue );

            jobResult.append( ' ' );
            jobResult.append( Helper.replaceWithParams( jobTemplate, alsf ) );
        }

        String returnValue = jobResult.toString();

        /*
         * Recycle any object we have be using
         */

        StringBufferPool.recycle( jobResult );
        // The pooled buffers and list are returned only after the final string is taken from
        // jobResult.
        StringBufferPool.recycle( jobTemplate );
        StringBufferPool.recycle( jobTemplateTemp );

        ArrayListStringBufferPool.recycle( alsf );
        StringBufferPool.recycle( jobX );
        StringBufferPool.recycle( jobY );
        StringBufferPool.recycle( jobLength );

        return ( returnValue );
    }

/******************************************************************************
* 
*  getId
* 
******************************************************************************/

    /**
     * Returns the ID of this message.
     */

    public int getId()
    {
        return( 179 );
    }

/******************************************************************************
* 
*  Getter and Setter Methods
* 
******************************************************************************/

    /**
     * Sets the x-coordinate
     */
    public void setXCoordinate( int val )
    {
        m_xCoordinate = val;

        return;
    }

    /**
     * Sets the y-coordinate
     */
    public void setYCoordinate( int val )
    {
        m_yCoordinate = val;

        return;
    }

    /**
     * Sets the array of ButtonState's
     */
    public void setButtonStates( ButtonState[] val )
    {
        // Copies only the data bytes of the first min(3, val.length) entries, not the caller's
        // objects. Extra entries are ignored, and with a shorter array the rest keep their earlier
        // bytes. Requires getInstance to have run since the last recycle.
        int minLength = Math.min(  m_buttonStates.length, val.length );

        for (int i = 0; i < minLength; i++)
        {
            m_buttonStates[ i ].setDataType( val[ i ].getDataType() );
        }

        return;
    }
}
