/*
 * Reads framed commands from a Tap connection on its own thread and turns each into an action on
 * the shared CConn, its video and keyboard/mouse handlers, or the desktop window. run keeps
 * calling ParseCommand, which reads a KHTapHeader from the input stream and dispatches on its
 * event code to one handler; codes not in the switch are ignored. Handlers with a payload read it
 * before checking control, and input, local-monitor and storage-sharing actions are dropped when
 * CConn lacks full control. Any exception ends the loop and reports the lost Tap connection to
 * CConn.
 */
package com.dalrator.tap;

import com.dalrator.hid.KhKeyboard;
import com.dalrator.hid.Mouse;
import com.dalrator.kvm.LogWriter;
import com.dalrator.mahogany.CConn;
import com.dalrator.mahogany.DesktopWindow;
import com.dalrator.rdr.JavaInStream;

/**
 * Tap Receive Thread runs as a separate thread.
 * It parses and handles the commands from Tap connection
 */
public class TapReceiveThread extends Thread 
{
	protected LogWriter s_logger = new LogWriter(TapReceiveThread.class.getName());
	
	protected CConn				m_cconn;
	protected JavaInStream 		m_jis;
	/**
	 * Volatile so a setRunning call from another thread is seen by the run loop.
	 */
	protected volatile boolean	m_isRunning;
	protected DesktopWindow 	m_dw;
	protected Mouse				m_mouse;
	protected KhKeyboard		m_Keyboard;

	public TapReceiveThread(CConn cconn, DesktopWindow dw, JavaInStream jisIn)
	{
		m_cconn 		= cconn;
		m_dw			= dw;
		m_jis			= jisIn;
		m_isRunning 	= false;
		m_mouse			= Mouse.getInstance();
		m_Keyboard		= KhKeyboard.getInstance();
		
		// The priority ends two steps below the main thread, never below 1: main priority 5 gives
		// 3, 2 gives 1, 1 stays 1.
		int priority 	= m_cconn.getMainThread().getPriority();
		
		if (priority > 1)			//	Lower our priority a little, but not below 1
			priority--;
			
		if (priority > 1)			//	Lower our priority a little, but not below 1
			priority--;
			
		setPriority(priority);
	}

	public void	setRunning (boolean running)
	{
		m_isRunning = running;
	}
	
	public void run()
	{
		try
		{
			// Set here, so a setRunning(false) made before start is overwritten; a later stop is
			// noticed only after the current ParseCommand returns.
			m_isRunning = true;

			while (m_isRunning)
				ParseCommand();
		}
		catch (Exception e)
		{
			if (s_logger.isErrorLoggingEnabled())
			{
				s_logger.error("Tap Thread caught exception...");
				s_logger.error(e);
			}
			
			// Any failure, including a failed stream read, ends the thread and tells CConn the Tap
			// link is gone.
			m_cconn.informTapConnLost();
		}

	}
	
	public void ParseCommand()
	{
		// The header is read first; each handler then reads its own payload from the stream.
		KHTapHeader header = new KHTapHeader();
		header.ReadHeader(m_jis);

		switch (header.getEvent())
		{
		case 0x80000001:
			 TapVersion(header);
			 break;
				
		case 0x80000060:
			 TapTurnLMOnOff(header);
			 break;
						
		case 0x80000100:
			 TapSetBSE(header);
			 break;

		case 0x80000101:
			 TapBWL(header);
			 break;
		
		case 0x80000102:
			 TapRequestGraphics();
			 break;
		
		case 0x80000105:
			 TapRequestFPS();
			 break;
			 
		case 0x80000200:
			 TapMouseSync();
			 break;
		
		case 0x80000201:
			 TapMouseEvent(header);
			 break;
			 
		case 0x80000300:
			 TapKeyStrokes(header);
			 break;
			 
		case 0x80000401:
			 TapStorageConnect(header);
			 break;
			 
		case 0x80000402:
			 TapStorageDisconnect();
			 break;
			 
		case 0x80000404:
			 TapStorageActivate();
			 break;
			 
		case 0x80000051:
			 TapFullControl(header);
			 break;
			 
		default:
			break;
		}
	}

	protected void TapVersion(KHTapHeader header)
	{
		TapKHVersion khTapVersion = new TapKHVersion();
		
		// The payload is read from the connection's Tap input stream only when its size is 528,
		// and the result is not kept.
		if(header.getPayloadSize() == 528)
			khTapVersion.ReadKHVersion(m_cconn.getTapIS());		
	}
	
