package com.dalrator.keyboard;

import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * Describes one top-level menu as a name plus an ordered list of groups and separators.
 * configureMenuElement builds a JMenu, lets each element add itself in insertion order with no
 * button group, and then appends the menu to the bar.
 */
public class KeyboardMenu {
	protected ArrayList<KeyboardMenuElement> m_menuGroupArray;
	protected String m_menuName;

	public KeyboardMenu(String menuName) {
		m_menuName = menuName;
		m_menuGroupArray = new ArrayList<KeyboardMenuElement>();
	}

	public void addMenuGroup(KeyboardMenuGroup menuGroup) {
		m_menuGroupArray.add(menuGroup);
	}

	public void configureMenuElement(Keyboard keyboard, JMenuBar menuBar) {
		JMenu menu = new JMenu(m_menuName);
		for (KeyboardMenuElement e : m_menuGroupArray) {
			e.configureMenuElement(keyboard, menu, null);
		}
		menuBar.add(menu);
	}

	public void addMenuSeperator() {
		m_menuGroupArray.add(new KeyboardMenuSpace());
	}
}
