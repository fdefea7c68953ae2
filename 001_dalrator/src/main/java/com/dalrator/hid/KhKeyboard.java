package com.dalrator.hid;

/*
 * Keeps the state of the virtual hid keyboard, including modifier keys.
 */
public class KhKeyboard extends HID
{
	// Fields
	// ////////////////////////////////////////

	protected static KhKeyboard s_keyboard = null;
	protected KhKeyboardReport hidKbdRpt;
	
	protected KhKeyboard() {
		hidKbdRpt = new KhKeyboardReport();
	}
	
	/**
	 * Created lazily under the class lock, so concurrent callers get the same instance.
	 */
	public static KhKeyboard getInstance() {
		synchronized (KhKeyboard.class) {
			if (s_keyboard == null) {
				s_keyboard = new KhKeyboard();
			}
			return s_keyboard;
		}
	}

	/**
	 * The next getInstance builds a new keyboard with no modifiers and all slots zero.
	 */
	public static void recycle() {
		synchronized (KhKeyboard.class) {
			s_keyboard = null;
		}
	}
	
	public void onKeyReleased(int iVKKeyCode) {

		//if it is a modifier key (VK_LAST_MODIFIER - VK_FIRST_MODIFIER)
	    if (iVKKeyCode>=0xE0 && iVKKeyCode<=0xE7)
		{
			// Usage codes 0xE0 to 0xE7 map to modifier bits 0 to 7, e.g. 0xE2 gives 0x04.
			byte key = (byte) ( 1 << (iVKKeyCode - 0xE0));
			// Releasing a modifier that is not held is ignored.
			if ( (key & hidKbdRpt.byModifierKeys) == 0 )
			{
				// key error ROLL OVER
				return;
			}
			hidKbdRpt.byModifierKeys = (byte)(hidKbdRpt.byModifierKeys & ~key);
		}
		else	// regular key
		{
			//find if the key is in the byKeyValue array

			for (int i = 0; i < hidKbdRpt.abyKeyValue.length; i ++)
			{
				// Every matching slot is zeroed in place without compacting, so later presses can
				// reuse the gap.
				if( hidKbdRpt.abyKeyValue[i] == ((byte) iVKKeyCode))
				{
					hidKbdRpt.abyKeyValue [i] = 0; //Make sure we zero it out
				}
			}
		}
	}

	public void onKeyPressed(int iVKKeyCode) {

		if (iVKKeyCode>=0xE0 && iVKKeyCode<=0xE7)
		{
			byte key = (byte) ( 1 << (iVKKeyCode - 0xE0));
			if ( (key & hidKbdRpt.byModifierKeys) != 0 )
			{
				// key error ROLL OVER
				return;
			}
			hidKbdRpt.byModifierKeys = (byte)(hidKbdRpt .byModifierKeys | key);
		}
		else	// regular keys
		{
			// A key that is already held anywhere in the slots is not added again.
			for (int i = 0; i < hidKbdRpt.abyKeyValue.length; i ++)
			{
				if( hidKbdRpt.abyKeyValue[i] == ((byte) iVKKeyCode)) {
					return;
				}
			}
			// A key fills the first zero slot; when all six are taken the press is dropped.
			for (int i = 0; i < hidKbdRpt.abyKeyValue.length; i ++)
			{
				// already in the list
				if( hidKbdRpt.abyKeyValue[i] == ((byte) iVKKeyCode)) {
					break;
				}
				//find an empty slot
				else if( hidKbdRpt.abyKeyValue[i] == 0 )
				{
					hidKbdRpt.abyKeyValue[i] = ((byte) iVKKeyCode);
					break;
				}// end if
			}	// for loop
		}
	}
	
	public byte[] getReport() {
		byte [] report = new byte[KhKeyboardReport.SIZE];
		
		report[0] = hidKbdRpt.byModifierKeys;
		report[1] = hidKbdRpt.byReserved;
		// Byte 0 is modifiers, byte 1 reserved, bytes 2 to 7 the key slots.
		System.arraycopy(hidKbdRpt.abyKeyValue, 0, report, 2, 6);
		return report;
	}
}
