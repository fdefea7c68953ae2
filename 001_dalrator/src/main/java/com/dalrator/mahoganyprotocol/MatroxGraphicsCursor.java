/*
 * Receives a hardware cursor image (id 236) as one control block of 256 bytes followed by 64 rows
 * of 48 bytes each, 3328 bytes in all. A single shared instance is zeroed by every getInstance
 * call. readBuffer then overwrites the control block and every row in order. Callers read the
 * result through getControl, getData and getCursorMode, which reads byte 6 of the control block.
 * writeBuffer is empty, so the class only handles incoming data.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;
import java.util.Arrays;

public class MatroxGraphicsCursor extends MahoganyProtocol
{
    public static final int CONTROL_SIZE      = 256;
    public static final int NUM_CURSOR_ROWS   = 64;
    public static final int NUM_CURSOR_PLANES = 6;
    public static final int NUM_BYTES_IN_EACH_ROW = 48;
    /**
     * Position within m_control of the byte returned as the cursor mode.
     */
    public static final int COMTROL_REG_INDEX = 6;
    
   
    protected static MatroxGraphicsCursor s_protocol = null;
    
    protected byte[] m_control;
    protected byte[][] m_data;

    protected        short        m_mouseX = 0;
    protected        short        m_mouseY = 0;

    
    protected MatroxGraphicsCursor() 
    {
        super();
        m_control = new byte[CONTROL_SIZE];
        m_data = new byte[NUM_CURSOR_ROWS][NUM_BYTES_IN_EACH_ROW];
    } 
    
    /**
     * Zeroing here wipes the data of any earlier caller still holding the arrays.
     */
    public static MatroxGraphicsCursor getInstance() 
    {
        synchronized(MatroxGraphicsCursor.class) {
            if (s_protocol == null) {
                s_protocol = new MatroxGraphicsCursor();
            }
            Arrays.fill(s_protocol.m_control,(byte)0x00);
            for (int i=0; i < NUM_CURSOR_ROWS; ++i) {
                Arrays.fill(s_protocol.m_data[i],(byte)0x00);
            }
            
            return s_protocol;   
        }

    } 
    public void recycle() 
    {
    }
       
    /**
     * Reads the full control block first, then each row in order; a short message leaves whatever
     * BufferMgr does on underflow.
     */
    public void readBuffer(BufferMgr reader)
    {
        reader.readBytes(m_control,m_control.length);
        for (int i=0; i< NUM_CURSOR_ROWS; ++i) {
            reader.readBytes(m_data[i],m_data[i].length);
        }    
        
    }

    
    public void writeBuffer(BufferMgr writer)
    {
    }
        
    public String toString()
    {
        ResourceMgr resMgr = ResourceMgr.getInstance();
        ArrayList arrayList = ArrayListStringBufferPool.getInstance();
        StringBuffer sb1 = Helper.formatToHex(getCursorMode()); //cursor mode
        arrayList.add(sb1);
        String result = resMgr.getResourceString("matrox.graphics.cursor",
                                                 arrayList);

        StringBufferPool.recycle(sb1);
        ArrayListStringBufferPool.recycle(arrayList);
        return result;
    }
    
    
    public int getId()  
    {
        return 236;
    }
 
    /**
     * Returns the live array, so its contents change with the next getInstance or readBuffer.
     */
    public byte[] getControl()
    {
        return m_control;
    }

    public byte[][] getData()
    {
        return m_data;
    }
    
   
    public byte getCursorMode()
    {
        return m_control[COMTROL_REG_INDEX];
    }
    
}
