package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;
import java.util.Arrays;

/** The class represents the Graphics Register Value command. It carries the
 * CRTC, extended CRTC and sequencer register values.
 */

public class GraphicsRegisterValue extends MahoganyProtocol
{
    public static final int NUM_CRTC_VALUES = 16;
    public static final int NUM_CRTCEX_VALUES = 2;
    public static final int NUM_SEQ_VALUES = 2;
    public static final int TOT_NUM_VALUES = NUM_CRTC_VALUES + NUM_CRTCEX_VALUES
        + NUM_SEQ_VALUES;
    public static final int HV_SYNC_OFF = 0x30;
    public static final int SEQ_OFF = 0x20;

    /** The only object of the class. */
    protected static GraphicsRegisterValue s_protocol = null;

    protected int[] m_crtcValues;
    protected int[] m_crtcExtValues;
    protected int[] m_seqValues;
    protected byte m_cmdId;
    // one command byte followed by four bytes for each register value
    protected int m_dataSize = TOT_NUM_VALUES * 4 + 1;
    /**
     * m_dataSize is 20 × 4 + 1 = 81 (the command byte plus 20 register values). The array is 84
     * bytes long, and the last three are never read into or reported.
     */
    protected byte[] m_dataType = new byte[m_dataSize + 3];

    /**
     * Constructor for the GraphicsRegisterValue.
     */
    protected GraphicsRegisterValue()
    {
        // All values start at zero, so toString and IsHostSleep work before any message is read.
        m_crtcValues = new int[NUM_CRTC_VALUES];
        Arrays.fill(m_crtcValues, 0);
        m_crtcExtValues = new int[NUM_CRTCEX_VALUES];
        Arrays.fill(m_crtcExtValues, 0);
        m_seqValues = new int[NUM_SEQ_VALUES];
        Arrays.fill(m_seqValues, 0);
    }

    /**
     * Returns the singleton instance of the class.
     */
    public static GraphicsRegisterValue  getInstance()
    {
        synchronized (GraphicsRegisterValue.class)
        {
            if (s_protocol == null)
            {
                s_protocol = new GraphicsRegisterValue();
            }
            return s_protocol;
        }
    }

    /**
     * Does nothing because this protocol is a static singleton.
     */
    public void recycle()
    {
    }
    
    /**
     * Returns the id of the command
     *
     * @return int It returns the id of the command
     *
     */
    public int getId()
    {
        return 0xEE;
    }

    /**
     * Returns a string that contains all the sub commands with their values to which
     * this message relates to.
     *
     * @return the formatted register values
     */
    public String toString()
    {
        ResourceMgr resMgr = ResourceMgr.getInstance();
        StringBuffer[] temp2DArray;
        int temp2DOffset = 0;
        int index;

        // Get an object from a pool. It is released to the pool below.
        ArrayList	params	= ArrayListStringBufferPool.getInstance();

        // Sized to hold every formatted value, so each one can be recycled after formatting. The
        // order is CRTC, extended CRTC, then sequencer, matching the resource text.
        temp2DArray = new StringBuffer[TOT_NUM_VALUES];

        for (index = 0; index < m_crtcValues.length; index++)
        {
            temp2DArray[temp2DOffset] = Helper.formatToHex(m_crtcValues[index]);
            params.add(temp2DArray[temp2DOffset]);
            temp2DOffset++;
        }

        for (index = 0; index < m_crtcExtValues.length; index++)
        {
            temp2DArray[temp2DOffset] = Helper.formatToHex(
                    m_crtcExtValues[index]);
            params.add(temp2DArray[temp2DOffset]);
            temp2DOffset++;
        }

        for (index = 0; index < m_seqValues.length; index++)
        {
            temp2DArray[temp2DOffset] = Helper.formatToHex(m_seqValues[index]);
            params.add(temp2DArray[temp2DOffset]);
            temp2DOffset++;
        }

        String returnString = resMgr.getResourceString("graphics.register.value",
                params);
        // Recycled only after getResourceString has produced the final String.
        ArrayListStringBufferPool.recycle(params);

        for (index = 0; index < temp2DArray.length; index++)
        {
            StringBufferPool.recycle(temp2DArray[index]);
        }

        return returnString;
    }

    /**
     * Reads the information for the buffer.
     * @param bufferMgr The buffer from which the information has to be read
     */
    public void readBuffer(BufferMgr bufferMgr)
    {
        int		index;

        // Wire order is 16 CRTC, then 2 extended CRTC, then 2 sequencer ints. Changing the loop
        // order assigns values to the wrong registers.
        for (index = 0; index < m_crtcValues.length; index++)
        {
            m_crtcValues[index] = bufferMgr.readInt();
        }

        for (index = 0; index < m_crtcExtValues.length; index++)
        {
            m_crtcExtValues[index] = bufferMgr.readInt();
        }

        for (index = 0; index < m_seqValues.length; index++)
        {
            m_seqValues[index] = bufferMgr.readInt();
        }
    }

    /** 
     * This method is used to read data buffer form bufferMgr and store it in internal
     * byte array for Native code.
     * 
     * @param bufferMgr - Object by using which we get the data
     */
    public void readBufferForSendingToNative(BufferMgr bufferMgr)
    {
        // Byte 0 is left for putCommand. Bytes 1 to 80 receive the 20 register values verbatim.
        int index = 1;

        while (index < m_dataSize)
        {
            m_dataType[index++] = bufferMgr.readByte();
        }
    }

    /** 
     * This method is used to to get Header & Data stored in array
     * 
     * @return - Stored Header & Data buffer.
     */
    public byte[] getDataToNative()
    {
        return m_dataType;
    }

    /** 
     * This method is used to to get Size of the Data.
     * 
     * @return - Size of the Data.
     */
    public int getDataSizeToNative()
    {
        // Always 81, which includes the command byte.
        return m_dataSize;
    }

    /** 
     * Sets the command value in the first byte of the native buffer.
     * 
     * @param cmdIndex - Command value to be set
     */
    public void putCommand(int cmdIndex)
    {
        m_dataType[0] = (byte) cmdIndex;
    }

    /**
     * Writes the information to the buffer.
     *
     * @param bufferMgr object to where the information has to be written
     */
    public void writeBuffer(BufferMgr bufferMgr)
    {
        // writing the data is not done.
    }

    /**
     * Uses only m_seqValues, which readBuffer fills. readBufferForSendingToNative does not update
     * it.
     */
    public boolean IsHostSleep()
    {
        // Takes bits 8 to 15 of the first sequencer value. The byte cast sign-extends, but only
        // bit 0x20 is tested. Example: 0x2000 gives true and 0x0020 gives false.
        int data = (byte) (m_seqValues[0] >> 8);

        if ((data & 0x20) == 0x20)
        {
            return true;
        }

        return false;
    }
}
