package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.resmgr.ResourceMgr;

/**
 * Message to request the vesa mode.
 */
public class RequestVesaMode extends MahoganyProtocol {
    protected static RequestVesaMode s_protocol = null;

    /**
     * Singleton.
     */
    protected RequestVesaMode()
        {
        }
        
    /**
     * Provides an instance of this class.
     * @return RequestVesaMode Instance object.
     */
    public static RequestVesaMode getInstance()
        {
        synchronized(RequestVesaMode.class)
            {
            if (s_protocol == null)
                s_protocol = new RequestVesaMode();

            return s_protocol;
            }
        }

    public void recycle()
        {
        
        }

    public int getId()
        {
        return 0xF1;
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
        return mrgr.getResourceString("request.vesa.mode");
        }

}
