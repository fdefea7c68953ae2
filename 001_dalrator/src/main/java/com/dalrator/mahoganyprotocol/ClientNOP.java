package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.resmgr.ResourceMgr;

import java.util.Arrays;

/**
 *
 * com.dalrator.mahoganyprotocol.ClientNOP
 *
 * No Operation Packet
 * 
 */
public class ClientNOP extends MahoganyProtocol {

  // Buffer size
  public static final int BUFFER_SZ = 7;
  // String version of no operation
  public static final String NOP_STR = "GET /*/ kvms 2.0";

  // Singleton
  protected static ClientNOP s_protocol = null;

  // Data members
  protected byte[] m_nopBuffer;

  /**
   * Constructor
   */
  protected ClientNOP(final byte[] ipAddress) {
    // Layout is 3 zero bytes followed by the 4 bytes of ipAddress. ipAddress needs at least 4
    // entries or ArrayIndexOutOfBoundsException is thrown.
    m_nopBuffer = new byte[BUFFER_SZ];
    Arrays.fill(m_nopBuffer, (byte) 0);
    m_nopBuffer[3] = ipAddress[0];
    m_nopBuffer[4] = ipAddress[1];
    m_nopBuffer[5] = ipAddress[2];
    m_nopBuffer[6] = ipAddress[3];
  }

  /**
   * Get an instance of the class
   */
  public static ClientNOP getInstance(final byte[] ipAddress) {
    // ipAddress is used only on the first call. Later calls return the existing packet whatever
    // address they pass.
    synchronized (ClientNOP.class) {
      if (s_protocol == null) {
        s_protocol = new ClientNOP(ipAddress);
      }

      return s_protocol;
    }
  }

  /**
   * Convert to packet ID
   */
  public int getId() {
    // Packet ID for the no-operation packet.
    return 210;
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
    bufferMgr.write(m_nopBuffer, m_nopBuffer.length);
  }

  public String toString() {
    ResourceMgr resourceMgr = ResourceMgr.getInstance();

    String strRet = resourceMgr.getResourceString("client.nop");

    return strRet;
  }
}
