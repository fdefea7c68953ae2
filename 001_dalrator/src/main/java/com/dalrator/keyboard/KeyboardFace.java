package com.dalrator.keyboard;

/**
 * One face of a key for one keyboard state: the bare image name and the resource id given for
 * it in the layout file.
 */
public class KeyboardFace {

	protected String m_imageName;
	protected int m_resourceId;

	public KeyboardFace(String imageName, int resourceId) {
		m_imageName = imageName;
		m_resourceId = resourceId;
	}

	public String getImageName() {
		return m_imageName;
	}
}
