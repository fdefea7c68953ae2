package com.dalrator.keyboard;

/**
 * The standard (alphanumeric) section of the keyboard: rows of centered keys.
 */
public class StandardKeyboardLayout extends AbstractKeyboardLayout {

	public StandardKeyboardLayout(Keyboard keyboard) {
		super(keyboard);
		m_layputDelegate = new NormalLayoutDelegate(this);
	}
}