	protected void TapFullControl(KHTapHeader header)
	{
		// Any parameter other than the relinquish value asks the video handler for primary
		// control.
		if(header.getParamData() == Tap.PARAM_RELIQUISH_FULL_CONTROL)
			m_cconn.onRelinquishFullControl();
		else
			m_cconn.getVideoHandler().requestPrimaryControl();		
	}

	protected void TapTurnLMOnOff(KHTapHeader header)
	{
		if (m_cconn.hasFullControl())
		{
			if (header.getParamData() == Tap.PARAM_TURN_LM_OFF)
				{
				m_cconn.setLocalScreenon(false);
				m_cconn.getVideoHandler().sendTurnLMSoff();
				}
			else
				{
				m_cconn.setLocalScreenon(true);
				m_cconn.getVideoHandler().sendTurnLMSon();
				}
		}
	}
	
	protected void TapSetBSE(KHTapHeader header)
	{
		// The parameter is narrowed to int, stored on the connection and passed on to the video
		// handler; TapBWL does the same for bandwidth.
		m_cconn.setBSEMode((int)header.getParamData());
		m_cconn.getVideoHandler().informBSEMode((int)header.getParamData());
	}
	
	protected void TapBWL(KHTapHeader header)
	{
		m_cconn.setMaxBandwidth((int)header.getParamData());
		m_cconn.getVideoHandler().informBandwidth((int)header.getParamData());
	}
	
	protected void TapMouseSync()
	{
		if (m_cconn.hasFullControl())
		{
			m_dw.mouseSync();
		}
	}
	
	protected void TapKeyStrokes(KHTapHeader header)
	{
		byte []arr = new byte[8];
	
		// All eight bytes are read before the control check so the stream stays at the next
		// header.
		for (int i = 0; i < 8; i++)
			arr[i] = m_jis.readByte();
		
		if (m_cconn.hasFullControl())
			m_cconn.getKHKMMsgHandler().sendData(1,arr,8);
		
	}
	
	protected void TapMouseEvent(KHTapHeader header)
	{
		// The payload is eight bytes: two shorts, one skipped byte, wheel, button mask and press
		// flag, all read even if the event is then dropped.
		short cursorX = m_jis.readShort();
		short cursorY = m_jis.readShort();
		m_jis.readByte();	  			//Skip one unused byte
		byte mouseWheel = m_jis.readByte();
		byte buttonMask = m_jis.readByte(); 
		byte mousePressed = m_jis.readByte(); 
		
		if (!m_cconn.hasFullControl())
			return;
		
		// With no button the event is a move plus a wheel turn through Mouse; otherwise a press
		// sends the mask and a release sends mask 0.
		if (buttonMask == Tap.PARAM_NO_BUTTON)
		{
			m_cconn.getKHKMMsgHandler().sendKhMouseMove(cursorX,cursorY);
			m_mouse.onWheelMoved(mouseWheel);
		}
		else if (mousePressed == Tap.PARAM_MOUSE_PRESS)
			m_cconn.getKHKMMsgHandler().sendMouseStateChange(cursorX ,cursorY, buttonMask, mouseWheel);
		else
			m_cconn.getKHKMMsgHandler().sendMouseStateChange(cursorX ,cursorY, (byte)0, mouseWheel);
	}
	
	protected void TapRequestFPS()
	{
		m_cconn.TapSendFPS();
	}

	protected void TapRequestGraphics()
	{
		m_cconn.TapSendGraphicsData();
	}
	
	protected void TapStorageConnect(KHTapHeader header)
	{
		// A shared instance from getInstance, recycled after use whether or not devices were
		// shared.
		TapKHStorageConnect payload = TapKHStorageConnect.getInstance();
		payload.setHeader(header);
		payload.read(m_cconn.getTapIS());
		
		if (m_cconn.hasFullControl())
			m_cconn.shareDevices(payload.iterator());	
		payload.recycle();
	}
	
	protected void TapStorageDisconnect()
	{
		if (m_cconn.hasFullControl())
			m_cconn.unshareDevices();				
	}
	
	protected void TapStorageActivate()
	{
		// Unlike connect and disconnect, this request is passed on without a full control check.
		m_cconn.requestStorage();
	}

}
