/*
 * Stateless outgoing request: its body on the wire is one zero byte, nothing is read back, and
 * toString returns the "request.key.indicators" resource text. getInstance lazily creates a single
 * shared object, and recycle has nothing to release.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.resmgr.ResourceMgr;

public class RequestKeyIndicators extends MahoganyProtocol {

	static protected RequestKeyIndicators s_protocol = null;

	protected RequestKeyIndicators() {}

	static public RequestKeyIndicators getInstance() {
		synchronized(RequestKeyIndicators.class) {
			if (s_protocol == null) {
				s_protocol = new RequestKeyIndicators();
			}
			return s_protocol;
		}
	}

	public synchronized void recycle() {
	}

	public void readBuffer(BufferMgr buffer) {
	}

	public void writeBuffer(BufferMgr buffer) {
		buffer.write((byte)0);
	}

	public String toString() {
		return ResourceMgr.getInstance().getResourceString("request.key.indicators");
	}

	public int getId() {
		return 193;
	}
}
