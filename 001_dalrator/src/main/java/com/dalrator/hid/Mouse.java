/*
 * Tracks the virtual mouse's held buttons and last movement in one mutable MouseReport. On each
 * event it snapshots that report into a new MouseReport, which becomes the only entry in a list
 * read by getReport. Button down and up set or clear the button's mask bit, and both they and
 * moves store the deltas cut down to a byte. Wheel events put a negated delta into the snapshot
 * and then reset the stored wheel value to zero. getInstance returns one shared instance, and
 * recycle drops it so the next call builds a fresh one.
 */
package com.dalrator.hid;

import java.util.ArrayList;

public class Mouse extends HID
{
	/**
	 * Running state shared by all handlers; the button mask carries over between events, while the
	 * deltas are overwritten by each move or button event.
	 */
	protected MouseReport m_mReport;
	/**
	 * Holds only the newest report, at index 0.
	 */
	protected ArrayList<MouseReport> m_alMouseEvents;
	protected static Mouse s_mouse = null;

	public Mouse()
	{
		m_mReport = new MouseReport();
		m_alMouseEvents = new ArrayList<MouseReport>();
	}

	public static Mouse getInstance() {
		synchronized (Mouse.class) {
			if(s_mouse == null) {
				s_mouse = new Mouse();
			}
			return s_mouse;
		}
	}

	public static void recycle() {
		synchronized (Mouse.class) {
			s_mouse = null;
		}
	}

	public void onMouseDown(byte byButton, short wDeltaX, short wDeltaY, byte byWheelDelta)
	{
		// Button ids outside 1 to 3 leave the mask unchanged, but the deltas are still stored and
		// a report is still produced.
		switch(byButton) {
		case HID.MOUSE_BUTTON_LEFT:
			m_mReport.byDownButtonsMask |= HID.MOUSE_LEFT_BUTTON_MASK;
			break;
		case HID.MOUSE_BUTTON_RIGHT:
			m_mReport.byDownButtonsMask |= HID.MOUSE_RIGHT_BUTTON_MASK;
			break;
		case HID.MOUSE_BUTTON_MIDDLE:
			m_mReport.byDownButtonsMask |= HID.MOUSE_MIDDLE_BUTTON_MASK;
			break;
		}

		// The byte cast keeps only the low 8 bits, so a delta of 200 becomes -56 and a delta of
		// 300 becomes 44.
		m_mReport.chDeltX = (byte)wDeltaX;
		m_mReport.chDeltY = (byte)wDeltaY;
		MouseReport mouseRpt = new MouseReport(m_mReport.byDownButtonsMask, 
				m_mReport.chDeltX, m_mReport.chDeltY, 
				m_mReport.chDeltZ);
		// Clearing before inserting keeps at most one report in the list, so getReport sees the
		// newest one.
		m_alMouseEvents.clear();
		m_alMouseEvents.add(0, mouseRpt);
	}

	public void onMouseUp(byte byButton, short wDeltaX, short wDeltaY, byte byWheelDelta)
	{
		switch(byButton) {
		case HID.MOUSE_BUTTON_LEFT:
			m_mReport.byDownButtonsMask &= ~HID.MOUSE_LEFT_BUTTON_MASK;
			break;
		case HID.MOUSE_BUTTON_RIGHT:
			m_mReport.byDownButtonsMask &= ~HID.MOUSE_RIGHT_BUTTON_MASK;
			break;
		case HID.MOUSE_BUTTON_MIDDLE:
			m_mReport.byDownButtonsMask &= ~HID.MOUSE_MIDDLE_BUTTON_MASK;
			break;
		}
		m_mReport.chDeltX = (byte)wDeltaX;
		m_mReport.chDeltY = (byte)wDeltaY;

		MouseReport mouseRpt = new MouseReport(m_mReport.byDownButtonsMask, 
				m_mReport.chDeltX, m_mReport.chDeltY, 
				m_mReport.chDeltZ);
		m_alMouseEvents.clear();
		m_alMouseEvents.add(0, mouseRpt);
	}


	public void onWheelMoved(byte byWheelDelta) 
	{
		// Negating -128 gives 128, and the cast turns it back into -128, so that one value keeps
		// its sign.
		m_mReport.chDeltZ = (byte)(-byWheelDelta); // wheel direction is inverted
		MouseReport mouseRpt = new MouseReport(m_mReport.byDownButtonsMask, 
				m_mReport.chDeltX, m_mReport.chDeltY, 
				m_mReport.chDeltZ);
		m_alMouseEvents.clear();
		m_alMouseEvents.add(0, mouseRpt);
		// Reset after the snapshot so later move and button reports carry no wheel motion.
		m_mReport.chDeltZ = 0; //need to clear it out
	}
	/**
	 * processes mouse move events and adds reports to the front of the list
	 */
	public void onMouseMove (short wDeltaX, short wDeltaY)
	{
		m_mReport.chDeltX = (byte)wDeltaX;
		m_mReport.chDeltY = (byte)wDeltaY;
		MouseReport mouseRpt = new MouseReport(m_mReport.byDownButtonsMask, 
				m_mReport.chDeltX, m_mReport.chDeltY, 
				m_mReport.chDeltZ);
		m_alMouseEvents.clear();
		m_alMouseEvents.add(0, mouseRpt);
	}

	public MouseReport getReport() {
		// Throws IndexOutOfBoundsException if no event has been handled since construction,
		// because the list starts empty.
		return m_alMouseEvents.get(0);
	}
}
