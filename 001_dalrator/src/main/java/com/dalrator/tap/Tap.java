/*
 * Collects the integer codes shared by the tap message classes: message types, dialog identifiers
 * and small parameter values. Each message class passes one of the type codes, with a payload
 * size, to the KHTapHeader constructor; for example, TapKHGraphicGeometry passes
 * KHTAP_GRAPHICS_GEOMETRY. Every code listed as D->S has the top bit set (0x8000xxxx), and every
 * S->D code leaves it clear, so that bit alone shows the direction. Dialog identifiers and storage
 * state values are longs, kept apart from the int message types.
 */
package com.dalrator.tap;

public class Tap 
{
	//tap published messages D->S to DLL
    public static final int KHTAP_SEVER_VERSION          	 = 0x80000001;
    public static final int KHTAP_LOGIN_CREDENTIALS          = 0x80000002;
    public static final int KHTAP_FULL_CONTROL_ON_OFF	     = 0x80000051;
    public static final int KHTAP_LM_ON_OFF				     = 0x80000060;

    /**
     * Display requests sit at 0x1xx. The gaps at 0x103, 0x104 and 0x106 are filled by the S->D
     * graphics data, geometry and FPS codes below, so both directions share one numbering of this
     * range.
     */
    public static final int KHTAP_SET_BSE 	                 = 0x80000100;
    public static final int KHTAP_SET_BANDWIDTH 		     = 0x80000101;
    public static final int KHTAP_REQUEST_GRAPHICS           = 0x80000102;
    public static final int KHTAP_REQUEST_FPS 	             = 0x80000105;
	 
    /**
     * Input codes use 0x2xx for the mouse and 0x3xx for the keyboard.
     */
    public static final int KHTAP_MOUSE_SYNCH                = 0x80000200;
    public static final int KHTAP_MOUSE_EVENTS 	             = 0x80000201;
    public static final int KHTAP_KEYBOARD_STROKES 	         = 0x80000300;
    
    /**
     * Storage codes share the 0x4xx range with the S->D discovery (0x400) and status (0x403)
     * codes: connect is 0x401, disconnect 0x402 and activate 0x404.
     */
    public static final int KHTAP_STG_CONNECT				 = 0x80000401;
    public static final int KHTAP_STG_DISCONNECT			 = 0x80000402;
	public static final int KHTAP_STORAGE_ACTIVATE           = 0x80000404;
    /**
     * These are long payload values, not message types: 1 means connected and 0 means
     * disconnected.
     */
    public static final long KHTAP_STORAGE_CONNECTED	     = 0x0000000000000001;
    public static final long KHTAP_STORAGE_DISCONNECTED	     = 0x0000000000000000;

    //tap published messages  S->D to DLL
    public static final int KHTAP_CLIENT_VERSION             = 0x00000000;
    /**
     * S->D codes start at 0 with the client version, which is the type TapKHVersion uses.
     */
    public static final int KHTAP_CLIENT_CLOSED_BY_USER      = 0x00000003;
    
    
    /**
     * Each connection kind takes three consecutive codes: attempt at its base, success at +1 and
     * failure at +2. The bases are 0x10, 0x13, 0x16 and 0x19, so video failure is 0x13 + 2 = 0x15.
     */
    public static final int KHTAP_TOKEND_CONNECT_ATTEMPT     = 0x00000010;
    public static final int KHTAP_TOKEND_CONNECT_SUCCESS     = 0x00000011;
    public static final int KHTAP_TOKEND_CONNECT_FAILURE     = 0x00000012;

    public static final int KHTAP_VIDEO_CONNECT_ATTEMPT      = 0x00000013;
    public static final int KHTAP_VIDEO_CONNECT_SUCCESS      = 0x00000014;
    public static final int KHTAP_VIDEO_CONNECT_FAILURE      = 0x00000015;
     
    public static final int KHTAP_KMUSB_CONNECT_ATTEMPT      = 0x00000016;
    public static final int KHTAP_KMUSB_CONNECT_SUCCESS      = 0x00000017;
    public static final int KHTAP_KMUSB_CONNECT_FAILURE      = 0x00000018;

    public static final int KHTAP_DLLSO_CONNECT_ATTEMPT      = 0x00000019;
    public static final int KHTAP_DLLSO_CONNECT_SUCCESS      = 0x0000001A;
    public static final int KHTAP_DLLSO_CONNECT_FAILURE      = 0x0000001B;
          
    public static final int KHTAP_DIALOG_DISPLAY			 = 0x00000040;

