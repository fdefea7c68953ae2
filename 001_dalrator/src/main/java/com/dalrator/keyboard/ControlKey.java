package com.dalrator.keyboard;

import java.awt.event.MouseEvent;

/**
 *	This class handles the press of the Control key.
 * @extends StickyKey
 */
public class ControlKey extends StickyKey
{	
	public ControlKey(int hid, Keyboard keyboard, KeyboardState keyboardState) {
		super(hid, keyboard, keyboardState, 0);
	}

	public void mouseClicked(MouseEvent me) {
		if (me.getButton() == MouseEvent.BUTTON1) {
			// Each left click moves the shared control count by one: up while the key reads as
			// stuck, down otherwise.
			m_isPressed = isKeyStuck();
			if (m_isPressed) {
				m_keyboardState.incrementControlPressed();
			} else {
				m_keyboardState.decrementControlPressed();
			}

			super.mouseClicked(me);
		}
	}
}
