package com.dalrator.keyboard;

/**
 * A key of the numeric keypad. Pressed on mouse down and released on mouse up.
 */
public class NumKey extends KeyboardKey {

	public NumKey(int hid, Keyboard keyboard) {
		super(hid, keyboard);
	}
}
