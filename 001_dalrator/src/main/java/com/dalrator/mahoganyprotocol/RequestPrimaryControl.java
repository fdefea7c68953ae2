package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.resmgr.ResourceMgr;

/**
 * Message to request primary control of the server.
 */
public class RequestPrimaryControl extends MahoganyProtocol {
    protected static RequestPrimaryControl  s_protocol = null;

    /**
     * Singleton.
     */
    protected RequestPrimaryControl()
        {
        }
        
    /**
     * Provides an instance of this class.
     * @return RequestPrimaryControl Instance object.
     */
    public static RequestPrimaryControl getInstance()
        {
        synchronized(RequestPrimaryControl.class)
            {
            if (s_protocol == null)
                s_protocol = new RequestPrimaryControl();

            return s_protocol;
            }
        }

    public synchronized void recycle()
        {
        
        }

    public int getId()
        {
        return 0xD3;
        }

    public  void readBuffer(BufferMgr buffer)
        {
        /*
         * Nothing to read from the buffer since this is not done by client.
         */
        }

    public void writeBuffer(BufferMgr buffer)
        {
        buffer.write((byte)0); // send a zero...
        }
        
    public String toString()
        {
        ResourceMgr mrgr = ResourceMgr.getInstance();
        return mrgr.getResourceString("request.primary.control");
        }

}
