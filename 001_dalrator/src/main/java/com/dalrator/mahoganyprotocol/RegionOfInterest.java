/*
 * Outgoing message carrying two 64-bit values, an X and a Y region word. getInstance returns one
 * shared object and resets both to zero on every call. Callers therefore obtain the instance, set
 * the values with setRegionX and setRegionY, then call writeBuffer, which writes X followed by Y.
 * Nothing is decoded on receipt, and toString prints the resource heading followed by both values
 * in hex.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

public class RegionOfInterest extends MahoganyProtocol {

	public static final long DEFAULT_VALUE = 0x00000000;
	/**
	 * The int literal 0xFFFFFFFF is -1, so widened to long this constant is -1L with all 64 bits
	 * set.
	 */
	public static final long ALL_ON_VALUE = 0xFFFFFFFF;

	static protected RegionOfInterest s_protocol = null;

	protected long m_areaOfInterestX;
	protected long m_areaOfInterestY;

	protected RegionOfInterest() {}

	static public RegionOfInterest getInstance() {
		synchronized(RegionOfInterest.class) {
			if (s_protocol == null) {
				s_protocol = new RegionOfInterest();
			}

			// Reset here rather than in recycle, so values set for an earlier message never carry
			// over to the next caller of getInstance.
			s_protocol.m_areaOfInterestX = 0;
			s_protocol.m_areaOfInterestY = 0;

			return s_protocol;
		}
	}

	public void recycle() {
	}

	public void readBuffer(BufferMgr buffer) {
	}

	public void writeBuffer(BufferMgr buffer) { 
		buffer.write(m_areaOfInterestX);
		buffer.write(m_areaOfInterestY);
	}

	public String toString() {
		ResourceMgr rm = ResourceMgr.getInstance();

		StringBuffer sb = StringBufferPool.getInstance(rm.getResourceString("region.of.interest"));

		{ // x
			sb.append("\n[x]: ");
			StringBuffer newContent = Helper.formatToHex(m_areaOfInterestX);
			sb.append(newContent);
			StringBufferPool.recycle(newContent);
		}

		{ // y
			sb.append("\n[y]: ");
			StringBuffer newContent = Helper.formatToHex(m_areaOfInterestY);
			sb.append(newContent);
			StringBufferPool.recycle(newContent);
		}

		// Need to copy out so that recycle works properly
		String result = sb.toString();

		// After instantiating... recycle everything
		StringBufferPool.recycle(sb);

		return result;
	}

	public int getId() {
		return 249;
	}

	public void setRegionX(long x) {
		m_areaOfInterestX = x;
	}

	public void setRegionY(long y) {
		m_areaOfInterestY = y;
	}
}
