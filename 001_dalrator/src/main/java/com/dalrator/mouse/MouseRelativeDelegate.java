package com.dalrator.mouse;

import com.dalrator.mahogany.CConn;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * 
 * Relative mouse delegate
 * 
 * 
 * 
 */
public class MouseRelativeDelegate extends MouseDelegate
{
	// constants to synch mouse position
	public static final int MOUSE_SYNCH_X = -2100;
	public static final int MOUSE_SYNCH_Y = -2100;

	/**
	 * Ctor
	 * 
	 * @param cc_
	 *            the connection
	 * @param rectangle_
	 *            the screen rectangle
	 * @param buttons_
	 *            mouse buttons
	 */
	public MouseRelativeDelegate(CConn cc_, Rectangle rectangle_, MouseButtons buttons_)
	{
		super(cc_, rectangle_, buttons_);
	}

	/**
	 * Convert and translate the given x-coord from the event
	 * 
	 * @param me_
	 *            mouse event
	 * @return converted x-coord
	 */
	protected int convertX(final MouseEvent me_)
	{
		return super.convertX(me_) - m_rect.x;
	}

	/**
	 * Convert and translate the given y-coord from the event
	 * 
	 * @param me_
	 *            mouse event
	 * @return converted y-coord
	 */
	protected int convertY(final MouseEvent me_)
	{
		return super.convertY(me_) - m_rect.y;
	}

	/**
	 * Send the pressed button state at the relative position
	 * 
	 * @param me_
	 *            the mouse event
	 */
	public void mousePressed(final MouseEvent me_)
	{
		m_cc.getVideoHandler().buttonStateAtRelative(convertX(me_), convertY(me_), m_mouseButtons.mousePressed(me_));

		super.mousePressed(me_);
	}

	/**
	 * Send the released button state at the relative position
	 * 
	 * @param me_
	 *            the mouse event
	 */
	public void mouseReleased(final MouseEvent me_)
	{
		m_cc.getVideoHandler().buttonStateAtRelative(convertX(me_), convertY(me_), m_mouseButtons.mouseReleased(me_));

		super.mouseReleased(me_);
	}

	/**
	 * Send a relative mouse move
	 * 
	 * @param me_
	 *            the mouse event
	 */
	public void mouseDragged(final MouseEvent me_)
	{
		m_cc.getVideoHandler().mouseMove(convertX(me_), convertY(me_));

		super.mouseDragged(me_);
	}

	/**
	 * Send a relative mouse move
	 * 
	 * @param me_
	 *            the mouse event
	 */
	public void mouseMoved(final MouseEvent me_)
	{
		m_cc.getVideoHandler().mouseMove(convertX(me_), convertY(me_));

		super.mouseMoved(me_);
	}

	/**
	 * Send the wheel button state at the relative position
	 * 
	 * @param mwe_
	 *            the mouse wheel event
	 */
	public void mouseWheelMoved(final MouseWheelEvent mwe_)
	{
		m_cc.getVideoHandler().buttonStateAtRelative(convertX(mwe_), convertY(mwe_),
				m_mouseButtons.trackWheelMoved(mwe_));

		super.mouseWheelMoved(mwe_);
	}

	/**
	 * Return the ID for this mode
	 * 
	 * @return the ID
	 */
	public byte getId()
	{
		return MouseMgr.RELATIVE_MOUSE;
	}

	/**
	 * Sync mouse; send data to server
	 */
	public void mouseSynch()
	{
		m_cc.getVideoHandler().mouseMove(MOUSE_SYNCH_X, MOUSE_SYNCH_Y);
	}
}
