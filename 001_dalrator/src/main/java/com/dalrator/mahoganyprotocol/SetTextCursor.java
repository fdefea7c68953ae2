/*
 * Decodes a four-byte packet holding cursor X, cursor Y, a start line and a stop line, each an
 * unsigned byte. readBuffer keeps them as ints for the getters and toString, while
 * readBufferForSendingToNative copies the same four bytes unchanged after a command byte placed by
 * putCommand. The single shared instance is never reset between packets, so its fields keep the
 * last values read.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class SetTextCursor extends MahoganyProtocol {
	protected static SetTextCursor s_protocol = null;

	protected int m_cursorX;
	protected int m_cursorY;
	protected int m_startLine;
	protected int m_stopLine;

	protected byte m_cmdId;
	protected int m_dataSize;
	protected byte[] m_dataType;

	protected SetTextCursor() {
		m_cursorX = 0;
		m_cursorY = 0;
		m_startLine = 0;
		m_stopLine = 0;

		// One command byte plus the four payload bytes; the array is larger than needed.
		m_dataSize = 5; // including command Id
		m_dataType = new byte[8];
	}

	public static SetTextCursor getInstance() {
		synchronized (SetTextCursor.class) {
			if (s_protocol == null) {
				s_protocol = new SetTextCursor();
			}

			return s_protocol;
		}
	}

	public void recycle() {
	}

	public void readBuffer(BufferMgr buffer) {


		// Masking with 0xFF turns a signed byte such as -1 into 255, so every field lies in
		// 0..255.
		this.m_cursorX = (((int) buffer.readByte()) & 0x00FF);
		this.m_cursorY = (((int) buffer.readByte()) & 0x00FF);
		this.m_startLine = (((int) buffer.readByte()) & 0x00FF);
		this.m_stopLine = (((int) buffer.readByte()) & 0x00FF);
		
		// Swapping keeps startLine no greater than stopLine: start 14 and stop 12 become start 12
		// and stop 14.
		if (m_stopLine < m_startLine) {
			int temp = m_stopLine;
			m_stopLine = m_startLine;
			m_startLine = temp;
		}
		
		
	}

	public void readBufferForSendingToNative(BufferMgr buffer) {
		int dataIdx = 1; // add 1 for cmdId

		// Copies indexes 1 through 4 in wire order; unlike readBuffer, there is no masking and no
		// start/stop swap.
		while( dataIdx < m_dataSize) {
			m_dataType[dataIdx] = buffer.readByte();
			dataIdx++;
		}
	}

	public byte[] getDataToNative() {
		return m_dataType;
	}

	public int getDataSizeToNative() {
		return m_dataSize;
	}

	public void putCommand(int cmdid) {
		m_dataType[0] = (byte)cmdid;
	}
	
	public void writeBuffer(BufferMgr buffer) {

	}

	public String toString() {
		ResourceMgr rm = ResourceMgr.getInstance();
		StringBuffer sbCursorX = Helper.formatToHex(m_cursorX);
		ArrayList params = ArrayListStringBufferPool.getInstance();

		params.add(sbCursorX);

		StringBuffer sbCursorY = Helper.formatToHex(m_cursorY);
		params.add(sbCursorY);

		StringBuffer sbStartLine = Helper.formatToHex(m_startLine);
		params.add(sbStartLine);

		StringBuffer sbStopLine = Helper.formatToHex(m_stopLine);
		params.add(sbStopLine);

		String res = rm.getResourceString("set.text.cursor", params);

		ArrayListStringBufferPool.recycle(params);
		StringBufferPool.recycle(sbCursorX);
		StringBufferPool.recycle(sbCursorY);
		StringBufferPool.recycle(sbStartLine);
		StringBufferPool.recycle(sbStopLine);


		return res;
	}

	public int getId() {
		return 234;
	}

	public int getCursorX() {
		return this.m_cursorX;
	}

	/**
	 * Only X can be overridden; the value is not limited to 0..255 as read values are.
	 */
	public void setCursorX(int x) {
		this.m_cursorX = x;
	}

	public int getCursorY() {
		return this.m_cursorY;
	}

	public int getStartLine() {
		return this.m_startLine;
	}

	public int getStopLine() {
		return this.m_stopLine;
	}
}
