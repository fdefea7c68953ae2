/*
 * Integer codes for message endpoints (control, keyboard, mouse) and for event types. The values
 * 0, 1 and 2 appear in both the EP_ and EVENT_ groups, so a number's meaning depends on which
 * group it is compared against. The event numbering has gaps, for example 4, 5 and 134.
 */
package com.dalrator.resmgr;

public class KHMsgResMgr
{
  public static final int EVENT_NONE = -1;
  public static final int EP_CONTROL = 0;
  public static final int EP_KEYBOARD = 1;
  public static final int EP_MOUSE = 2;
  public static final int EVENT_HOST_CONNECTED = 0;
  public static final int EVENT_HOST_DISCONNECTED = 1;
  public static final int EVENT_DATA_RECEIVED = 2;
  public static final int EVENT_LISTEN = 3;
  public static final int EVENT_SEND_DATA = 6;
  public static final int EVENT_JAVA_CLIENT_VERSION = 13;
  public static final int EVENT_PING = 14;
  public static final int EVENT_MOUSE_SYNCH = 15;
  public static final int EVENT_MOUSE_MOVE = 16;
  public static final int EVENT_MOUSE_STATE_CHANGE = 17;
  public static final int EVENT_USB_READY = 22;

  /**
   * This range starts at 127. Codes from 128 upward turn negative if narrowed with a byte cast.
   */
  public static final int EVENT_CLIENT_DISCONNECT_WARNING = 127;
  public static final int EVENT_SET_IP_ADDRESS_REQUEST = 128;
  public static final int EVENT_SET_IP_ADDRESS_RESPONSE = 129;
  public static final int EVENT_DEVCE_DISCOVERY_UPDATE = 130;
  public static final int EVENT_CONNECT_STORAGE_REQUEST = 131;
  public static final int EVENT_CONNECT_STORAGE_RESPONSE = 132;
  public static final int EVENT_DISCONNECT_STORAGE_REQUEST = 133;
  public static final int EVENT_STORAGE_VERSION = 135;
  public static final int EVENT_DSO_STORAGE_VERSION = 136;
  public static final int EVENT_DIAGS_IN_PROGRESS = 140;
}
