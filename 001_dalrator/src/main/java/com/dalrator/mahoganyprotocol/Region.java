/*
 * Pooled rectangle of four 16-bit values, x, y, width and height, read from and written to the
 * buffer in that same order so a written region reads back identically. getInstance pops a
 * recycled object from a static stack of up to 10, or creates one, and sets all four fields.
 * recycle pushes the object back unless the stack is full, in which case it is dropped.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;

public class Region extends DataType {
	
	public static final int POOL_SIZE = 10;
	protected static Region[] s_pool = new Region[POOL_SIZE];
	protected static int s_poolCount = 0;

	protected short m_x;
	protected short m_y;
	protected short m_width;
	protected short m_height;

	protected Region() {}
	
	public static Region getInstance() {
		// Same as asking for a region with all four values zero.
		return getInstance((short)0, (short)0, (short)0, (short)0);
	}
	public static Region getInstance(short x, short y, short width, short height) {
		Region obj;
		synchronized(Region.class) {
			if (s_poolCount == 0) {
				obj = new Region();
			} else {
				s_poolCount--;
				obj = s_pool[s_poolCount];
				s_pool[s_poolCount] = null;
			}

			obj.m_x = x;
			obj.m_y = y;
			obj.m_width = width;
			obj.m_height = height;
		}
		
		return obj;
	}

	public void recycle() {
		synchronized (Region.class) {
			// Past ten pooled regions, further recycled objects are left for garbage collection.
			if (s_poolCount < POOL_SIZE) {
				s_pool[s_poolCount] = this;
				s_poolCount++;
			}
		}
	}

	public void readBuffer(BufferMgr buffer) {
	    m_x = buffer.readShort();
	    m_y = buffer.readShort();
	    m_width = buffer.readShort();
	    m_height = buffer.readShort();
	}

	public void writeBuffer(BufferMgr buffer) {
	    buffer.write(m_x);
	    buffer.write(m_y);
	    buffer.write(m_width);
	    buffer.write(m_height);
	}
	
	public short getX() {
		return m_x;
	}

	public void setX(short x) {
		m_x = x;
	}

	public short getY() {
		return m_y;
	}

	public void setY(short y) {
		m_y = y;
	}
	
	public short getWidth() {
		return m_width;
	}

	public void setWidth(short width) {
		m_width = width;
	}

	public short getHeight() {
		return m_height;
	}

	public void setHeight(short height) {
		m_height = height;
	}
}
