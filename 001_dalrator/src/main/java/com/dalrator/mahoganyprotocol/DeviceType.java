package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;

/**
 *
 * com.dalrator.mahoganyprotocol.DeviceType
 *
 * Virtual Device Type
 * 
 */
public class DeviceType extends DataType {
  // Size for ObjectPool
  public static final int POOL_SIZE = 5;

  // Storage for object pool
  protected static DeviceType[] s_pool = new DeviceType[5];
  protected static int s_poolCount = 0;

  /**
   * Device codes 0..17 all stay below the lock bit 64 (0x40). For example, 3 | 64 = 67 marks a
   * locked CD-ROM, and 67 & 191 (0xBF) gives 3 back.
   */
  public static final int DT_AUTO_DETECT = 0;
  public static final int DT_FLOPPY = 1;
  public static final int DT_FLOPPY_READ_ONLY = 2;
  public static final int DT_CD_ROM = 3;
  public static final int DT_DVD_ROM = 4;
  public static final int DT_HARD_DISK = 5;
  public static final int DT_HARD_DISK_READ_ONLY = 6;
  public static final int DT_MEMORY_STICK = 7;
  public static final int DT_MEMORY_STICK_READ_ONLY = 8;
  public static final int DT_FLOPPY_IMAGE = 9;
  public static final int DT_FLOPPY_IMAGE_READ_ONLY = 10;
  public static final int DT_CD_ISO_IMAGE = 11;
  public static final int DT_DVD_ISO_IMAGE = 12;
  public static final int DT_HARD_DISK_IMAGE = 13;
  public static final int DT_HARD_DISK_IMAGE_READ_ONLY = 14;
  public static final int DT_NETWORK_SHARE = 15;
  public static final int DT_RAM_DISK_IMAGE = 16;
  public static final int DT_RAM_DISK_IMAGE_READ_ONLY = 17;
  /**
   * 255 fits an unsigned byte, but it includes the lock bit, so masking it with 191 gives 191, not
   * 255.
   */
  public static final int DT_INVALID = 255;

  // Device in use
  public static final int DT_DEVICE_LOCK_MASK = 64;

  // Clears the device lock bit
  public static final int MASK_DEVICE_NOT_LOCK = 191;
  // Data members
  protected byte m_dataType;

  /**
   * Constructor
   */
  protected DeviceType() {
  }

  /**
   * Get an instance of the class
   */
  public static DeviceType getInstance() {
    // Pooled instances come back reset to 0, which is DT_AUTO_DETECT.
    synchronized (DeviceType.class) {
      DeviceType instance;
      if (s_poolCount == 0) {
        instance = new DeviceType();
      } else {
        --s_poolCount;
        instance = s_pool[s_poolCount];
        s_pool[s_poolCount] = null;
      }

      // Clear members' value
      // Make sure it's always the latest
      instance.m_dataType = 0;
      return instance;
    }
  }

  /**
   * Recycle the object
   */
  public void recycle() {
    synchronized (DeviceType.class) {
      // Once POOL_SIZE (5) instances are held, further recycled ones are not kept.
      if (s_poolCount < POOL_SIZE) {
        s_pool[s_poolCount] = this;
        ++s_poolCount;
      }
    }
  }

  /*
       * Read from bytequeue
       */
  public void readBuffer(BufferMgr bufferMgr) {
  }

  /**
   * Write to ByteQueue
   */
  public void writeBuffer(BufferMgr bufferMgr) {
    // One byte is sent. Codes above 127, such as 255, are negative in the Java byte but go out as
    // the same 8 bits.
    bufferMgr.write(m_dataType);
  }
}
