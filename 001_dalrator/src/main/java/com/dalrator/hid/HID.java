/*
 * Holds shared constants for the HID classes: descriptor type codes, mouse button identifiers and
 * their report bit masks, report descriptor lengths and key-slot sizes. Mouse and KhKeyboard
 * extend it and so use these names unqualified.
 */
package com.dalrator.hid;

/**
 * used to store information about hid descriptors
 *
 */
public class HID {
	public static final byte STD_DEVICE = 1;
	public static final byte STD_CONFIG = 2;
	public static final byte STD_STRING = 3;
	public static final byte STD_INTERFACE = 4;
	public static final byte STD_ENDPOINT = 5;
	public static final byte STD_DEVICE_QUAL = 6;
	public static final byte STD_OTH_SPEED_CFG = 7;
	public static final byte STD_INTFC_POWER = 8;
	
	public static final byte CLS_HID = 0x21;
	public static final byte CLS_HUB = 0x29;
	
	public static final byte HID_REPORT = 0x22;
	public static final byte HID_PHYSICAL = 0x23;
	
	/**
	 * These are button identifiers, not bit masks. Mouse maps 1 to mask 0x01, 2 (middle) to mask
	 * 0x04 and 3 (right) to mask 0x02.
	 */
	public static final byte MOUSE_BUTTON_LEFT = 1;
	public static final byte MOUSE_BUTTON_MIDDLE = 2;
	public static final byte MOUSE_BUTTON_RIGHT = 3;

	// used to set the report descriptor length for calculation of
	// wTotolLength
	public final static short REPORT_DESCRIPTOR_KBD_LENGTH = 0x003f;
	public final static short REPORT_DESCRIPTOR_MOUSE_LENGTH = 0x0032;
	
	public final static byte MOUSE_LEFT_BUTTON_MASK = (byte) 0x01;
	public final static byte MOUSE_RIGHT_BUTTON_MASK = (byte) 0x02;
	public final static byte MOUSE_MIDDLE_BUTTON_MASK = (byte) 0x04;

	/**
	 * RING_SIZE is defined from this, so both are 6. KhKeyboardReport allocates its six key bytes
	 * with its own literal, so changing this value alone does not resize the report.
	 */
	public final static int KEY_REPORT_SLOTS_COUNT = 6;
	public final static byte RING_EMPTY = (byte) 0xFF;
	public final static int RING_SIZE = KEY_REPORT_SLOTS_COUNT;

	public final static int MOUSE_MOVE_TIME_INTERVAL = 300;

	protected HID() {
	}
}
