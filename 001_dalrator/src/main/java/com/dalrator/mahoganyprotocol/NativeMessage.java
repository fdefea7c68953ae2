/*
 * Decodes a message whose only content is a 32-bit length and renders that length through the
 * "native.message" resource. getInstance always returns the same lazily created object, and
 * readBuffer overwrites the length. The value seen by getLength or toString is therefore the one
 * from the most recent read.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class NativeMessage extends MahoganyProtocol {

	static protected NativeMessage s_protocol = null;
	
	protected int m_length = 0;
	
	protected NativeMessage() {}

	static public NativeMessage getInstance() {
		synchronized(NativeMessage.class) {
			if (s_protocol == null) {
				s_protocol = new NativeMessage();
			}
			return s_protocol;
		}
	}

	public int getId() {
		return 248;
	}
		
	public void readBuffer(BufferMgr buffer) {
		m_length = buffer.readInt();
	}

	public void recycle() {
	}
	
	public String toString() {
		ResourceMgr rm = ResourceMgr.getInstance();
		
		ArrayList resKeys = ArrayListStringBufferPool.getInstance();
		
		// Holds the length read by readBuffer, the only value passed to the template.
		StringBuffer keyCode = Helper.valueOf(m_length);
		resKeys.add(keyCode);
		
		String result = rm.getResourceString("native.message", resKeys);
		
		StringBufferPool.recycle(keyCode);
		ArrayListStringBufferPool.recycle(resKeys);
		return result;
	}

	public void writeBuffer(BufferMgr buffer) {
	}

	public int getLength() {
		return m_length;
	}
}
