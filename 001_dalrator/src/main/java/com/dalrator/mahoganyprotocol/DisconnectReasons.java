/*
 * Defines the disconnect reason codes 0, 1 and 2 as constants. Both buffer methods are empty, so
 * reading or writing an instance consumes and produces no bytes.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;

/**
 *
 * com.dalrator.mahoganyprotocol.DisconnectReasons
 *
 * Disconnection Reasons
 * 
 */
public class DisconnectReasons extends DataType {
  public static final int EXIT_WITH_SUCCESS = (int) 0;
  public static final int FORCE_QUIT = (int) 1;
  public static final int EXIT_WITH_EXCEPTION = (int) 2;

  /**
   * Read from bytequeue
   */
  public void readBuffer(BufferMgr bufferMgr) {
  }

  /*
       * Write to ByteQueue
       */
  public void writeBuffer(BufferMgr bufferMgr) {
  }
}
