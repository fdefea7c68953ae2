/*
 * Holds one keyboard report: a modifier bit byte, a reserved byte that is always zero, and six
 * key-code slots. SIZE is their total of 8 bytes, which KhKeyboard.getReport writes out in that
 * order.
 */
package com.dalrator.hid;

/**
 * represents the report send to host.
 *
 */
public class KhKeyboardReport {
	protected byte byModifierKeys;
	protected byte byReserved;
	protected byte[] abyKeyValue;
	public static final int SIZE = 8;

	public KhKeyboardReport() {
		_KeyboardReport((byte) (0), new byte[] { 0, 0, 0, 0, 0, 0 });
	}

	public KhKeyboardReport(byte byModifierKeys, byte[] abyKeyValue) {
		_KeyboardReport(byModifierKeys, abyKeyValue);
	}

	protected void _KeyboardReport(byte byModifierKeys, byte[] abyKeyValue) {
		this.byModifierKeys = byModifierKeys;
		this.byReserved = 0;
		this.abyKeyValue = new byte[6];

		// At most six codes are copied, so a longer array is truncated and a shorter one leaves
		// the trailing slots zero.
		int max = Math.min(this.abyKeyValue.length, abyKeyValue.length);
		System.arraycopy(abyKeyValue, 0, this.abyKeyValue, 0, max);
	}
}
