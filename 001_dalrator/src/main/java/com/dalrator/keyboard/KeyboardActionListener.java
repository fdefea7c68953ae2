/*
 * Listener for menu items: each action calls the keyboard's processValue, passing the stored
 * position first and the id second.
 */
package com.dalrator.keyboard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class KeyboardActionListener implements ActionListener {
	protected int m_id;
	protected int m_pos;
	protected Keyboard m_keyboard;

	public KeyboardActionListener(int id, int pos, Keyboard keyboard) {
		m_id = id;
		m_pos = pos;
		m_keyboard = keyboard;
	}

	public void actionPerformed(ActionEvent event) {
		m_keyboard.processValue(m_pos, m_id);
	}
}
