package com.dalrator.keyboard;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;

/**
 * An entry of a custom keyboard menu: a group, an item or a separator.
 */
public abstract class KeyboardMenuElement {

	public abstract void configureMenuElement(Keyboard keyboard, JMenu menu, ButtonGroup group);
}
