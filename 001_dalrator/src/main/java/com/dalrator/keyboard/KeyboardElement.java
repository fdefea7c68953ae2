package com.dalrator.keyboard;

import java.awt.Component;

/**
 * One cell of a KeyboardRow: a key (button) or a filler (label). Width and height are the
 * pixel size of its icon.
 */
public abstract class KeyboardElement {

	public abstract Component getComponent();

	public abstract int getWidth();

	public abstract int getHeight();
}
