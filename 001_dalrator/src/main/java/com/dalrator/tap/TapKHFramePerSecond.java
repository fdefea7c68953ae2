/*
 * Writes the current-FPS message: a header declaring a fixed 16-byte payload, followed by 16 bytes
 * taken from the connection's GetFPS.
 */
package com.dalrator.tap;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.mahogany.CConn;

public class TapKHFramePerSecond extends KHTapHeader
{
    protected CConn m_cconn;
	
	public TapKHFramePerSecond(CConn c)
	{
        super(Tap.KHTAP_CURRENT_FPS,
    		Tap.PAYLOAD_SIZE_FPS,
    		0L);
        
        m_cconn = c ;
	}
	
    public void write(BufferMgr bufMgr)
	{
		super.write(bufMgr);

		bufMgr.write(m_cconn.GetFPS(), 16);
	}
}
