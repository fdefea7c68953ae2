/*
 * Sends a disconnect message from one shared instance that has no fields of its own. writeBuffer
 * sends a single zero byte, and toString looks up a display string whose key depends on whether
 * the connection uses alt-0 text.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.resmgr.ResourceMgr;

public class StorageClientDisconnect extends MahoganyProtocol {
    protected static StorageClientDisconnect s_protocol = null;

    protected StorageClientDisconnect() {
    }

    public static StorageClientDisconnect getInstance() {
        synchronized (StorageClientDisconnect.class) {
            if (s_protocol == null) {
                s_protocol = new StorageClientDisconnect();
            }

            return s_protocol;
        }
    }

    public void recycle() {}

    public void readBuffer(BufferMgr buffer) {
    }

    public void writeBuffer(BufferMgr buffer) {
        // This one byte is the whole body, so the message is the same on every call.
        buffer.write((byte) 0x00);
    }

    public String toString() {
        ResourceMgr resMgr = ResourceMgr.getInstance();
        String str;
        if (KeyboardMgr.getInstance().getCConn().isAlt0Text())
            str = "alt.0.storage.client.disconnect";
        else
            str = "storage.client.disconnect";
        return resMgr.getResourceString(str);
    }

    public int getId() {
        return 154;
    }
}
