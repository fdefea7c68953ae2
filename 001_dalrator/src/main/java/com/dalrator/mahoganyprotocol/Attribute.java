/*
 * Holds an index byte and a value byte read from a protocol buffer. Instances are reused through a
 * class-wide stack of up to POOL_SIZE (100) objects. getInstance pops the newest one or creates
 * one and always zeroes both bytes; recycle pushes it back while there is room.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;

public class Attribute extends DataType
{
	public static final int POOL_SIZE = 100;
	protected static Attribute[] s_pool = new Attribute[POOL_SIZE];
	protected static int s_poolCount = 0;

	protected byte m_index;

	protected byte m_value;

	protected Attribute()
	{
	}

	public static Attribute getInstance()
	{
		synchronized (Attribute.class)
		{
			Attribute attribute;
			
			if (s_poolCount == 0)
				attribute = new Attribute();
			else
			{
				--s_poolCount;
				attribute = s_pool[s_poolCount];
				s_pool[s_poolCount] = null;
			}
			
			attribute.m_index = 0;
			attribute.m_value = 0;
			
			return attribute;
		}
	}

	public void recycle()
	{
		synchronized (Attribute.class)
		{
			// When the pool is full, the object is simply not kept.
			if (s_poolCount < POOL_SIZE)
			{
				s_pool[s_poolCount] = this;
				++s_poolCount;
			}
		}
	}

	@Override
	public void readBuffer(BufferMgr bufferMgr)
	{
		m_index = bufferMgr.readByte();
		m_value = bufferMgr.readByte();
	}

	public void writeBuffer(BufferMgr bufferMgr)
	{
	}

	public byte getIndex()
	{
		return m_index;
	}

	public void setIndex(byte index)
	{
		m_index = index;
	}

	public byte getValue()
	{
		return m_value;
	}

	public void setValue(byte value)
	{
		m_value = value;
	}
}
