/*
 * Packet that carries one user ID byte for disconnecting that user, kept as a single shared
 * instance. setUserId stores the byte, writeBuffer emits it and toString puts it into the
 * "disconnect.user" resource text. getInstance never resets the ID, so an earlier value stays
 * until it is replaced.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

/**
 *
 * com.dalrator.mahoganyprotocol.DisconnectUser
 *
 * Disconnect user
 * 
 */
public class DisconnectUser extends MahoganyProtocol {
  // Singleton
  protected static DisconnectUser s_protocol = null;

  // Data members
  protected byte m_userId;

  /**
   * Constructor
   */
  protected DisconnectUser() {
    m_userId = 0;
  }

  /**
   * Get an instance of the class
   */
  public static DisconnectUser getInstance() {
    synchronized (DisconnectUser.class) {
      if (s_protocol == null) {
        s_protocol = new DisconnectUser();
      }
      return s_protocol;
    }
  }

  /**
   * recycle
   */
  public synchronized void recycle() {
  }

  /**
   * Read from bytequeue
   */
  public void readBuffer(BufferMgr bufferMgr) {
  }

  /**
   * Write to ByteQueue
   */
  public void writeBuffer(BufferMgr bufferMgr) {
    bufferMgr.write(m_userId);
  }

  /**
   * Convert to string
   */
  public String toString() {
    ResourceMgr resourceMgr = ResourceMgr.getInstance();

    ArrayList bufferPool = ArrayListStringBufferPool.getInstance();
    StringBuffer userIdBuffer = StringBufferPool.getInstance();

    // The byte is widened to int and appended in signed decimal, so an ID of (byte) 0xC8 prints as
    // -56, not 200.
    userIdBuffer.append(m_userId);

    bufferPool.add(userIdBuffer);

    String strRet = resourceMgr.getResourceString("disconnect.user",
        bufferPool);

    StringBufferPool.recycle(userIdBuffer);
    ArrayListStringBufferPool.recycle(bufferPool);

    return strRet;
  }

  /**
   * convert to packet ID
   */
  public int getId() {
    return 214;
  }

  /**
   * Set User ID
   */
  public void setUserId(byte userId) {
    m_userId = userId;
  }
}
