package com.dalrator.mouse;

import com.dalrator.kvm.LogWriter;
import com.dalrator.mahogany.CConn;
import com.dalrator.mahogany.KHMouseSenderThread;
import com.dalrator.resmgr.SettingsResMgr;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * 
 * Class responsible for sending the appropriate keyboard
 * mouse packet messages based on the currently active mode
 * 
 * 
 * 
 */
public final class MouseMgr
{
	//

	// Mode-related Identifiers
	//

	/**
	 * Mode: hide-cursor
	 */
	public static final byte HIDE_MOUSE = 0x00;

	/**
	 * Mode: relative
	 */
	public static final byte RELATIVE_MOUSE = 0x01;

	/**
	 * Mode: absolute
	 */
	public static final byte ABSOLUTE_MOUSE = 0x02;

	/**
	 * Mode: invalid
	 */
	public static final byte INVALID_MOUSE = 0x03;

	//

	/**
	 * The mouse manager singleton instance
	 */
	protected static MouseMgr s_mouseMgr = null;

	/**
	 * Log writer
	 */
	protected static LogWriter s_log = new LogWriter(MouseMgr.class.getName());

	/**
	 * Screen rectangle
	 * Shared with all delegates as part of the packet encoding routines
	 */
	protected Rectangle m_rect = null;

	/**
	 * Shared with all delegates to determine which mouse button(s)
	 * has been pressed or released
	 */
	protected MouseButtons m_mouseButtons = null;

	/**
	 * Mouse Relative delegate
	 */
	protected MouseRelativeDelegate m_relativeDelegate = null;

	/**
	 * Mouse Absolute delegate
	 */
	protected MouseAbsoluteDelegate m_absoluteDelegate = null;

	/**
	 * Mouse KH delegate
	 */
	protected MouseKHDelegate m_mouseKHDelegate = null;

	/**
	 * Mouse Hide delegate
	 */
	protected MouseHideDelegate m_hideDelegate = null;

	/**
	 * Mouse sender thread
	 */
	protected KHMouseSenderThread m_khMouseSenderThread = null;

	/**
	 * Current delegate
	 */
	protected MouseDelegate m_currentDelegate = null;

	/**
	 * Cached delegate
	 */
	protected MouseDelegate m_nonAbsoluteDelegate = null;

	/**
	 * Mouse sync on mode change?
	 */
	protected boolean m_allowMouseSynchOnModeChg = false;

	/**
	 * Hardware mouse on?
	 */
	protected boolean m_isHWMouseOn = false;

	/**
	 * Reference to the connection
	 */
	protected CConn m_cc = null;

	/**
	 * Constructor
	 * 
	 * @param cc_
	 *            the CConn used by the mouse manager
	 */
	protected MouseMgr(CConn cc_)
	{
		SettingsResMgr engrMgr = SettingsResMgr.getInstance();

		m_cc = cc_;

		// init vars
		this.m_isHWMouseOn = false;

		this.m_rect = new Rectangle();
		this.m_mouseButtons = new MouseButtons();

		this.m_relativeDelegate =
		    new MouseRelativeDelegate (this.m_cc, this.m_rect, this.m_mouseButtons);
		this.m_absoluteDelegate =
		    new MouseAbsoluteDelegate(this.m_cc, this.m_rect, this.m_mouseButtons);
		this.m_khMouseSenderThread = new KHMouseSenderThread(this, m_cc);
		this.m_mouseKHDelegate =
		    new MouseKHDelegate(this.m_cc, this.m_rect, this.m_mouseButtons, this.m_khMouseSenderThread);
		this.m_hideDelegate =
		    new MouseHideDelegate(this.m_cc, this.m_rect, this.m_mouseButtons, this.m_khMouseSenderThread);

		switch (engrMgr.getResourceInt("mouse.mode"))
		{
			case HIDE_MOUSE:
				useHideMode();
				break;

			case ABSOLUTE_MOUSE:
				useAbsoluteMode();
				break;

			default:
				useRelativeMode();
				break;
		}

		this.m_nonAbsoluteDelegate = null;
		this.m_allowMouseSynchOnModeChg =
		    engrMgr.getResourceInt("synch.mouse.mode.chg") != 0;

		// start thread
		this.m_khMouseSenderThread.start();

	}

	/**
	 * Returns the singleton mouse manager, creating it
	 * on first use.
	 * 
	 * @param cc_
	 *            a reference to the CConn to associate with the mouse manager
	 * @return
	 *         the singleton mouse manager instance
	 */
	public static synchronized MouseMgr getInstance(CConn cc_)
	{

		if (null == MouseMgr.s_mouseMgr)
		{
			MouseMgr.s_mouseMgr = new MouseMgr(cc_);
		}

		return MouseMgr.s_mouseMgr;

	}

	/**
	 * Invoke this method to remove the static reference to an instance so a new one can be created
	 */
	public static void recycle()
	{

		synchronized (MouseMgr.class)
		{
			MouseMgr.s_mouseMgr.m_khMouseSenderThread.setRunning(false);
			MouseMgr.s_mouseMgr = null;
		}

	}

