/*
 * Parses a packet made of a count-prefixed list of attribute entries followed by a count-prefixed
 * list of palette entries, in one of two modes. readBuffer fills the pooled Attribute and Palette
 * objects that getInstance allocates and recycle releases, so getInstance must run again after any
 * recycle before the next read. readBufferForSendingToNative instead packs the raw bytes into
 * m_dataType after a command byte set by putCommand, and getDataToNative and getDataSizeToNative
 * expose that block. In both modes a count above capacity is clamped, and the surplus entries are
 * still consumed so the stream stays aligned.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/**
 * SetPalette corresponds to Mahogany sSetPalette packet.  This class is a singleton
 * class and should be used during <i>read</i> ONLY.
 */
public class SetPalette extends MahoganyProtocol {
	protected static SetPalette s_protocol = null;

	/**
	 * Entries beyond m_attributeSize hold values from an earlier read or are freshly pooled, so
	 * callers should iterate only up to getAttributeSize.
	 */
	protected Attribute m_attributeSet[];
	protected short m_attributeSize;
	protected Palette m_paletteSet[];
	protected short m_palleteSize;

	public final static int AttrSize = 64;
	public final static int PalatteSize = 256;

	protected byte m_cmdId;
	protected int m_dataSize;
	protected byte m_dataType[];

	protected SetPalette() {
		m_dataSize = 325;
		// The largest packed block is 1 + 2 + 64*2 + 2 + 256*4 = 1157 bytes, which fits in 1160.
		m_dataType = new byte[1160];
	}
	/**
	 * @return Single instance of SetPalette
	 */
	public static SetPalette getInstance() {
		// Each call replaces both arrays with newly pooled entries and resets both sizes to full
		// capacity (256 palettes, 64 attributes).
		synchronized (SetPalette.class) {
			if (s_protocol == null) {
				s_protocol = new SetPalette();
			}

			s_protocol.m_paletteSet = new Palette[PalatteSize];
			s_protocol.m_palleteSize = (short) s_protocol.m_paletteSet.length;
			s_protocol.m_attributeSet = new Attribute[AttrSize];
			s_protocol.m_attributeSize = (short) s_protocol.m_attributeSet.length;

			for (int i = 0; i < s_protocol.m_palleteSize; i++) {
				s_protocol.m_paletteSet[i] = Palette.getInstance();
			}

			for (int i = 0; i < s_protocol.m_attributeSize; i++) {
				s_protocol.m_attributeSet[i] = Attribute.getInstance();
			}

			return s_protocol;
		}
	}

	public void recycle() {
		synchronized (SetPalette.class) {
			for (int i = 0; i < m_paletteSet.length; i++) {
				m_paletteSet[i].recycle();
			}
			
			for (int i = 0; i < m_attributeSet.length; i++) {
				m_attributeSet[i].recycle();
			}

			// After this the arrays are null, so readBuffer or getPaletteSet would fail until
			// getInstance is called again.
			m_paletteSet = null;
			m_attributeSet = null;
		}
	}

	public void readBuffer(BufferMgr buffer) {

		short attributeCount = buffer.readShort();
		// A count of 70 against capacity 64 stores 64 entries and sends the remaining 6 to the
		// throwaway instance below.
		m_attributeSize = boundedCount(attributeCount, m_attributeSet.length);
		for (int i = 0; i < m_attributeSize; i++) {
			m_attributeSet[i].readBuffer(buffer);
		}
		if (attributeCount > m_attributeSize) {
			// One scratch entry is reused for every surplus record only to advance the buffer,
			// then recycled.
			Attribute extra = Attribute.getInstance();
			for (int i = m_attributeSize; i < attributeCount; i++) {
				extra.readBuffer(buffer);
			}
			extra.recycle();
		}

		short paletteCount = buffer.readShort();
		m_palleteSize = boundedCount(paletteCount, m_paletteSet.length);
		for (int i = 0; i < m_palleteSize; i++) {
			m_paletteSet[i].readBuffer(buffer);
		}
		if (paletteCount > m_palleteSize) {
			Palette extra = Palette.getInstance();
			for (int i = m_palleteSize; i < paletteCount; i++) {
				extra.readBuffer(buffer);
			}
			extra.recycle();
		}
	}

