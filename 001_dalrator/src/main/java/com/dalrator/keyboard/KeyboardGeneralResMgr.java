package com.dalrator.keyboard;

import com.dalrator.resmgr.AbstractResourceMgr;

/**
 * Reads the general keyboard configuration resource named by the layout's :include line.
 */
public class KeyboardGeneralResMgr extends AbstractResourceMgr {

	public KeyboardGeneralResMgr(String resourceName) {
		super(resourceName);
	}
}
