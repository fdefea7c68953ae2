/*
 * Singleton message with id 248 that announces native protocol support; writeBuffer sends one zero
 * byte as its body and readBuffer consumes nothing, so the message carries no fields.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.resmgr.ResourceMgr;

/**
 * this message tells the other end that native protocol is supported.
 */
public class InformNativeCapable extends MahoganyProtocol {

    protected static InformNativeCapable s_protocol = null;

    protected InformNativeCapable() {
    }

    public static InformNativeCapable getInstance() {
        synchronized (InformNativeCapable.class) {
            if (s_protocol == null) {
                s_protocol = new InformNativeCapable();
            }
            return s_protocol;
        }
    }

    public int getId() {
        return 248;
    }

    public void readBuffer(BufferMgr m) {
    }

    public void recycle() {
    }

    public String toString() {
        return ResourceMgr.getInstance().getResourceString("inform.native.capable");
    }

    public void writeBuffer(BufferMgr m) {
        // The body is this one zero byte; no other field is read or set anywhere in the class.
        m.write((byte) 0);
    }
}
