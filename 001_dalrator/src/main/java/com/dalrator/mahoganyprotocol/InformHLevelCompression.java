package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/** protocol telling kvm to use H compression or not */
public class InformHLevelCompression extends MahoganyProtocol {

    /**
     * getInstance always returns the same instance, so a value set through setEncrypted stays
     * until it is set again.
     */
    protected static InformHLevelCompression s_protocol = null;
    protected boolean m_isEncrypted = false;

    protected InformHLevelCompression() {
        super();
    }

    public static InformHLevelCompression getInstance() {
        synchronized (InformHLevelCompression.class) {
            if (s_protocol == null) {
                s_protocol = new InformHLevelCompression();
            }
            return s_protocol;
        }
    }

    public void recycle() {
    }

    /**
     * Outgoing only; nothing is read back for this message.
     */
    public void readBuffer(BufferMgr m) {
    }

    public void writeBuffer(BufferMgr m) {
        // The whole payload is this single boolean.
        m.write(m_isEncrypted);
    }

    public String toString() {
        ResourceMgr rm = ResourceMgr.getInstance();

        // the following are to circumvent the fact that
        // rm.getResourceString takes strings, not booleans
        ArrayList list = ArrayListStringBufferPool.getInstance();
        StringBuffer tmp = StringBufferPool.getInstance();
        String falseStmt = rm.getResourceString("false.stmt");
        String trueStmt = rm.getResourceString("true.stmt");
        if (m_isEncrypted)
            tmp.append(trueStmt);
        else
            tmp.append(falseStmt);

        list.add(tmp);
        // The resource text takes string arguments, so the flag is passed in as the localized true
        // or false word.
        String s = rm.getResourceString("inform.encrypt.mode", list);

        ArrayListStringBufferPool.recycle(list);
        StringBufferPool.recycle(tmp);

        return s;
    }

    public int getId() {
        return 243;
    }

    /**
     * set to true to start compression with H encryption
     *
     * @param s true to start compression with H encryption
     */
    public void setEncrypted(boolean s) {
        m_isEncrypted = s;
    }
}