	/**
	 * Send the configured mode information through the video handler
	 */
	public void sendMouseState()
	{

		SettingsResMgr engrMgr = SettingsResMgr.getInstance();
		int mouseMode = engrMgr.getResourceInt("mouse.mode");
		boolean isAbsolute = false;
		boolean isRelative = false;
		boolean isHideMode = false;

		// prepare the mode
		isRelative = mouseMode == MouseMgr.RELATIVE_MOUSE || mouseMode == MouseMgr.HIDE_MOUSE;

		isHideMode = mouseMode == MouseMgr.HIDE_MOUSE;

		isAbsolute = mouseMode == MouseMgr.ABSOLUTE_MOUSE;

		// send it
		this.m_cc.getVideoHandler().clientAbsoluteMode(isAbsolute);

		this.m_cc.getVideoHandler().clientRelativeMode(isRelative, isHideMode);

	}

	/**
	 * Set the current mode to hide-cursor
	 */
	public void useHideMode()
	{
		m_currentDelegate = m_hideDelegate;
	}

	/**
	 * Set the current mode to relative
	 */
	public void useRelativeMode()
	{
		m_currentDelegate = m_mouseKHDelegate;
	}

	/**
	 * Set the current mode to absolute
	 */
	public void useAbsoluteMode()
	{
		m_currentDelegate = m_absoluteDelegate;
	}

	/**
	 * Delegate mousePressed to current mode
	 * 
	 * @param me_
	 *            the mouse event
	 */
	public void mousePressed(final MouseEvent me_)
	{
		// pass on
		m_currentDelegate.mousePressed(me_);

		// save mouse state
        m_cc.SetMouseState(true);

	}

	/**
	 * Delegate mouseReleased to current mode
	 * 
	 * @param me_
	 *            the mouse event
	 */
	public void mouseReleased(final MouseEvent me_)
	{
		// pass on
		m_currentDelegate.mouseReleased(me_);

		// save mouse state
        m_cc.SetMouseState(false);

	}

	/**
	 * Delegate mouseDragged to current mode
	 * 
	 * @param me_
	 *            the mouse event
	 */
	public void mouseDragged(final MouseEvent me_)
	{
		// pass on
		m_currentDelegate.mouseDragged(me_);

	}

	/**
	 * Delegate mouseMoved to current mode
	 * 
	 * @param me_
	 *            the mouse event
	 */
	public void mouseMoved(final MouseEvent me_)
	{
		// pass on
		m_currentDelegate.mouseMoved(me_);

	}

	/**
	 * Delegate mouseWheelMoved to current mode
	 * 
	 * @param mwe_
	 *            the mouse wheel event
	 */
	public void mouseWheelMoved(final MouseWheelEvent mwe_)
	{
		// pass on
		m_currentDelegate.mouseWheelMoved(mwe_);

	}

	/**
	 * Return the id of the current mode
	 * 
	 * @return
	 *         the id of the current mode
	 */
	public byte getId()
	{

		return m_currentDelegate.getId();

	}

	public MouseButtons getMouseButtons()
	{
		return m_mouseButtons;
	}

	/**
	 * Set the location of the screen rectangle
	 * 
	 * @param x_
	 *            x coordinate
	 * @param y_
	 *            y coordinate
	 */
	public void setLocation(final int x_, final int y_)
	{

		m_rect.setLocation(x_, y_);

	}

	/**
	 * Set the size of the screen rectangle
	 * 
	 * @param width_
	 *            width
	 * @param height_
	 *            height
	 */
	public void setSize(final int width_, final int height_)
	{

		m_rect.setSize(width_ - 1, height_ - 1);

	}

	/**
	 * Sync-mouse on mode change?
	 * 
	 * @return
	 *         sync-mouse?
	 */
	public boolean isAllowMouseSynchOnModeChg()
	{

		return m_allowMouseSynchOnModeChg;

	}

	/**
	 * @param allowMouseSynchOnModeChg_
	 *            The allowMouseSynchOnModeChg to set.
	 */
	public void setAllowMouseSynchOnModeChg(boolean allowMouseSynchOnModeChg_)
	{
		this.m_allowMouseSynchOnModeChg = allowMouseSynchOnModeChg_;
	}

	/**
	 * Sync the mouse
	 */
	public void mouseSynch()
	{

		setLocation(0, 0);

		if (s_log.isDebugLoggingEnabled())
		{
			s_log.debug("sync");
		}

		// pass on
		m_currentDelegate.mouseSynch();

	}

	/**
	 * @return
	 *         the width
	 */
	public int getWidth()
	{
		return this.m_rect.width;
	}

	/**
	 * @return
	 *         the height
	 */
	public int getHeight()
	{
		return this.m_rect.height;
	}

	/**
	 * @param hwMouseOn_
	 *            The isHWMouseOn to set.
	 */
	public void setHWMouseOn(boolean hwMouseOn_)
	{

		if (hwMouseOn_)
		{
			m_khMouseSenderThread.setSleepTime(125);
		}
		else
		{
			m_khMouseSenderThread.setSleepTime(25);
		}

		this.m_isHWMouseOn = hwMouseOn_;
	}

	/**
	 * @return Returns the isHWMouseOn.
	 */
	public boolean isHWMouseOn()
	{
		return m_isHWMouseOn;
	}
}
