/*
 * Base on-screen key: it wraps a Swing button it listens to and keeps its hid code, image faces by
 * index, pixel size and pressed flag. A left press marks the key pressed and sends a press to the
 * keyboard held by KeyboardMgr; a left release does the reverse, and writeBtnClick sends both in a
 * row. The first face added with a nonzero icon width sets the key's size. setKeyFace shows that
 * face's icon, or the keyboard's blank icon when the index has no face. changeState,
 * highlightButton and isKeyStuck are hooks that subclasses such as DualKey override.
 */
package com.dalrator.keyboard;

import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 *	Represents a virtual hid keyboard key.
 *  	@implements MouseListener
 *	@extends KeyboardElement
 */
public class KeyboardKey extends KeyboardElement implements MouseListener
{
	protected int m_hid;
	protected int m_width;
	protected int m_height;

	protected AbstractButton m_button;
	protected boolean m_isPressed;

	// maps to KeyboardFace. Each face denotes an image icon.
	protected HashMap<Integer, KeyboardFace> m_keyFaces; 
	protected Keyboard m_keyboard;

	public KeyboardKey(int hid, Keyboard keyboard)
	{
		m_hid = hid;
		m_width = 0;
		m_height = 0;
		// createButton runs before the listener is attached and before m_keyboard is set, so an
		// override must assign m_button and must not use m_keyboard.
		createButton();
		m_button.addMouseListener(this);
		m_keyFaces = new HashMap<Integer, KeyboardFace>();
		m_isPressed = false;
		m_keyboard = keyboard;
	}

	protected void createButton() {
		m_button = new JButton();
	}

	public boolean isKeyStuck() {
		return false;
	}

	public int getHid() {
		return m_hid;
	}

	public Keyboard getKeyboard() {
		return m_keyboard;
	}
	
	public Component getComponent()
	{
		return m_button;
	}

	public void mouseEntered(MouseEvent me)
	{
	}

	public void mouseExited(MouseEvent me)
	{
	}

	public void mousePressed(MouseEvent me)
	{
		if ( me.getButton() == MouseEvent.BUTTON1 )
		{
			// key has been pressed
			setPressed(true);
			// Sends to the keyboard returned by KeyboardMgr, not to m_keyboard.
			KeyboardMgr.getInstance().getKeyboard().writeBtnPress(this);			
		}
	}

	public void mouseReleased(MouseEvent me)
	{
		if ( me.getButton() == MouseEvent.BUTTON1 )
		{
			// key has been released
			setPressed(false);
			KeyboardMgr.getInstance().getKeyboard().writeBtnRelease(this);			
		}
	}

	public void mouseClicked(MouseEvent me)
	{
	}

	protected void initDimensions(KeyboardFace keyFace) {
		// A width of zero means unset, so only the first face whose icon has a nonzero width sizes
		// the key.
		if (m_width == 0) {
			StringBuffer sb = StringBufferPool.getInstance(m_keyboard.getImageDir());
			sb.append(m_keyboard.getKeyboardImageSize());
			sb.append("_");
			sb.append(keyFace.getImageName());
			sb.append(m_keyboard.getImageExtension());
			Icon icon = Helper.getIcon(sb);
			StringBufferPool.recycle(sb);
			m_width = icon.getIconWidth();
			m_height = icon.getIconHeight();
		}
	}
	
	public void writeBtnClick() {
		Keyboard k = KeyboardMgr.getInstance().getKeyboard();
		k.writeBtnPress(this);
		k.writeBtnRelease(this);
	}
	
	public KeyboardFace addKeyFace(int faceIndex, String image, int hid)
	{
		KeyboardFace keyFace = new KeyboardFace(image, hid);
		// Reusing an index replaces the face stored there earlier.
		m_keyFaces.put(faceIndex, keyFace);

		initDimensions(keyFace);
		
		return keyFace;
	}

	public void setKeyFace(int faceIndex) {
		KeyboardFace kb = m_keyFaces.get(faceIndex);
		Icon icon;
		if (kb == null) {
			icon = m_keyboard.getBlankIcon();
		} else {
			StringBuffer sb = StringBufferPool.getInstance(m_keyboard.getImageDir());
			sb.append(m_keyboard.getKeyboardImageSize());
			sb.append("_");
			sb.append(kb.getImageName());

			sb.append(m_keyboard.getImageExtension());

			icon = Helper.getIcon(sb);
			StringBufferPool.recycle(sb);
		}

		// A null icon leaves the button's current icon in place.
		if(icon != null) {
			m_button.setIcon(icon);
		}
	}

	public void changeState() {
		// do nothing, may be overriden.
	}

	public void highlightButton(boolean highlight) {
		// do nothing, may be overriden.
	}

	public boolean isPressed() {
		return m_isPressed;
	}

	/**
	 * Only records the flag; subclasses such as DualKey also redraw.
	 */
	public void setPressed(boolean isPressed) {
		m_isPressed = isPressed;
	}

	public int getWidth() {
		return m_width;
	}

	public int getHeight() {
		return m_height;
	}
}