    public static final int KHTAP_FULL_CONTROL_STATUS        = 0x00000050;
    public static final int KHTAP_GRAPHICS_DATA              = 0x00000103;
    public static final int KHTAP_GRAPHICS_GEOMETRY          = 0x00000104;
    public static final int KHTAP_CURRENT_FPS                = 0x00000106;
    
    public static final int KHTAP_DEVICE_DISCOVERY      	 = 0x00000400;
    public static final int KHTAP_STORAGE_STATUS			 = 0x00000403;
    
    /**
     * Dialog identifiers step by 0x10 per group, with a related sub-dialog at +1. Login full is
     * 0x00 and basic 0x01, preference is 0x10 with its log-file page at 0x11, and storage is 0x20
     * with add-device at 0x21. The full-control group uses 0x30 to 0x32.
     */
    public static final long KHTAP_DLG_LOGIN_FULL      				    = 0x0000000000000000;
    public static final long KHTAP_DLG_LOGIN_BASIC      				= 0x0000000000000001;
    public static final long KHTAP_DLG_PREFERENCE      					= 0x0000000000000010;
    public static final long KHTAP_DLG_PREFERENCE_LOG_FILE      		= 0x0000000000000011;
    public static final long KHTAP_DLG_STORAGE     			          	= 0x0000000000000020;
    public static final long KHTAP_DLG_STORAGE_ADD_DEVICE      		    = 0x0000000000000021;
    public static final long KHTAP_DLG_TAKE_FULL_CTL                    = 0x0000000000000030;
    public static final long KHTAP_DLG_RELINQUISH_FULL_CTL      		= 0x0000000000000031;
    public static final long KHTAP_DLG_DISCONNECT_USER         	        = 0x0000000000000032;
    public static final long KHTAP_DLG_HELP_ABOUT              		    = 0x0000000000000040;
    public static final long KHTAP_DLG_PERFORMANCE                      = 0x0000000000000050;
    public static final long KHTAP_DLG_VIRTUAL_KEYBOARD                 = 0x0000000000000060;
    public static final long KHTAP_DLG_MAIN_WINDOW                      = 0x0000000000000070;
    
