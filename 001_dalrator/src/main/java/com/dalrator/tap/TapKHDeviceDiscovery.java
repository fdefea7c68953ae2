/*
 * Builds the device-discovery message from one string. getInstance returns a single shared object
 * reset to an empty device string, setDevices fills it, and write sends the header and then the
 * string's bytes.
 */
package com.dalrator.tap;

import com.dalrator.buffer.BufferMgr;

public class TapKHDeviceDiscovery extends KHTapHeader
{
    protected static TapKHDeviceDiscovery s_protocol = null;
    protected String m_devices;
    
    protected TapKHDeviceDiscovery()
    {
        super(Tap.KHTAP_DEVICE_DISCOVERY, 0);
    }
    
    public static synchronized TapKHDeviceDiscovery getInstance()
    {
        if (s_protocol == null)
        {
            s_protocol = new TapKHDeviceDiscovery();
        }

        s_protocol.m_devices = "";
        
        return s_protocol;
    }
    
    public void recycle()
    {
        super.recycle();

        m_devices = null;
    }
    
    public void setDevices(String devices)
    {
        m_devices = devices;
    }

    public void write(BufferMgr bufMgr)
    {
        // The payload size is the byte count in the platform default charset, not the char count,
        // so the header and the bytes that follow agree.
        byte[] buf = m_devices.getBytes();

        setPayloadSize(buf.length);
        
        super.write(bufMgr);
        
        bufMgr.write(buf, buf.length);
    }
	
}
