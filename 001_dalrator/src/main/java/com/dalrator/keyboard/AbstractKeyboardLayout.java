/*
 * Base for keyboard layouts: it keeps the owning Keyboard and an ordered list of rows, which add
 * appends to and iterator walks. getLayout is passed on to a layout delegate. The delegate starts
 * as null, so getLayout throws until a subclass assigns m_layputDelegate.
 */
package com.dalrator.keyboard;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JPanel;

/**
 * Represents a virtual hid keyboard.
 * Delegates layout information to an AbstractLayoutDelegate.
 *
 */
public abstract class AbstractKeyboardLayout implements IKeyboardLayout {

	protected ArrayList<KeyboardRow> m_keyboardRows;
	protected Keyboard m_keyboard;
	protected AbstractLayoutDelegate m_layputDelegate;
	
	public AbstractKeyboardLayout(Keyboard keyboard) {
		m_keyboard = keyboard;
		m_keyboardRows = new ArrayList<KeyboardRow>();
		m_layputDelegate = null;
	}
	
	public void add(KeyboardRow keyboardRow) {
		m_keyboardRows.add(keyboardRow);
	}

	public Iterator<KeyboardRow> iterator() {
		return m_keyboardRows.iterator();
	}
	
	public JPanel getLayout() {
		return m_layputDelegate.getLayout();
	}
	
	public Keyboard getKeyboard() {
		return m_keyboard;
	}
}
