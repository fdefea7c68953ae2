/*
 * Singleton message with id 244 that sends one boolean telling whether sleep mode is on; a caller
 * sets it with setSleepMode and then writeBuffer emits it, while readBuffer reads nothing. Because
 * getInstance always hands out the same object, the flag persists between sends and is shared by
 * every caller.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/** protocol indicating to kvm if it is in sleep mode or not */
public class InformSleepMode extends MahoganyProtocol {

    protected static InformSleepMode s_protocol = null;
    /**
     * Starts true, so a send before any setSleepMode call reports sleep mode on.
     */
    protected boolean m_isSleep = true;

    protected InformSleepMode() {

        super();
    }

    public static InformSleepMode getInstance() {
        synchronized (InformSleepMode.class) {
            if (s_protocol == null) {
                s_protocol = new InformSleepMode();
            }
            return s_protocol;
        }
    }

    public int getId() {
        return 244;
    }

    public void recycle() {
    }

    public String toString() {
        ResourceMgr rm = ResourceMgr.getInstance();

        ArrayList list = ArrayListStringBufferPool.getInstance();

        StringBuffer tmp = StringBufferPool.getInstance();

        String falseStmt = rm.getResourceString("false.stmt");
        String trueStmt = rm.getResourceString("true.stmt");

        if (m_isSleep)
            tmp.append(trueStmt);
        else
            tmp.append(falseStmt);

        list.add(tmp);
        String s = rm.getResourceString("inform.sleep.mode", list);

        // Both pooled objects go back only after getResourceString has built s, since the returned
        // string no longer needs them.
        ArrayListStringBufferPool.recycle(list);
        StringBufferPool.recycle(tmp);

        return s;
    }

    public void readBuffer(BufferMgr m) {
    }

    public void writeBuffer(BufferMgr m) {
        m.write(m_isSleep);
    }

    /**
     * sets sleep mode on or off
     *
     * @param sleepMode true if sleep mode is on
     */

    public void setSleepMode(boolean sleepMode) {
        m_isSleep = sleepMode;
    }
}
