/*
 * Singleton header-only message with id 133 and endpoint 3; it carries no fields beyond the
 * header, and the same instance is returned on every call.
 */
package com.dalrator.mahoganyprotocol;

public class KHDisconnectStorageRequest extends KHHeader {
    protected static KHDisconnectStorageRequest s_protocol = null;

    protected KHDisconnectStorageRequest() {
        super();
        setId(133);
        setEndPoint(3);
    }

    public static KHHeader getInstance() {
        synchronized (KHDisconnectStorageRequest.class) {
            if (s_protocol == null) {
                s_protocol = new KHDisconnectStorageRequest();
            }
            return s_protocol;
        }
    }

    public void recycle() {
    }
}
