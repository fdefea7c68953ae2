/*
 * Outgoing request with no fields: writeBuffer emits a single zero byte, readBuffer consumes
 * nothing, and toString returns the fixed "relinquish.full.control" resource text. One shared
 * instance is created lazily and never reset, since it holds no state.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.resmgr.ResourceMgr;

public class RelinquishFullControl extends MahoganyProtocol {

	static protected RelinquishFullControl s_protocol = null;

	protected RelinquishFullControl() {}

	static public RelinquishFullControl getInstance() {
		synchronized(RelinquishFullControl.class) {
			if (s_protocol == null) {
				s_protocol = new RelinquishFullControl();
			}
			return s_protocol;
		}
	}

	public void recycle() {
	}

	public void readBuffer(BufferMgr buffer) {
	}

	public void writeBuffer(BufferMgr buffer) {
		buffer.write((byte)0);
	}

	public String toString() {
		return ResourceMgr.getInstance().getResourceString("relinquish.full.control");
	}

	public int getId() {
		return 215;
	}

}