    /**
     * Error and prompt dialogs count up from the base 0x10000000, which equals
     * KHTAP_DLG_ERR_KVM_EXE, through 0x10000029. The range also holds codes without ERR in their
     * names, such as the offer and view-only prompts, so a test like id >= KHTAP_DLG_ERR_BASE
     * matches those too.
     */
    public static final long KHTAP_DLG_ERR_BASE                         = 0x0000000010000000;
    public static final long KHTAP_DLG_ERR_KVM_EXE                      = 0x0000000010000000;
    public static final long KHTAP_DLG_ERR_STORAGE_LOAD                 = 0x0000000010000001;
    public static final long KHTAP_DLG_ERR_CREDENTIALS                  = 0x0000000010000002;
    public static final long KHTAP_DLG_LOGIN_TOO_MANY_TIMES				= 0x0000000010000003;
    public static final long KHTAP_DLG_ERR_FULL_CTRL_LOST				= 0x0000000010000004;   
    public static final long KHTAP_DLG_ERR_SESSION_TIMED_OUT     		= 0x0000000010000005;
    public static final long KHTAP_DLG_ERR_SERVER_DISCONNECTED   		= 0x0000000010000006;
    public static final long KHTAP_DLG_ERR_UNSUPPORTED_FW    			= 0x0000000010000007;
    public static final long KHTAP_DLG_ERR_MSS		        			= 0x0000000010000008;
    public static final long KHTAP_DLG_ERR_ANOTHER_FULL_CTRL     		= 0x0000000010000009;
    public static final long KHTAP_DLG_ERR_ANOTHER_CONNECTED           	= 0x000000001000000A;
    public static final long KHTAP_DLG_ERR_REQUEST_FULL_CTRL    		= 0x000000001000000B;
    public static final long KHTAP_DLG_ERR_STORAGE_STATUS       		= 0x000000001000000C;
    public static final long KHTAP_DLG_ERR_REINSERT_MEDIA       		= 0x000000001000000D;
    public static final long KHTAP_DLG_ERR_DST_UNRESPONSIVE     		= 0x000000001000000E;
    public static final long KHTAP_DLG_ERR_STORAGE_LOST       			= 0x000000001000000F;
    public static final long KHTAP_DLG_ERR_VIDEO_LOST		        	= 0x0000000010000010;
    public static final long KHTAP_DLG_ERR_INVALID_SERVER				= 0x0000000010000011;
    public static final long KHTAP_DLG_ERR_UNKNOWN_HOST					= 0x0000000010000012;
    public static final long KHTAP_DLG_ERR_INVALID_PORT					= 0x0000000010000013;
    public static final long KHTAP_DLG_ERR_NO_IP_MSS					= 0x0000000010000014;
    public static final long KHTAP_DLG_ERR_NO_DEVICES_SELECTED			= 0x0000000010000015;
    public static final long KHTAP_DLG_ERR_CANT_DISCONNECT_SELF			= 0x0000000010000016;
    public static final long KHTAP_DLG_ERR_DISCONNECT_USER				= 0x0000000010000017;
    public static final long KHTAP_DLG_ERR_LOG_FILE						= 0x0000000010000018;
    public static final long KHTAP_DLG_ERR_INVLAID_BW					= 0x0000000010000019;
    public static final long KHTAP_DLG_ERR_INVLAID_TIMEOUT				= 0x000000001000001A;
    public static final long KHTAP_DLG_ERR_INTERNAL_PORT				= 0x000000001000001B;
    public static final long KHTAP_DLG_ERR_INVALID_STORAGE_PORT			= 0x000000001000001C;
    public static final long KHTAP_DLG_ERR_INVALID_FOLDER				= 0x000000001000001D;
    public static final long KHTAP_DLG_ERR_DEVICE_EXIST					= 0x000000001000001E;
    public static final long KHTAP_DLG_ERR_CONFIRM_STORAGE_REMOVE		= 0x000000001000001F;
    public static final long KHTAP_DLG_OFFER_FULL_CTL					= 0x0000000010000020;
    public static final long KHTAP_DLG_REMAIN_VIEW_ONLY					= 0x0000000010000021;
    public static final long KHTAP_DLG_INVALID_PILOT					= 0x0000000010000022;
    public static final long KHTAP_DLG_ERR_SERIAL_LOCK_LOST           	= 0x0000000010000023;
    public static final long KHTAP_DLG_ERR_REQUEST_SERIAL_CTRL 			= 0x0000000010000024;
    public static final long KHTAP_DLG_ERR_SERIAL_LOST        			= 0x0000000010000025;
    public static final long KHTAP_DLG_ERR_FILE_LEN    					= 0x0000000010000026;
    public static final long KHTAP_DLG_ERR_DIAGNOSTICS_IN_PROGRESS      = 0x0000000010000027;
    public static final long KHTAP_DLG_KNOWN_HOST_ENTRY_FAILURE         = 0x0000000010000028;
    public static final long KHTAP_DLG_SELFSIGNED_CERT_VALIDATION_FAILURE = 0x0000000010000029;
    
    //Additional constants
    public static int PARAM_TURN_LM_OFF  					= 0;
    public static int PARAM_TURN_LM_ON   					= 1;
    /**
     * Full-control values use the same 0/1 polarity as the LM switch: 0 for
     * PARAM_RELIQUISH_FULL_CONTROL and 1 for taking control.
     */
    public static int PARAM_RELIQUISH_FULL_CONTROL  		= 0;
    public static int PARAM_TAKE_FULL_CONTROL  				= 1;
    /**
     * Press is 1 and release is 0. Buttons are numbered separately, from 0 for none through 3 for
     * right, with middle at 2.
     */
    public static int PARAM_MOUSE_PRESS 					= 1;
    public static int PARAM_MOUSE_RELEASE 					= 0;
    public static int PARAM_NO_BUTTON       				= 0;
    public static int PARAM_LEFT_BUTTON     				= 1; 
    public static int PARAM_MIDDLE_BUTTON  					= 2;
    public static int PARAM_RIGHT_BUTTON  					= 3;
    /**
     * Connection failure reasons start at 1, so 0 is not one of them: 1 is a failed attempt and 2
     * a lost connection.
     */
    public static final int PARAM_CONNECTION_ATTEMPT_FAILURE			 = 1;
    public static final int PARAM_CONNECTION_LOST			 = 2;
    /**
     * View-only is 0 and full control is 1, the same polarity as PARAM_TAKE_FULL_CONTROL.
     */
    public static final int PARAM_IS_VIEW_ONLY					= 0;
    public static final int PARAM_IS_FULL_CONTROL				= 1;
    
    //Put the header files sizes as constants here for quick access by other classes. 
    public static final int PAYLOAD_SIZE_FPS		= 16;
    
    /**
     * PAYLOAD_SIZE_FPS is the 16-byte payload size that TapKHFramePerSecond passes to its header,
     * and also the byte count it copies from GetFPS. TAP_HEADER_SIZE is likewise 16.
     */
    public static final int TAP_HEADER_SIZE			= 16;    	 
	  
    
}
