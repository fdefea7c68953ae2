/*
 * Decodes a single packed int of graphics flags into bit fields: bit 0 blinking, bit 1 swap, bits
 * 2 to 4 and 5 to 7 primary and secondary select values, and bits 8 to 9 a 4bpp color index.
 * readBuffer stores the int for the accessors, and the select values are turned into offsets
 * through a fixed table. readBufferForSendingToNative instead copies the four raw bytes after a
 * command byte set by putCommand.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class SpecialGraphicsBit extends MahoganyProtocol {

	public static final int BLINKING_TEXT_SHIFT = 0;
	public static final int BLINKING_TEXT_MASK = 0x1;

	public static final int SWAP_SHIFT = 1;
	public static final int SWAP_MASK = 0x1;

	public static final int PRIMARY_SELECT_SHIFT = 2;
	public static final int PRIMARY_SELECT_MASK = 0x7;

	public static final int SECONDARY_SELECT_SHIFT = 5;
	public static final int SECONDARY_SELECT_MASK = 0x7;

	public static final int BPP4_COLOR_INDEX_SHIFT = 8;
	public static final int BPP4_COLOR_INDEX_MASK = 0x3;

	/**
	 * Eight entries, one for each 3-bit select value, so a masked select value can never index
	 * outside the table.
	 */
	public static final int [] CHARCTER_MAP_OFFSET = {0x0000, 0x0200, 0x0400, 0x0600, 0x0100, 0x0300, 0x0500, 0x0700};

	protected static SpecialGraphicsBit s_protocol = null;

	protected int m_value;

	protected byte m_cmdId;
	protected int m_dataSize;
	protected byte[] m_dataType;

	protected SpecialGraphicsBit() {
		m_value = 0;

		// One command byte plus four payload bytes; the array has spare room.
		m_dataSize = 5; // including command Id
		m_dataType = new byte[8];
	}

	public static SpecialGraphicsBit getInstance() {
		synchronized (SpecialGraphicsBit.class) {
			if (s_protocol == null) {
				s_protocol = new SpecialGraphicsBit();
			}

			return s_protocol;
		}
	}

	public void recycle() {
	}

	public void readBuffer(BufferMgr buffer) {

		// The whole packet is one int and every accessor derives its field from it on demand.
		this.m_value = buffer.readInt();
	}

	public void readBufferForSendingToNative(BufferMgr buffer) {
		int dataIdx = 1; // add 1 for cmdId

		while( dataIdx < m_dataSize) {
			// The raw bytes are copied in wire order without being interpreted as an int.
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
		StringBuffer sbValue = Helper.formatToHex(m_value);
		ArrayList params = ArrayListStringBufferPool.getInstance();

		params.add(sbValue);

		String res = rm.getResourceString("special.graphics.bit", params);

		ArrayListStringBufferPool.recycle(params);
		StringBufferPool.recycle(sbValue);

		return res;
	}

	public int getId() {
		return 235;
	}

	public boolean isBlinkingText() {
		return (((m_value >> BLINKING_TEXT_SHIFT) & BLINKING_TEXT_MASK) != 0);
	}

	public boolean isSwapping() {
		return (((m_value >> SWAP_SHIFT) & SWAP_MASK) != 0);
	}

	public int getPrimarySelectValue() {
		// Value 0x0C shifted right by 2 is 3, and masking with 7 keeps 3.
		return ((m_value >> PRIMARY_SELECT_SHIFT) & PRIMARY_SELECT_MASK);
	}

	public int getSecondarySelectValue() {
		return ((m_value >> SECONDARY_SELECT_SHIFT) & SECONDARY_SELECT_MASK);
	}

	public int getPrimarySelectOffset() {
		// Value 0x0C gives select value 3, which maps to offset 0x0600.
		return CHARCTER_MAP_OFFSET[getPrimarySelectValue()];
	}

	public int getSecondarySelectOffset() {
		// Value 0xA0 shifted right by 5 is 5, which maps to offset 0x0300.
		return CHARCTER_MAP_OFFSET[getSecondarySelectValue()];
	}

	public int getBPP4ColorIndex() {
		// Value 0x200 shifted right by 8 and masked with 3 gives index 2; the result is always 0
		// to 3.
		return (((m_value >> BPP4_COLOR_INDEX_SHIFT) & BPP4_COLOR_INDEX_MASK));
	}	
}
