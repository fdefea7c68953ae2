package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/**
 * ServerHandshake corresponds to Mahogany sHandshake packet.  This class is a singleton
 * class and should be used during <i>read</i> ONLY.
 */
public class ServerHandshake extends MahoganyProtocol {
	/**
	 * The version block is always 32 bytes, and readBuffer consumes all of it whatever the
	 * content.
	 */
	public static final int MAHOGANY_VERSION_BUF_SZ = 32;
	public static final int NOT_FOUND = -1;
	public static final char SEPERATOR_CHAR = ' ';
	public static final char KEYBOARD_PRIVILEGE = 'k';
	public static final char VIDEO_PRIVILEGE = 'v';
	public static final char MOUSE_PRIVILEGE = 'm';
	public static final char STORAGE_PRIVILEGE = 's';
	public static final String FIRMWARE_SIGNATURE = "lbw";

	protected static ServerHandshake s_protocol = null;

	protected String m_data;
	protected boolean m_isKeyboardEnabled = false;
	protected boolean m_isVideoEnabled = false;
	protected boolean m_isMouseEnabled = false;
	protected boolean m_isStorageEnabled = false;
	protected boolean m_isCompatibleFirmware = false;

	protected ServerHandshake() {
	}

	/**
	 * @return Single instance of ServerHandshake
	 */
	public static ServerHandshake getInstance() {
		// Every call clears m_data to an empty string, so toString never sees the null that
		// recycle leaves behind. The privilege flags are not cleared here.
		synchronized (ServerHandshake.class) {
			if (s_protocol == null) {
				s_protocol = new ServerHandshake();
			}

			s_protocol.m_data = "";
			
			return s_protocol;
		}
	}

	public void recycle() {
		synchronized (ServerHandshake.class) {			
			m_data = null;
		}
	}

	/*
	 * Reads the version block; characters that are not identifier parts become separators.
	 */
	public void readBuffer(BufferMgr buffer) {
		byte bVersion[] = new byte[MAHOGANY_VERSION_BUF_SZ];

		buffer.readBytes(bVersion, bVersion.length);

		StringBuffer sbVersion = StringBufferPool.getInstance();
		int idx = 0;
		char c = 0;
		for (int i = 0; i < bVersion.length; i++) {
			// The mask maps bytes 0x80 to 0xFF to chars 128 to 255 instead of sign-extended
			// negative values.
			c = (char) (bVersion[i] & 0xff);
			if (Character.isJavaIdentifierPart(c)) {
				sbVersion.append(c);
			}
			else {
				sbVersion.append(SEPERATOR_CHAR);
			}
		}

		// trim drops leading and trailing characters up to and including space, so padding at
		// either end disappears.
		m_data = sbVersion.toString().trim();
		StringBufferPool.recycle(sbVersion);
		
		parseHandshake();
	}

	protected void parseHandshake() {
		// The first space separates the leading token from the privilege letters. If there is no
		// space, every flag is cleared.
		int colonIndex = m_data.indexOf(SEPERATOR_CHAR);
		m_isKeyboardEnabled = m_isVideoEnabled = m_isMouseEnabled = m_isStorageEnabled = m_isCompatibleFirmware = false;
		if (colonIndex != NOT_FOUND) {
//			start search from space
			String privileges = m_data.substring(colonIndex + 1).trim().toLowerCase();			

			m_isKeyboardEnabled = privileges.indexOf(KEYBOARD_PRIVILEGE) != NOT_FOUND;
			m_isVideoEnabled = privileges.indexOf(VIDEO_PRIVILEGE) != NOT_FOUND;
			m_isMouseEnabled = privileges.indexOf(MOUSE_PRIVILEGE) != NOT_FOUND;
			m_isStorageEnabled = privileges.indexOf(STORAGE_PRIVILEGE) != NOT_FOUND;
			// This is a substring match, so the three letters must be contiguous in the privilege
			// text.
			m_isCompatibleFirmware = privileges.indexOf(FIRMWARE_SIGNATURE) != NOT_FOUND;
		}
	}

	public void writeBuffer(BufferMgr buffer) {

	}

	public String toString() {
		ResourceMgr rm = ResourceMgr.getInstance();
		ArrayList params = ArrayListStringBufferPool.getInstance();
		StringBuffer sbData = StringBufferPool.getInstance(m_data); 

		params.add(sbData);

		String hs = rm.getResourceString("server.handshake", params);
		
		StringBufferPool.recycle(sbData);
		ArrayListStringBufferPool.recycle(params);

		return hs;
	}
	public int getId() {
		return 200;
	}

	/**
	 * @return Returns true if the current session got a privilege to use the keyboard
	 */
	public boolean isKeyboardEnabled() {
		return m_isKeyboardEnabled;
	}
	
	/**
	 * @return Returns true if the current session got a permission to see the video from server
	 */
	public boolean isVideoEnabled() {
		return m_isVideoEnabled;
	}
	
	/**
	 * @return Returns true if the current session got a permission to move the mouse over server
	 */
	public boolean isMouseEnabled() {
		return m_isMouseEnabled;
	}
	
	/**
	 * @return Returns true if the current session got a permission to mount storage device on server
	 */
	public boolean isStorageEnabled() {
		return m_isStorageEnabled;
	}
	
	/**
	 * @return Returns true if the firmware on server is compatible with applet
	 */
	public boolean isCompatibleFirmware() {
		return m_isCompatibleFirmware;
	}
}
