/*
 * Base message type whose recycle, write and read do nothing unless a subclass overrides them.
 */
package com.dalrator.tap;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.rdr.JavaInStream;

public class KHTapProtocol
{
	protected KHTapProtocol()
	{
		// Prevent instantiation
	}
	public void recycle()
	{
	}

	public void write(BufferMgr out)
	{
	}

	public void read(JavaInStream in)
	{
	}
}
