package com.dalrator.keyboard;

/**
 * The numeric keypad section of the keyboard, where keys may span several rows or columns.
 * Shown only in the enhanced view.
 */
public class NumpadKeyboardLayout extends AbstractKeyboardLayout {

	public NumpadKeyboardLayout(Keyboard keyboard) {
		super(keyboard);
		m_layputDelegate = new NumpadLayoutDelegate(this);
	}
}
