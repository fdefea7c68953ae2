package com.dalrator.keyboard;

import java.awt.event.MouseEvent;

/**
 * This class handles the press of the alt gr key which is an alt key for
 * international keyboards.
 * @extends AltKey
 */
public class AltGRKey extends AltKey
{	
	public AltGRKey(int hid, Keyboard keyboard, KeyboardState keyboardState) {
		super(hid, keyboard, keyboardState);
	}

	/**
	 * The AltGr flag toggles before AltKey updates the alt count, so both change on the same
	 * click.
	 */
	public void mouseClicked(MouseEvent me) {
		if (me.getButton() == MouseEvent.BUTTON1) {
			m_keyboardState.setAltGRPressed(!m_keyboardState.isAltGRPressed());
			super.mouseClicked(me);
		}
	}
}
