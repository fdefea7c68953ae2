package com.dalrator.keyboard;

/**
 * The extended section of the keyboard (navigation and arrow keys): rows of centered keys.
 * Shown only in the enhanced view.
 */
public class ExtendedKeyboardLayout extends AbstractKeyboardLayout {

	public ExtendedKeyboardLayout(Keyboard keyboard) {
		super(keyboard);
		m_layputDelegate = new NormalLayoutDelegate(this);
	}
}
