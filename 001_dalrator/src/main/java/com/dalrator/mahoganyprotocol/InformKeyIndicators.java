package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/**
 * the Inform Key indicators protocol carries the state of the caps, num, and scroll lock keys.
 */
public class InformKeyIndicators extends MahoganyProtocol {

    /**
     * Incoming only: writeBuffer sends nothing, and the three states keep the values from the last
     * readBuffer.
     */
    protected static InformKeyIndicators s_protocol = null;
    protected boolean m_capsLockState = false;
    protected boolean m_numLockState = false;
    protected boolean m_scrollLockState = false;

    protected InformKeyIndicators() {
        super();
    }

    public static InformKeyIndicators getInstance() {
        synchronized (InformKeyIndicators.class) {
            if (s_protocol == null) {
                s_protocol = new InformKeyIndicators();
            }
            return s_protocol;
        }
    }

    public void recycle() {
    }

    public void readBuffer(BufferMgr m) {
        // Wire order is caps, num, then scroll lock, one boolean each.
        m_capsLockState = m.readBoolean();
        m_numLockState = m.readBoolean();
        m_scrollLockState = m.readBoolean();
    }

    public void writeBuffer(BufferMgr m) {
    }

    public String toString() {
        ResourceMgr rm = ResourceMgr.getInstance();

        // the following are to circumvent the fact that
        // rm.getResourceString takes strings, not booleans
        String falseStmt = rm.getResourceString("false.stmt");
        String trueStmt = rm.getResourceString("true.stmt");
        StringBuffer tmp = StringBufferPool.getInstance();
        ArrayList list = ArrayListStringBufferPool.getInstance();

        // The resource arguments go num, caps, scroll, which is not the wire order; the
        // "inform.key.indicators" text must follow this list order.
        if (m_numLockState)
            tmp.append(trueStmt);
        else
            tmp.append(falseStmt);
        list.add(tmp);

        StringBuffer tmp2 = StringBufferPool.getInstance();
        if (m_capsLockState)
            tmp2.append(trueStmt);
        else
            tmp2.append(falseStmt);
        list.add(tmp2);

        StringBuffer tmp3 = StringBufferPool.getInstance();
        if (m_scrollLockState)
            tmp3.append(trueStmt);
        else
            tmp3.append(falseStmt);
        list.add(tmp3);

        String s = rm.getResourceString("inform.key.indicators", list);
        ArrayListStringBufferPool.recycle(list);
        // Each pooled buffer is returned only after getResourceString has built the final string.
        StringBufferPool.recycle(tmp);
        StringBufferPool.recycle(tmp2);
        StringBufferPool.recycle(tmp3);

        return s;
    }

    public int getId() {
        return 213;
    }

    /**
     * returns true if state of the caps lock is on
     *
     * @return true if state of the caps lock is on
     */
    public boolean getCapsLockState() {
        return m_capsLockState;
    }

    /**
     * returns true if state of the num lock is on
     *
     * @return true if state of the num lock is on
     */
    public boolean getNumLockState() {
        return m_numLockState;
    }

    /**
     * returns true if state of the scroll lock is on
     *
     * @return true if state of the scroll lock is on
     */
    public boolean getScrollLockState() {
        return m_scrollLockState;
    }
}
