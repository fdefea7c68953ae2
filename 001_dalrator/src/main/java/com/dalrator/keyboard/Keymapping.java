/*
 * Holds four integer codes for a single key as one mutable record: the constructor sets all four
 * at once, and each getter/setter pair reads or replaces one code on its own, with no link kept
 * between them.
 */
package com.dalrator.keyboard;

public class Keymapping {

	protected int m_hidValue;
	protected int m_virtualKeyValue;
	protected int m_asciiValue;
	protected int m_locationValue;

	/**
	 * No range or consistency checks are made, so any int, including negative values, is stored as
	 * given.
	 */
	public Keymapping(int p_hidValue, int p_virtualKeyValue, int p_asciiValue, int p_locationValue) {
		super();
		m_hidValue = p_hidValue;
		m_virtualKeyValue = p_virtualKeyValue;
		m_asciiValue = p_asciiValue;
		m_locationValue = p_locationValue;
	}

	public int getHidValue() {
		return m_hidValue;
	}

	public void setHidValue(int p_hidValue) {
		m_hidValue = p_hidValue;
	}

	public int getVirtualKeyValue() {
		return m_virtualKeyValue;
	}

	public void setVirtualKeyValue(int p_virtualKeyValue) {
		m_virtualKeyValue = p_virtualKeyValue;
	}

	public int getAsciiValue() {
		return m_asciiValue;
	}

	public void setAsciiValue(int p_asciiValue) {
		m_asciiValue = p_asciiValue;
	}

	public int getLocationValue() {
		return m_locationValue;
	}

	public void setLocationValue(int p_locationValue) {
		m_locationValue = p_locationValue;
	}
}
