package com.dalrator.keyboard;

import java.awt.event.MouseEvent;

/**
 * This class handles the press of the alt key.
 * @extends StickyKey
 */
public class AltKey extends StickyKey {

	public AltKey(int hid, Keyboard keyboard, KeyboardState keyboardState) {
		super(hid, keyboard, keyboardState, 0);
	}

	public void mouseClicked(MouseEvent me) {
		if (me.getButton() == MouseEvent.BUTTON1) {
			// Each left click moves the shared alt count by one: up while the key reads as stuck,
			// down otherwise.
			m_isPressed = isKeyStuck();
			if (m_isPressed) {
				m_keyboardState.incrementAltPressed();
			} else {
				m_keyboardState.decrementAltPressed();
			}
			super.mouseClicked(me);
		}
	}
}
