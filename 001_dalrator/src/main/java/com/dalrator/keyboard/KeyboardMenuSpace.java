package com.dalrator.keyboard;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;

/**
 * Menu element that adds a separator to the menu and ignores the keyboard and button group.
 */
public class KeyboardMenuSpace extends KeyboardMenuElement {

	public void configureMenuElement(Keyboard keyboard, JMenu menu, ButtonGroup group) {
		menu.addSeparator();
	}
}
