package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;

/**
 *
 * com.dalrator.mahoganyprotocol.Command
 *
 * Command
 * 
 */
public class Command extends DataType {
  // Size for ObjectPool
  public static final int POOL_SIZE = 10;

  // Pool for storage
  protected static Command[] s_pool = new Command[POOL_SIZE];
  // Pool counter
  protected static int s_poolCount = 0;

  // Data members
  protected int m_dataType;

  /**
   * Constructor
   */
  protected Command(int dataType) {
  }

  /**
   * Get an instance of the class
   */
  public static Command getInstance() {
    // Uses data type 0 when none is given.
    return getInstance(0);
  }

  /**
   * Get an instance of the class with specify data type
   */
  public static Command getInstance(int dataType) {
    // The constructor ignores its argument. The assignment below is what sets the type, for both
    // new and pooled instances.
    synchronized (Command.class) {
      Command instance;

      if (s_poolCount == 0) {
        instance = new Command(dataType);
      } else {
        --s_poolCount;
        instance = s_pool[s_poolCount];
        s_pool[s_poolCount] = null;
      }

      // Clear members' value
      // Make sure it's always the latest
      instance.m_dataType = dataType;

      return instance;
    }
  }

  /**
   * Recycle the object
   */
  public void recycle() {
    synchronized (Command.class) {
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
    // Masking reads the byte as unsigned 0..255, so 0xFF becomes 255 instead of -1.
    m_dataType = bufferMgr.readByte() & 0xff;
  }

  /**
   * Write to bytequeue
   */
  public void writeBuffer(BufferMgr bufferMgr) {
    // Only the low 8 bits are sent, so 256 goes out as 0.
    bufferMgr.write((byte) m_dataType);
  }

  /**
   * Get command data type
   */
  public int getDataType() {
    return m_dataType;
  }

}
