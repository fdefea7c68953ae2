package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.resmgr.ResourceMgr;

/**
 * StandbyPower corresponds to Mahogany sStandbyPower packet.  This class is a singleton
 * class and should be used during <i>read</i> ONLY.  It only consumes the padding bytes.
 */
public class StandbyPower extends MahoganyProtocol {
	protected static StandbyPower s_protocol = null;
	
	/**
	 * The packet body is 15 padding bytes.
	 */
	public static final int PADDING_BUF_SZ = 15;
	
	protected byte m_alignBuf[] = new byte[PADDING_BUF_SZ];
	
	protected StandbyPower() {
	}
	
	/**
	 * @return Single instance of StandbyPower
	 */
	public static StandbyPower getInstance() {
		synchronized (StandbyPower.class) {
			if (s_protocol == null) {
				s_protocol = new StandbyPower();
			}
			
			return s_protocol;
		}
	}
	
	public void recycle() {
	}
	
	public int getId() {
		return 228;
	}
	
	public void readBuffer(BufferMgr buffer) {
		// The bytes are read only to advance the stream to the next packet. Their contents are
		// never inspected, and the same buffer is overwritten on every call.
		buffer.readBytes(m_alignBuf, PADDING_BUF_SZ);
	}
	
	public void writeBuffer(BufferMgr buffer) {
	}
	
	public String toString() {
		ResourceMgr rm = ResourceMgr.getInstance();

		return rm.getResourceString("standby.power");
	}
}
