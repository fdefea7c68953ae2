package com.dalrator.keyboard;

import java.util.Iterator;

import javax.swing.JPanel;

/**
 * Represents the layout of a virtual hid keyboard.
 *
 */
public interface IKeyboardLayout {

	/**
	 * Rows are kept in add order for iterator().
	 */
	void add(KeyboardRow keyboardRow);
	Iterator<KeyboardRow> iterator();

	JPanel getLayout();
	Keyboard getKeyboard();
}
