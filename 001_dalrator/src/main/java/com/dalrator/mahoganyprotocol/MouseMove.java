/*
 * Builds the outgoing pointer-position message with id 181. Callers get the shared instance from
 * getInstance, set both coordinates and call writeBuffer, which sends X then Y as ints. The
 * coordinates are never reset, so an unset axis keeps the previous caller's value. toString
 * formats the pair through a localized template.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class MouseMove extends MahoganyProtocol
{
    protected static MouseMove s_protocol = null;

    protected        int        m_xCoordinate = 0;
    protected        int        m_yCoordinate = 0;

    protected MouseMove()
    {
        super();
    }

    public static MouseMove getInstance()
    {
        synchronized(MouseMove.class) {
            if (s_protocol == null) {
                s_protocol = new MouseMove();
            }
            return s_protocol;
        }
    }

    public void recycle()
    {
    }

    /**
     * Outgoing-only message: nothing is parsed on receipt.
     */
    public void readBuffer(BufferMgr reader)
    {
    }

    public void writeBuffer(BufferMgr writer)
    {
        writer.write(m_xCoordinate);
        writer.write(m_yCoordinate);
    }

    public String toString()
    {
        // The list holds X then Y, which is the argument order given to the "mouse.move" template.
        ResourceMgr resMgr = ResourceMgr.getInstance();
        StringBuffer sb1 = StringBufferPool.getInstance();
        sb1.append(m_xCoordinate);
        ArrayList arrayList = ArrayListStringBufferPool.getInstance();
        arrayList.add(sb1);
        StringBuffer sb2 = StringBufferPool.getInstance();
        sb2.append(m_yCoordinate);
        arrayList.add(sb2);
        String moveStr = resMgr.getResourceString("mouse.move", arrayList);

        ArrayListStringBufferPool.recycle(arrayList);
        StringBufferPool.recycle(sb1);
        StringBufferPool.recycle(sb2);

        return moveStr;
    }

    public int getId()
    {
        return 181;
    }

    public void setXCoordinate(int x)
    {
        m_xCoordinate = x;
    }

    public void setYCoordinate(int y)
    {
        m_yCoordinate = y;
    }

}
