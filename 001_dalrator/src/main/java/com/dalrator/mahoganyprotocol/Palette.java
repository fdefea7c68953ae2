/*
 * Pooled holder for one palette entry: an offset byte and three value bytes. getInstance takes an
 * object from a static stack of up to 300 recycled entries, or creates one when the stack is
 * empty, and zeroes all four fields. recycle pushes the object back, or lets it go when the stack
 * is full. readBuffer decodes four bytes into the fields.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;

public class Palette extends DataType {
	
	public static final int POOL_SIZE = 300;
	protected static Palette[] s_pool = new Palette[POOL_SIZE];
	protected static int s_poolCount = 0;

	protected byte m_offset;
	protected byte m_loValue;
	protected byte m_midValue;
	protected byte m_hiValue;

	protected Palette() {}
	
	public static Palette getInstance() {
		Palette obj;
		synchronized(Palette.class) {
			// Pops from the top of the stack and clears the slot, so the pool keeps no reference
			// to an object in use.
			if (s_poolCount == 0) {
				obj = new Palette();
			} else {
				s_poolCount--;
				obj = s_pool[s_poolCount];
				s_pool[s_poolCount] = null;
			}

			obj.m_offset = 0;
			obj.m_hiValue = 0;
			obj.m_midValue = 0;
			obj.m_loValue = 0;
		}
		
		return obj;
	}
	
	public void recycle() {
		synchronized (Palette.class) {
			if (s_poolCount < POOL_SIZE) {
				s_pool[s_poolCount] = this;
				s_poolCount++;
			}
		}
	}
	public void readBuffer(BufferMgr buffer) {
	    // Wire order is offset, hi, mid, lo, which differs from the declaration order of the
	    // fields.
	    m_offset = buffer.readByte();
	    m_hiValue = buffer.readByte();
	    m_midValue = buffer.readByte();
	    m_loValue = buffer.readByte();
	}

	public void writeBuffer(BufferMgr buffer) {
	}

	public byte getOffset() {
		return m_offset;
	}

	public void setOffset(byte offset) {
		m_offset = offset;
	}

	public byte getLoValue() {
		return m_loValue;
	}

	public void setLoValue(byte loValue) {
		m_loValue = loValue;
	}
	
	public byte getMidValue() {
		return m_midValue;
	}

	public void setMidValue(byte midValue) {
		m_midValue = midValue;
	}
	
	public byte getHiValue() {
		return m_hiValue;
	}

	public void setHiValue(byte hiValue) {
		m_hiValue = hiValue;
	}
}
