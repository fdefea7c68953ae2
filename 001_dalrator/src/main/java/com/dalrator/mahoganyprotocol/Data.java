package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.buffer.Buffers;

/**
 *
 * com.dalrator.mahoganyprotocol.Data
 *
 * Data
 * 
 */
public class Data extends DataType {
  // Size for ObjectPool
  public static final int POOL_SIZE = 10;

  // Pool for storage
  protected static Data[] s_pool = new Data[POOL_SIZE];
  // Pool counter
  protected static int s_poolCount = 0;

  // Data members
  protected int m_dataSize;
  protected byte[] m_dataType;

  /**
   * Constructor
   */
  protected Data() {
    // Every Data instance shares Buffers.m_protocolBuffer. A read or setDataType on one overwrites
    // the payload seen by all the others.
    m_dataType = Buffers.m_protocolBuffer;
  }

  /**
   * Get an instance of the class
   */
  public static Data getInstance() {
    // Only the size is reset. The shared buffer keeps whatever bytes it last held.
    synchronized (Data.class) {
      Data instance;

      if (s_poolCount == 0) {
        instance = new Data();
      } else {
        --s_poolCount;
        instance = s_pool[s_poolCount];
        s_pool[s_poolCount] = null;
      }

      // Clear members' value
      // Make sure it's always the latest
      instance.m_dataSize = 0;

      return instance;
    }
  }

  /**
   * Recycle the object
   */
  public void recycle() {
    synchronized (Data.class) {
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
    int dataSize = bufferMgr.readInt();
    // The 4-byte length has already been consumed. A negative or oversized length leaves the size
    // at 0 and reads no payload.
    if (dataSize < 0 || dataSize > m_dataType.length) {
      m_dataSize = 0;
      throw new IndexOutOfBoundsException("Data size " + dataSize
          + " exceeds buffer size " + m_dataType.length);
    }
    m_dataSize = dataSize;
    bufferMgr.readBytes(m_dataType, m_dataSize);
  }

  /**
   * Write to bytequeue
   */
  public void writeBuffer(BufferMgr bufferMgr) {
    bufferMgr.write(m_dataSize);
    // Sends m_dataSize bytes from the shared buffer.
    bufferMgr.write(m_dataType, m_dataSize);
  }

  /**
   * Get size of the data actually stored
   */
  public int getSize() {
    return m_dataSize;
  }

  /**
   * Set size of the data actually stored
   */
  public void setSize(int dataSize) {
    // Callers must keep this between 0 and getDataType().length, since writeBuffer sends that many
    // bytes.
    m_dataSize = dataSize;
  }

  /**
   * Get data type
   */
  public byte[] getDataType() {
    return m_dataType;
  }

  /**
   * Set data type
   */
  public void setDataType(final byte[] dataType) {
    // Input longer than the shared buffer is truncated. The stored size is not changed, so call
    // setSize as well.
    int numOfBytes = Math.min(dataType.length, m_dataType.length);
    System.arraycopy(dataType, 0, m_dataType, 0, numOfBytes);
  }
}
