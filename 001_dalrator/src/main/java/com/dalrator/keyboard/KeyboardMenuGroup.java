package com.dalrator.keyboard;

import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;

/**
 * Groups menu items so they share one new ButtonGroup, which makes their radio items mutually
 * exclusive. The group passed in is ignored, and each configure call creates a fresh one.
 */
public class KeyboardMenuGroup extends KeyboardMenuElement {

	protected ArrayList<KeyboardMenuElement> m_menuElementsArray;

	public KeyboardMenuGroup() {
		m_menuElementsArray = new ArrayList<KeyboardMenuElement>();
	}

	public void addMenuItem(KeyboardMenuItem e) {
		m_menuElementsArray.add(e);
	}

	public void configureMenuElement(Keyboard keyboard, JMenu menu, ButtonGroup group) {
		ButtonGroup buttonGroup = new ButtonGroup();
		for (KeyboardMenuElement e : m_menuElementsArray) {
			e.configureMenuElement(keyboard, menu, buttonGroup);
		}
	}
}
