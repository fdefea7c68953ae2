/*
 * Defines the one-byte message codes of the protocol as int constants, and maps each code a
 * message can arrive with to the protocol object that reads it. Each device group has a base:
 * server codes take the first 16 values and client codes take the next 16. For the keyboard, for
 * example, 0xC0 starts the server half and 0xD0 starts the client half. getInstance lazily makes
 * one shared instance. getProtocol on that instance returns message singletons, each fetched
 * through its own class's getInstance.
 */
package com.dalrator.resmgr;

import com.dalrator.mahoganyprotocol.*;

/**
 *  This class contains all the message constants.
 */
public final class MsgResourceMgr
{
	/**
	 *	Console message bases
	 */
	public static final int		CONSOLE_BASE = 0x60;
	/**
	 * Server codes start at the base itself. For the console, the client half is written as 0x70,
	 * which equals CONSOLE_BASE + 16, as in the other groups.
	 */
	public static final int		CONSOLE_SERVER_BASE = CONSOLE_BASE;
	public static final int		CONSOLE_CLIENT_BASE = 0x70;

	/**
	 *	Storage messages bases
	 */
    public static final int	STORAGE_BASE = 0x80;
	public static final int		STORAGE_SERVER_BASE = STORAGE_BASE;
	/**
	 * 0x80 + 16 = 0x90, so storage client codes run from 0x90 and storage server codes stay below
	 * it.
	 */
	public static final int		STORAGE_CLIENT_BASE = STORAGE_BASE + 16;

	/**
	 *	Keyboard messages starting values
	 */
	public static final int		KEYBOARD_BASE = 0xC0;
	public static final int		KEYBOARD_SERVER_BASE = KEYBOARD_BASE;
	public static final int		KEYBOARD_CLIENT_BASE = KEYBOARD_BASE + 16;

	/**
	 *	Graphics message bases
	 */
    public static final int GRAPHICS_BASE = 0xE0;
	public static final int		GRAPHICS_SERVER_BASE = GRAPHICS_BASE;
	public static final int		GRAPHICS_CLIENT_BASE = GRAPHICS_BASE + 16;

	
	/**
	 *	mouse message bases
	 */
	public static final int		MOUSE_BASE = 0xA0;
	public static final int		MOUSE_SERVER_BASE = MOUSE_BASE;
	/**
	 * Mouse client codes start at 0xA0 + 16 = 0xB0. Only client mouse messages are defined here,
	 * and getProtocol has no case in the mouse range.
	 */
	public static final int		MOUSE_CLIENT_BASE = MOUSE_BASE + 16;
	
	// Console messages 
	public static final int		CONSOLE_OUTPUT = CONSOLE_SERVER_BASE + 1;
	public static final int		SERIAL_WRITE_LOCK_STATUS = CONSOLE_SERVER_BASE + 2;	
	/**
	 * The console client half is 0x71 and 0x72. Only the server pair above, 0x61 and 0x62, has a
	 * getProtocol case.
	 */
	public static final int		SERIAL_KEYPRESS = CONSOLE_CLIENT_BASE + 1;
	public static final int		SERIAL_TAKE_WRITE_LOCK = CONSOLE_CLIENT_BASE + 2;

	// Storage messages
	public static final int		STORAGE_CLIENT_CONNECT	= STORAGE_CLIENT_BASE + 9; // $99
	public static final int		STORAGE_CLIENT_DISCONNECT = STORAGE_CLIENT_BASE + 10; // $9A
	/**
	 * 0x80 + 9 = 0x89 = 137, the literal that getProtocol maps to StorageStatus.
	 */
	public static final int		STORAGE_SERVER_STATUS = STORAGE_SERVER_BASE + 9; // $89

	// Mouse messages
	public static final int	CLIENT_ABSOLUTE_MODE 			= MOUSE_CLIENT_BASE + 1;
	public static final int	CLIENT_RELATIVE_MODE 			= MOUSE_CLIENT_BASE + 2;
	public static final int	BUTTON_STATE_AT_ABSOLUTE 	= MOUSE_CLIENT_BASE + 3;
	public static final int	BUTTON_STATE_AT_RELATIVE 	= MOUSE_CLIENT_BASE + 4;
	public static final int	MOUSE_MOVE 								= MOUSE_CLIENT_BASE + 5;


