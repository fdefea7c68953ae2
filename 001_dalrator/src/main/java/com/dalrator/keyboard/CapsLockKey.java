package com.dalrator.keyboard;

import java.awt.event.MouseEvent;

/**
 *	This class handles the press of the Caps lock key.
 * @extends LockKey
 */
public class CapsLockKey extends LockKey
{

	public CapsLockKey(int hid, Keyboard keyboard, KeyboardState keyboardState) {
		super(hid, keyboard, keyboardState);
	}

	/**
	 * Each left click sends one press and one release; no held state is kept here.
	 */
	public void mouseClicked(MouseEvent me) {
		if (me.getButton() == MouseEvent.BUTTON1) {
			writeBtnClick();
		}
	}
}
