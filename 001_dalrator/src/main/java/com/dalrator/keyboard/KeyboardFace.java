package com.dalrator.keyboard;

/**
 * One face of a key for one keyboard state: the bare image name given for it in the layout file.
 */
public class KeyboardFace {

	protected String m_imageName;

	public KeyboardFace(String imageName, int resourceId) {
		m_imageName = imageName;
	}

	public String getImageName() {
		return m_imageName;
	}
}
