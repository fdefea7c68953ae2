package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/**
 *
 * com.dalrator.mahoganyprotocol.ClientRelativeMode
 *
 * Full/Relative mouse mode
 * 
 */
public class ClientRelativeMode extends MahoganyProtocol {
  /**
   * Both flags share one byte. Relative plus hide is sent as 0x11, and absolute with the cursor
   * shown as 0x00.
   */
  public static final byte RELATIVE_MASK = (byte) 0x01;
  public static final byte HIDE_MASK = (byte) 0x10;

  // Singleton
  protected static ClientRelativeMode s_protocol = null;

  // Data members
  protected byte m_relative_hide;

  /**
   * Constructor
   */
  protected ClientRelativeMode() {
    // Avoid RELATIVE_MASK
    m_relative_hide = 0 & ~RELATIVE_MASK;
  }

  /**
   * Get an instance of the class
   */
  public static ClientRelativeMode getInstance() {
    // Singleton whose flags are not reset here, so each setting persists until it is changed. It
    // starts absolute with the cursor shown.
    synchronized (ClientRelativeMode.class) {
      if (s_protocol == null) {
        s_protocol = new ClientRelativeMode();
      }

      return s_protocol;
    }
  }

  /**
   * Recycle
   */
  public void recycle() {
  }

  /**
   * Read from packet buffer
   */
  public void readBuffer(BufferMgr bufferMgr) {
  }

  /**
   * Write to buffer
   */
  public void writeBuffer(BufferMgr bufferMgr) {
    // A single byte carries both the relative and hide bits.
    bufferMgr.write(m_relative_hide);
  }

  /**
   * Reports only the relative bit. The hide bit is not shown.
   */
  public String toString() {
    ResourceMgr resourceMgr = ResourceMgr.getInstance();
    StringBuffer cursorBuffer = StringBufferPool.getInstance();

    // Extract data into StringBuffer
    if ((m_relative_hide & RELATIVE_MASK) != 0) {
      cursorBuffer.append(resourceMgr.getResourceString("true.stmt"));
    } else {
      cursorBuffer.append(resourceMgr.getResourceString("false.stmt"));
    }

    ArrayList bufferPool = ArrayListStringBufferPool.getInstance();
    bufferPool.add(cursorBuffer);

    String strRet = resourceMgr.getResourceString("client.relative.mode",
        bufferPool);
    // Recycle
    ArrayListStringBufferPool.recycle(bufferPool);

    // Recycled only after getResourceString has used it.
    StringBufferPool.recycle(cursorBuffer);

    return strRet;
  }

  /**
   * Convert to packet ID
   */
  public int getId() {
    // Packet ID for the mouse mode packet.
    return 178;
  }

  /**
   * Check whether it is operating under relative mode
   */
  public boolean getRelativeMode() {
    return (m_relative_hide & RELATIVE_MASK) != 0;
  }

  /**
   * Set relative mode for mouse
   * Set absolute mode if relative is false
   */
  public void setRelativeMode(final boolean relative) {
    // Clear first, then set, so only the relative bit changes and the hide bit is preserved.
    m_relative_hide &= ~RELATIVE_MASK;

    if (relative == true) {
      m_relative_hide |= RELATIVE_MASK;
    }
  }

  /**
   * Set client to hide mouse cursor or not
   */
  public void setMouseHide(final boolean hide) {
    // Same pattern for the hide bit, leaving the relative bit untouched.
    m_relative_hide &= ~HIDE_MASK;

    if (hide == true) {
      m_relative_hide |= HIDE_MASK;
    }
  }
}
