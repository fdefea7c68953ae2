package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;

/**
 *
 * com.dalrator.mahoganyprotocol.ClientHandshakeConfig
 *
 * Client Handshake Config Data Type
 * 
 */
public class ClientHandshakeConfig extends DataType {
  // Size inclusive the length
  public static final int DECRYPT_SIZE = 4;
  // Size for ObjectPool
  public static final int POOL_SIZE = 5;

  /**
   * Independent permission bits within m_config. A config of 0 allows nothing.
   */
  public static final int VIDEO_MASK = 0x0001;
  public static final int MOUSE_MASK = 0x0002;
  public static final int KEYBOARD_MASK = 0x0004;
  public static final int STORAGE_0_MASK = 0x0008;
  public static final int STORAGE_1_MASK = 0x0010;

  /**
   * 0x01|0x02|0x04|0x08|0x10 = 0x1F.
   */
  public static final int EVERYTHING_MASK =
    VIDEO_MASK |
    MOUSE_MASK |
    KEYBOARD_MASK |
    STORAGE_0_MASK |
    STORAGE_1_MASK;

  // Pool for storage
  protected static ClientHandshakeConfig[] s_pool =
    new ClientHandshakeConfig[POOL_SIZE];
  // Pool counter
  protected static int s_poolCount = 0;

  // Data members
  protected int m_config;

  /**
   * Constructor
   */
  protected ClientHandshakeConfig() {
  }

  /**
   * Get an instance of the class
   */
  public static ClientHandshakeConfig getInstance() {
    // Pops the most recently recycled instance, or creates one when the pool is empty. m_config is
    // reset to 0, so no permissions carry over.
    synchronized (ClientHandshakeConfig.class) {
      ClientHandshakeConfig instance;

      if (s_poolCount == 0) {
        instance = new ClientHandshakeConfig();
      } else {
        --s_poolCount;
        instance = s_pool[s_poolCount];
        s_pool[s_poolCount] = null;
      }

      // Clear members' value
      // Make sure it's always the latest
      instance.m_config = 0;

      return instance;
    }
  }

  /**
   * Recycle the object
   */
  public void recycle() {
    synchronized (ClientHandshakeConfig.class) {
      // Once POOL_SIZE (5) instances are held, further recycled ones are not kept.
      if (s_poolCount < POOL_SIZE) {
        s_pool[s_poolCount] = this;
        ++s_poolCount;
      }
    }
  }

  /**
   * Read from bytequeue
   */
  public void readBuffer(BufferMgr bufferMgr) {
  }

  /**
   * Write to bytequeue
   */
  public void writeBuffer(BufferMgr bufferMgr) {
    bufferMgr.write(m_config);
  }

  /**
   * Get the entire length - used for decryption
   */
  public int length() {
    // Always 4, the size of the single int that writeBuffer writes.
    return DECRYPT_SIZE;
  }

  /**
   * Get configuration
   */
  public int getConfig() {
    return m_config;
  }

  /**
   * Set Configuration
   */
  public void setConfig(int config) {
    m_config = config;
  }

  /**
   * Is video allowed?
   */
  public boolean isVideoAllowed() {
    return (m_config & VIDEO_MASK) != 0;
  }

  /**
   * Is mouse allowed?
   */
  public boolean isMouseAllowed() {
    return (m_config & MOUSE_MASK) != 0;
  }

  /**
   * Is keyboard allowed?
   */
  public boolean isKeyboardAllowed() {
    return (m_config & KEYBOARD_MASK) != 0;
  }

  /**
   * Is storage 0 allowed?
   */
  public boolean isStorage0Allowed() {
    return (m_config & STORAGE_0_MASK) != 0;
  }

  /**
   * Is storage 1 allowed?
   */
  public boolean isStorage1Allowed() {
    return (m_config & STORAGE_1_MASK) != 0;
  }
}