	//Graphics/client messages
	public static final int REQUEST_VESA_MODE			= GRAPHICS_CLIENT_BASE + 1;
	public static final int	INVALIDATE						= GRAPHICS_CLIENT_BASE + 2;
	public static final int	INFORM_HLEVEL_COMPRESSION		= GRAPHICS_CLIENT_BASE + 3;
	public static final int	INFORM_SLEEP_MODE				= GRAPHICS_CLIENT_BASE + 4;
	public static final int	INFORM_FORCE_8BPP_MODE	= GRAPHICS_CLIENT_BASE + 6;
	public static final int	INFORM_BSE_MODE					= GRAPHICS_CLIENT_BASE + 7;
	public static final int	NATIVE_CMD							= GRAPHICS_CLIENT_BASE + 8;
	public static final int	REGION_OF_INTEREST			= GRAPHICS_CLIENT_BASE + 9;
	public static final int REQUEST_REGION					= GRAPHICS_CLIENT_BASE + 10;
	public static final int INFORM_BANDWIDTH		= GRAPHICS_CLIENT_BASE + 11;

	//Graphics / server messages
	public static final int	SSP_LOW_BANDWIDTH_BIT_BLT 	= GRAPHICS_SERVER_BASE + 0;
	public static final int INFORM_VESA_MODE	= GRAPHICS_SERVER_BASE + 1;
	public static final int BIT_BLT	  				= GRAPHICS_SERVER_BASE + 2;
	public static final int ENHANCE_BIT_BLT			= GRAPHICS_SERVER_BASE + 3;
	public static final int STANDBY_POWER				= GRAPHICS_SERVER_BASE + 4;
	public static final int INFORM_CPU_UTILIZATION	= GRAPHICS_SERVER_BASE + 5;
	public static final int SET_PALETTE		  			= GRAPHICS_SERVER_BASE + 6;
	public static final int BSE_BLT_BIT		  			= GRAPHICS_SERVER_BASE + 7;
	public static final int GRAPHICS_IDLE		  		= GRAPHICS_SERVER_BASE + 8;
	public static final int HW_CURSOR_STATUS			= GRAPHICS_SERVER_BASE + 9;
	public static final int SET_TEXT_CURSOR						= GRAPHICS_SERVER_BASE + 10;
	public static final int SPECIAL_GRAPHICS_BIT				= GRAPHICS_SERVER_BASE + 11;
	public static final int MATROX_GRAPHICS_CURSOR			= GRAPHICS_SERVER_BASE + 12;
	/**
	 * 0xE0 + 13 = 237, which getProtocol maps to SecureBitBlt, and 238 (offset 14) maps to
	 * SecureEnhanceBitBlt. The switch keys on numbers, so these constant names do not choose the
	 * reader.
	 */
	public static final int SSP_BIT_BLT									= GRAPHICS_SERVER_BASE + 13;
	public static final int MATROX_GRAPHICS_REGISTER_VALUE	= GRAPHICS_SERVER_BASE + 14;
	public static final int SEQUENCE_NUMBER	=							GRAPHICS_SERVER_BASE + 15;
	/**
	 * 0xE0 + 16 = 0xF0, the same value as GRAPHICS_CLIENT_BASE. No client constant uses offset 0,
	 * so no named client code equals it.
	 */
	public static final int BSE_BLT_BIT_2 	= 								GRAPHICS_SERVER_BASE + 16;
	//Keyboard messages
	public static final int KEY_STATE_CHANGE		= KEYBOARD_CLIENT_BASE + 1; //Serial
	public static final int CLIENT_NOP			   	= KEYBOARD_CLIENT_BASE + 2; //Serial
	public static final int REQUEST_PRIMARY_CONTROL	 = KEYBOARD_CLIENT_BASE + 3;
	public static final int VIDEO_PING	= KEYBOARD_CLIENT_BASE + 4;
	public static final int INFORM_KEY_INDICATORS = KEYBOARD_CLIENT_BASE + 5; //Serial
	public static final int DISCONNECT_USER = KEYBOARD_CLIENT_BASE + 6;	//Serial
	public static final int RELINQUISH_FULL_CONTROL	= KEYBOARD_CLIENT_BASE + 7;
	public static final int CLIENT_DISCONNECT								= KEYBOARD_CLIENT_BASE + 8; //Serial
	public static final int KEYBOARD_TURNSCREENON				= KEYBOARD_CLIENT_BASE + 9; //sent to server
	public static final int KEYBOARD_TURNSCREENOFF				= KEYBOARD_CLIENT_BASE + 10;//sent to server
	public static final int CLIENT_SERIAL_NOP						= KEYBOARD_CLIENT_BASE + 12; //serial
	public static final int CLIENT_HANDSHAKE	= KEYBOARD_CLIENT_BASE + 13; //Serial
	public static final int OEM_MESSAGE						= KEYBOARD_CLIENT_BASE + 14;

