package com.dalrator.keyboard;

import javax.swing.JPanel;

/**
 * Builds the panel of one keyboard section from the rows of its layout.
 */
public abstract class AbstractLayoutDelegate {

	protected AbstractKeyboardLayout m_layout;

	public AbstractLayoutDelegate(AbstractKeyboardLayout layout) {
		m_layout = layout;
	}

	public abstract JPanel getLayout();
}
