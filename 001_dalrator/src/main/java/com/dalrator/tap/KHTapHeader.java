/*
 * Carries the three fields common to every message: an event value, a payload byte count and a
 * long of event data. read and ReadHeader load them from a stream, write and WriteHeader emit
 * them, and setHeader copies them from another header. Subclasses pass their event and payload
 * size to the constructor.
 */
package com.dalrator.tap;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.rdr.JavaInStream;
import com.dalrator.rdr.JavaOutStream;

public class KHTapHeader
	extends KHTapProtocol
{
	protected static KHTapHeader s_protocol;
	/** Event Value */
	protected int m_event;
	/** count bytes payload */
	protected int m_cbyPayload;
	/** Event-related data */
	protected long m_paramData;



	public KHTapHeader()
	{
		this(0, 0);
	}
	public KHTapHeader(
		int event,
		int cbyPayload)
	{
		this(
			event,
			cbyPayload,
			0);
	}
	public KHTapHeader(
		int event,
		int cbyPayload,
		long lParamData)
	{
		m_event = event;
		m_cbyPayload = cbyPayload;
		m_paramData = lParamData;
	}

	public void ReadHeader(JavaInStream in)
	{
		// The read order int, int, long must match the order write emits, or every later field is
		// misread.
		m_event = in.readInt();
		m_cbyPayload = in.readInt();
		m_paramData = in.readLong();
	}
	public void read(JavaInStream in)
	{
		ReadHeader(in);
	}

	public void WriteHeader(JavaOutStream out)
	{
		write(out);
	}
	public void write(BufferMgr out)
	{
		out.write(m_event);
		out.write(m_cbyPayload);
		out.write(m_paramData);
	}

	public int getEvent()
	{
		return m_event;
	}
	public void setEvent(int lVal)
	{
		m_event = lVal;
	}
	public int getPayloadSize()
	{
		return m_cbyPayload;
	}
	public void setPayloadSize(int lVal)
	{
		m_cbyPayload = lVal;
	}
	public long getParamData()
	{
		return m_paramData;
	}
	public void setParamData(long lVal)
	{
		m_paramData = lVal;
	}
	public void setHeader(KHTapHeader header)
	{
		// Copies all three fields as they are; the payload size is not recomputed for this
		// object's type.
		m_event = header.m_event;
		m_cbyPayload = header.m_cbyPayload;
		m_paramData = header.m_paramData;
	}
}
