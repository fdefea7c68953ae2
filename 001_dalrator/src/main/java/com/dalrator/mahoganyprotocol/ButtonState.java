package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;

/**
 * Packs one button into a byte. Bit 0 is the pressed flag and bits 1 to 7 hold the track wheel
 * position.
 */
public class ButtonState
        extends DataType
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
     * Indicates if the track wheel position is centered (offset form)
     */
    public static final byte TRACKWHEEL_OFFSET_CENTERED = 0x40;

    /**
     * Holds at most 10 spare objects. When the pool is full, a recycled object is not kept.
     */
    public static final int POOL_SIZE = 10;
    protected static ButtonState[] s_pool = new ButtonState[POOL_SIZE];
    protected static int s_poolCount = 0;

    /**
     * Consolidated data byte.
     */
    protected byte m_dataType;

/******************************************************************************
* 
*  Constructor
* 
******************************************************************************/

    /**
     * empty constructor
     */

    protected ButtonState() { } 

/******************************************************************************
* 
*  Instance
* 
******************************************************************************/

    /**
     * Returns an object from the pool, or a new one if the pool is empty
     */


    public static ButtonState  getInstance()
    {
        synchronized (ButtonState.class)
        {
            ButtonState returnValue;

            if (s_poolCount == 0)
            {
                returnValue = new  ButtonState();
            }

            else
            {
                s_poolCount--;
                returnValue = s_pool[ s_poolCount ];
                s_pool[ s_poolCount ] = null;
            }
            // Pooled objects keep their old bits, so every instance is reset to released and
            // centered here.
            returnValue.m_dataType = ButtonState.TRACKWHEEL_CENTERED;

            return (returnValue);
        }
    }

/******************************************************************************
* 
*  Recycle
* 
******************************************************************************/

    /**
     * Puts this object back into the pool if there is room
     */

    public void recycle()
    {
        synchronized (ButtonState.class)
        {
            if (s_poolCount < POOL_SIZE)
            {
                s_pool[ s_poolCount ] = this;
                s_poolCount++;
            }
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
        // Nothing is read because this type is only written, as one byte.
        return;
    }

    /**
     * Writes the protocol message to the buffer.
     */


    public void writeBuffer( BufferMgr buffer )
    {
        buffer.write( m_dataType );

        return;
    }

/******************************************************************************
* 
*  Getter and Setter Methods
* 
******************************************************************************/

    /**
     * Gets the data type.
     *
     * @return a <code>byte</code> value
     */
    public byte getDataType()
    {
        return( m_dataType );
    }

    /**
     * Sets the data type.
     *
     * @param val the data type
     */
    public void setDataType( byte val )
    {
        m_dataType = val;

        return;
    }

    /**
     * Indicates if the button is currently pressed
     */
    public boolean isPressed()
    {
        boolean returnValue = ((m_dataType & 0x01) == 0x01);

        return( returnValue );
    }

    /**
     * Sets if the button is currently pressed
     */
    public void setPressed( boolean val )
    {
        /*
         * Clear the bit
         */

        m_dataType &= 0xFE;

        if (val == true)
        {
            /*
             * Indicates if the button is currently pressed
             */

            m_dataType |= 0x01;
        }

        return;
    }

    /**
     * Returns the track wheel position
     */
    public byte getTrackWheelPosition()
    {
        // The shift is done on the sign-extended int, and the mask removes the copied sign bits.
        // For example, 0x80 (-128) >> 1 is -64, and & 0x7F gives 0x40.
        byte returnValue = (byte)((m_dataType >> 1) & 0x7F);

        return( returnValue );
    }

    /**
     * Sets the track wheel position
     */
    public void setTrackWheelPosition( byte value )
    {
        /*
         * Clear the bits
         */

        m_dataType &= 0x01;
        // Only the low 7 bits of value survive. Its bit 7 is shifted past the byte and dropped by
        // the implicit cast back to byte, so 0x40 becomes 0x80.
        m_dataType |= value << 1;

        return;
    }
}