	private static short boundedCount(short count, int capacity) {
		// A negative count yields 0; the surplus loops in both read methods then run no iterations
		// because count is not above 0.
		if (count < 0) {
			return 0;
		}
		return (short) Math.min(count, capacity);
	}

	public void readBufferForSendingToNative(BufferMgr buffer) {
		int dataIdx = 1; // skip command Id
		
		byte tempLoByte = buffer.readByte();
		byte tempHiByte = buffer.readByte();
		// Little-endian: low byte 0x40 and high byte 0x01 give 0x0140 = 320, which boundedCount
		// then clamps to 64.
		short attributeCount = (short)((tempLoByte & 0xff) | ((tempHiByte & 0xff) << 8));
		m_attributeSize = boundedCount(attributeCount, AttrSize);
		// The clamped count, not the one received, is written back, so the packed block always
		// matches the data that follows it.
		m_dataType[dataIdx] = (byte)(m_attributeSize & 0xff);
		m_dataType[dataIdx+1] = (byte)((m_attributeSize >> 8) & 0xff);
		dataIdx += 2;
		
		// Each attribute entry occupies 2 bytes here and each palette entry 4 bytes below.
		for (int i = 0; i < (m_attributeSize*2); i++) {
			m_dataType[dataIdx+i] = buffer.readByte();
		}
		// Surplus attribute bytes are read and dropped so that the palette count is taken from the
		// correct position.
		for (int i = m_attributeSize*2; i < (attributeCount*2); i++) {
			buffer.readByte();
		}
		dataIdx += m_attributeSize*2;
		
		tempLoByte = buffer.readByte();
		tempHiByte = buffer.readByte();
		short paletteCount = (short)((tempLoByte & 0xff) | ((tempHiByte & 0xff) << 8));
		m_palleteSize = boundedCount(paletteCount, PalatteSize);
		m_dataType[dataIdx] = (byte)(m_palleteSize & 0xff);
		m_dataType[dataIdx+1] = (byte)((m_palleteSize >> 8) & 0xff);
		dataIdx += 2;
		
		for (int i = 0; i < (m_palleteSize*4); i++) {
			m_dataType[dataIdx+i] = buffer.readByte();
		}
		// Surplus palette bytes are drained so that the next packet starts at the right offset.
		for (int i = m_palleteSize*4; i < (paletteCount*4); i++) {
			buffer.readByte();
		}
		
		// command Id, two 2-byte counts, plus attribute and palette data
		m_dataSize = m_attributeSize*2+m_palleteSize*4+5;
	}
	
	/**
	 * Index 0 is written only by putCommand, so it can be called before or after
	 * readBufferForSendingToNative.
	 */
	public byte[] getDataToNative() { return m_dataType; }
	
	public int getDataSizeToNative() { return m_dataSize; }
	
	public void putCommand(int cmdid) { m_dataType[0] = (byte)cmdid; }
	
	public void writeBuffer(BufferMgr buffer) {
		
	}

	public String toString() {
		ResourceMgr rm = ResourceMgr.getInstance();
		StringBuffer sbPalleteSize = StringBufferPool.getInstance();
		// Palette size is added first and attribute size second; this order must match the
		// placeholders in the set.palette resource.
		sbPalleteSize.append(m_palleteSize);
		ArrayList params = ArrayListStringBufferPool.getInstance();

		params.add(sbPalleteSize);

		StringBuffer sbAttrSize = StringBufferPool.getInstance();
		sbAttrSize.append(m_attributeSize);
		params.add(sbAttrSize);

		String res = rm.getResourceString("set.palette", params);
		
		ArrayListStringBufferPool.recycle(params);
		StringBufferPool.recycle(sbPalleteSize);
		StringBufferPool.recycle(sbAttrSize);


		return res;
	}

	public int getId() {
		return 230;
	}

	/**
	 * Get the pallete set
	 * @return Returns pallete set
	 */
	public Palette[] getPaletteSet() {
		return m_paletteSet;
	}

	/**
	 * Returns the size of the pallete set
	 * @return Size of the pallete set
	 */
	public short getPaletteSize() {
		return m_palleteSize;
	}
	
	/**
	 * Get the Attribute set
	 * @return Returns Attribute set
	 */
	public Attribute[] getAttributeSet() {
		return m_attributeSet;
	}

	/**
	 * Returns the size of the Attribute set
	 * @return Size of the Attribute set
	 */
	public short getAttributeSize() {
		return m_attributeSize;
	}
}