	//Keyboard/server
	public static final int REQUEST_KEY_INDICATORS = KEYBOARD_SERVER_BASE + 1;
	public static final int MULTI_USER_STATE	=	KEYBOARD_SERVER_BASE + 5;
	public static final int SERVER_DISCONNECT = KEYBOARD_SERVER_BASE + 6; //Only on Serial
	public static final int SERVER_HANDSHAKE = KEYBOARD_SERVER_BASE + 8;//Serial
	public static final int FIRMWARE_VERSION = KEYBOARD_SERVER_BASE + 9; //Serial
	public static final int AUTHEN_FAILURE = KEYBOARD_SERVER_BASE + 10; // Serial

	protected static MsgResourceMgr s_msgResourceMgr = null;

	public static synchronized MsgResourceMgr getInstance()
	{
		// The check runs inside the synchronized method, so two callers arriving together on first
		// use cannot each create an instance.
		if (s_msgResourceMgr == null)
		{
			s_msgResourceMgr = new MsgResourceMgr();
		}

		return s_msgResourceMgr;
	}

	/**
	 * The protocol object that reads a received message, keyed by the code the message arrives
	 * with (MessageReceiver.parseCommand's cases), or null for a code no server message has.
	 */
	public MahoganyProtocol getProtocol(int id)
	{
		// Only the console cases use named constants; the rest are decimal literals. For example,
		// 201 = 0xC0 + 9 = FIRMWARE_VERSION and 197 = 0xC5 = MULTI_USER_STATE.
		switch (id)
		{
			case CONSOLE_OUTPUT:			return SerialConsoleOutput.getInstance();
			case SERIAL_WRITE_LOCK_STATUS:	return SerialWriteLockStatus.getInstance();
			case 137:	return StorageStatus.getInstance();
			case 192:	return SecureInformKeyIndicators.getInstance();
			// 194 (0xC2) has no body and falls through to the 201 case, so FirmwareVersion reads
			// both codes.
			case 194:
			case 201:	return FirmwareVersion.getInstance();
			case 197:	return MultiUserState.getInstance();
			case 198:	return ServerDisconnect.getInstance();
			case 200:	return ServerHandshake.getInstance();
			case 203:	return SecureMultiUserState.getInstance();
			case 204:	return SecureServerDisconnect.getInstance();
			case 206:	return SecureServerHandshake.getInstance();
			case 207:	return SecureFirmwareVersion.getInstance();
			// 213 = 0xD0 + 5, the value of INFORM_KEY_INDICATORS, a code from the keyboard client
			// half.
			case 213:	return InformKeyIndicators.getInstance();
			case 224:	return LowBandwidthSSPBitBlt.getInstance();
			case 225:	return InformVesaMode.getInstance();
			case 226:	return BitBlt.getInstance();
			case 227:	return EnhanceBitBlt.getInstance();
			case 228:	return StandbyPower.getInstance();
			case 229:	return InformCPUUtilization.getInstance();
			case 230:	return SetPalette.getInstance();
			case 231:	return BSEBitBlt.getInstance();
			case 232:	return GraphicsIdle.getInstance();
			case 233:	return HWCursorStatus.getInstance();
			case 234:	return SetTextCursor.getInstance();
			case 235:	return SpecialGraphicsBit.getInstance();
			case 236:	return MatroxGraphicsCursor.getInstance();
			case 237:	return SecureBitBlt.getInstance();
			case 238:	return SecureEnhanceBitBlt.getInstance();
			case 239:	return SequenceNumber.getInstance();
			case 240:	return BSEBitBlt2.getInstance();
			// Any code without a case yields null, including every mouse code and 241 (0xF1)
			// upward. Callers must handle null before reading.
			default:	return null;
		}
	}
}
