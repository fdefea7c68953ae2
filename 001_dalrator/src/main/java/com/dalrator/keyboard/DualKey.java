/*
 * A key with two image faces that reacts only to left clicks: its press and release handlers do
 * nothing. A click sends a press and then a release for this key, and then asks the keyboard to
 * update key state. Its icon comes from the current face, using a highlighted variant while the
 * key is stuck, and setPressed makes the stuck flag follow the pressed flag and redraws. The first
 * face added is shown until setKeyFace switches it.
 */
package com.dalrator.keyboard;

import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;

import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 *	Handles keys with two faces - number and a symbol on top.
 *	@extends KeyboardKey
 */
public class DualKey extends KeyboardKey
{
	protected KeyboardState m_keyboardState;
	protected KeyboardFace m_imageFace;
	protected boolean m_isKeyStuck;

	public DualKey(int hid, Keyboard keyboard, KeyboardState keyboardState) {
		super(hid, keyboard);
		m_keyboardState = keyboardState;
		m_imageFace = null;
		m_isKeyStuck = false;
	}

	/**
	 * These empty overrides stop KeyboardKey from sending a press on mouse down and a release on
	 * mouse up, so the click handler is the only place these are sent.
	 */
	public void mousePressed(MouseEvent me) {
	}

	public void mouseReleased(MouseEvent me) {
	}
	
	
	public void mouseClicked(MouseEvent me) {
		if (me.getButton() == MouseEvent.BUTTON1) {
			super.mouseClicked(me);
			writeBtnClick();
			m_keyboard.updateKeyState();
		}
	}
	
	public boolean isKeyStuck() {
		return m_isKeyStuck;
	}

	public void setPressed(boolean isPressed) {
		super.setPressed(isPressed);
		m_isKeyStuck = isPressed;
		changeState();
	}

	public void changeState() {
		highlightButton(isKeyStuck());
	}

	public void highlightButton(boolean highlight) {
		// The path is the image dir, the image size, an underscore, the face name, the highlight
		// suffix when highlighted, and then the extension. It throws if no face has been added
		// yet, since m_imageFace is then null.
		StringBuffer sb = StringBufferPool.getInstance(m_keyboard.getImageDir());
		sb.append(m_keyboard.getKeyboardImageSize());
		sb.append("_");
		sb.append(m_imageFace.getImageName());
		if (highlight) {
			sb.append(m_keyboard.getHighlightExtension());
		}
		sb.append(m_keyboard.getImageExtension());
		ImageIcon icon = Helper.getIcon(sb);
		m_button.setIcon(icon);
		StringBufferPool.recycle(sb);
	}

	public KeyboardFace addKeyFace(int faceIndex, String imageName, int hid) {
		KeyboardFace keyboardFace = super.addKeyFace(faceIndex, imageName, hid);
		if (m_imageFace == null) {
			m_imageFace = keyboardFace;
		}
		return keyboardFace;
	}

	public void setKeyFace(int faceIndex) {
		// An index with no face gives null here, and the blank icon is shown instead.
		m_imageFace = m_keyFaces.get(faceIndex);
		Icon icon;
		if (m_imageFace == null) {
			icon = m_keyboard.getBlankIcon();
		} else {
			StringBuffer sb = StringBufferPool.getInstance(m_keyboard.getImageDir());
			sb.append(m_keyboard.getKeyboardImageSize());
			sb.append("_");	
			sb.append(m_imageFace.getImageName());
			if (isKeyStuck()) {
				sb.append(m_keyboard.getHighlightExtension());
			}
			sb.append(m_keyboard.getImageExtension());
			icon = Helper.getIcon(sb);
			StringBufferPool.recycle(sb);
		}
		if (icon != null) {
			m_button.setIcon(icon);
		}
	}
}
