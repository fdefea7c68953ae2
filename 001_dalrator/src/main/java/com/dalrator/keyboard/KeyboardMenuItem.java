package com.dalrator.keyboard;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * One radio menu entry: configureMenuElement creates a JRadioButtonMenuItem with the stored name
 * and initial selection, attaches a KeyboardActionListener with menuValue as its id and pos as its
 * position, adds it to the menu, and joins the given button group when there is one.
 */
public class KeyboardMenuItem extends KeyboardMenuElement {

	protected String m_menuName;
	protected boolean m_selected;
	protected int m_pos;
	protected int m_menuValue;

	public KeyboardMenuItem(String menuName, int pos, boolean selected, int menuValue) {
		m_menuName = menuName;
		m_pos = pos;
		m_selected = selected;
		m_menuValue = menuValue;
	}

	public void configureMenuElement(Keyboard keyboard, JMenu menu, ButtonGroup group) {
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(m_menuName, m_selected);
		item.addActionListener(new KeyboardActionListener(m_menuValue, m_pos, keyboard));

		menu.add(item);
		if (group != null) {
			group.add(item);
		}
	}
}
