/*
 * Singleton header-only message with id 127, returned as a KHHeader; it adds no fields of its own
 * and recycle keeps the single instance.
 */
package com.dalrator.mahoganyprotocol;

/**
 * protocol for warning the other end about a client disconnect
 */
public class KHClientDisconnectWarning extends KHHeader {
    protected static KHClientDisconnectWarning s_protocol = null;

    protected KHClientDisconnectWarning() {
        super();
        setId(127);
    }

    public static KHHeader getInstance() {
        synchronized (KHListen.class) {
            if (s_protocol == null) {
                s_protocol = new KHClientDisconnectWarning();
            }
            return s_protocol;
        }
    }

    public void recycle() {
    }
}
