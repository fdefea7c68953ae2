package com.dalrator.tap;

import com.dalrator.buffer.Buffers;
import com.dalrator.buffer.LittleEndianBufferMgr;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.kvm.LogWriter;
import com.dalrator.mahogany.CConn;
import com.dalrator.rdr.OutStream;
import com.dalrator.resmgr.ResourceMgr;

/**
 * This class sends messages to the KH.
 */
public class KHTapMsgSender
{
	/** Sending String */
	public static final String SENDING_STRING = ResourceMgr.getInstance().
		getResourceString(
			"sending.stmt") + " ";
	/** LogWriter */
	protected static LogWriter s_logger = new LogWriter(KHTapMsgSender.class.getName());

	/** CConn */
	protected CConn m_cconn;
	/** Output Stream */
	protected OutStream m_os;



	/**
	 * Keeps the connection's TAP output stream. If it is null, every send is dropped.
	 */
	public KHTapMsgSender(CConn cconn)
	{
		// Initialize
		m_cconn = cconn;
		m_os = m_cconn.getTapOS();
	}

	/**
	 * After this call, sends are dropped without error because the stream is null.
	 */
	public void resetConn()
	{
		m_cconn = null;
		m_os = null;
	}



	/**
	 * This method sends a dialog initialization request <P>
	 * 
	 * This message is sent when a dialog is be initialized.
	 */
	public void sendDialog(long lDialog)
	{
		sendTapHeader(64, lDialog);
	}
	public void sendTapHeader(int event)
	{
		sendTapHeader(event, 0L);
	}
	/**
	 * Header-only message: the payload size is always 0.
	 */
	public void sendTapHeader(
		int event,
		long paramData)
	{
		KHTapHeader header = new KHTapHeader(event, 0, paramData);
		sendMessage(header);
	}
	public void sendVersion(
		String productVersionStr,
		short major,
		short minor,
		int buildNumber)
	{
		// Create version message struct
		TapKHVersion version = TapKHVersion.getInstance();
		version.setVersion(productVersionStr);
		version.SetMajorVersion(major);
		version.SetMinorVersion(minor);
		version.SetBuildNumber(buildNumber);
		// Send Message
		sendMessage(version);
		// Recycle message
		version.recycle();
	}
	public void sendDeviceDiscovery(String supportedDevices)
	{
		// Create Device discovery message and load w/ devices supoprted
		TapKHDeviceDiscovery discoveryMsg = TapKHDeviceDiscovery.getInstance();
		discoveryMsg.setDevices(supportedDevices);
		// Send Message
		sendMessage(discoveryMsg);
		// Recycle message
		discoveryMsg.recycle();
	}



	protected void logSendMessage(KHTapProtocol msg)
	{
		// The check comes first, so the message text is built only when info logging is on.
		if (s_logger.isInfoLoggingEnabled())
		{
			StringBuffer strBuf = StringBufferPool.getInstance(SENDING_STRING);
			strBuf.append(msg.toString());
			s_logger.info(strBuf.toString());
			StringBufferPool.recycle(strBuf);
		}
	}

	/**
	 * Every call encodes into the one shared buffer Buffers.m_kHTapOutBuffer. The lock on this
	 * sender keeps its own calls from overwriting each other.
	 */
	public synchronized void sendMessage(KHTapProtocol msg)
	{
		logSendMessage(msg);

		LittleEndianBufferMgr bufMgr = new LittleEndianBufferMgr(Buffers.m_kHTapOutBuffer);
		msg.write(bufMgr);
		sendMessage(
			bufMgr.getBuffer(),
			bufMgr.getOffset());
	}
	/**
	 * Here offset is the encoded length: bytes 0 to offset - 1 are sent.
	 */
	public synchronized void sendMessage(
		byte[] buf,
		int offset)
	{
		sendMessage(
			m_os,
			buf,
			offset);
	}
	protected synchronized void sendMessage(
		OutStream os,
		byte[] buf,
		int offset)
	{
		// Failures are only logged and never rethrown, so callers cannot tell whether a message
		// was sent.
		try
		{
			// Make sure that there is a stream
			if (os != null)
			{
				// Send message
				os.write(
					buf,
					0,
					offset);
			}
		}
		catch (Throwable t)
		{
			// Error with sending message
			if (s_logger.isErrorLoggingEnabled())
			{
				s_logger.error("Error occured writing output to socket:");
				s_logger.error(t);
			}
		}
	}
}
