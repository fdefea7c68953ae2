/*
 * Builds the client's login handshake packet as one shared instance. getInstance resets the user
 * name and key to empty strings, zeroes a 20-byte and a 128-byte password array, and takes a fresh
 * ClientHandshakeConfig from that class's pool. The setters then fill in values and writeBuffer
 * serializes them. recycle zeroes both password arrays, returns the config to its pool and nulls
 * every reference field, so getInstance must run again before any setter, writeBuffer or toString
 * is used.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *
 * com.dalrator.mahoganyprotocol.ClientHandshake
 *
 * Default handshake class
 * 
 */
public class ClientHandshake extends MahoganyProtocol {
  // Handshake signatures
  public static final int CLIENT_EMBEDDED_HANDSHAKE_SIGNATURE =
    (int) 0x5a5a5a5a;
  public static final int CLIENT_STANDALONE_HANDSHAKE_SIGNATURE =
    (int) 0x12121212;
  // Full password
  private static final int CLIENT_HANDSHAKE_FULL_PASSWORD_SIZE = 128;

  // Singleton
  protected static ClientHandshake s_protocol = null;

  // Data members
  protected int m_signature;
  protected String m_userName;
  /**
   * After getInstance this array always has 20 bytes, because setPassword copies into it instead
   * of replacing it.
   */
  protected byte[] m_securePassword;
  protected byte[] m_securePasswordFull;
  /**
   * Taken from the ClientHandshakeConfig pool. setConfig and recycle both return the held instance
   * to that pool, so a reference obtained from getConfig must not be used after either call.
   */
  protected ClientHandshakeConfig m_clientHandshakeConfig;
  protected String m_key;

  /**
   * Constructor
   */
  protected ClientHandshake() {
    // The embedded signature is only the default. Only this constructor assigns it, so
    // getInstance's resets keep any value set through setSignature.
    m_signature = CLIENT_EMBEDDED_HANDSHAKE_SIGNATURE;
  }

  /**
   * Get an instance of the class
   */
  public static ClientHandshake getInstance() {
    synchronized (ClientHandshake.class) {
      if (s_protocol == null) {
        s_protocol = new ClientHandshake();
      }

      // Clear members' value
      // Make sure it's always the latest
      s_protocol.m_userName = "";
      // 20 BYTE Secure Password
      s_protocol.m_securePassword = new byte[20];
      Arrays.fill(s_protocol.m_securePassword, (byte) 0);
      // 128 BYTE Secure Full Password
      s_protocol.m_securePasswordFull =
        new byte[CLIENT_HANDSHAKE_FULL_PASSWORD_SIZE];
      Arrays.fill(s_protocol.m_securePasswordFull, (byte) 0);

      // Each call takes a pooled config whose value is reset to 0, so every permission flag starts
      // cleared.
      s_protocol.m_clientHandshakeConfig = ClientHandshakeConfig.getInstance();
      s_protocol.m_key = "";

      return s_protocol;
    }
  }

  /**
   * Recycle the object
   */
  public void recycle() {
    synchronized (ClientHandshake.class) {
      // The password arrays are zeroed before the references are dropped, so their bytes do not
      // stay in the discarded arrays.
      m_clientHandshakeConfig.recycle();
      m_userName = null;
      Arrays.fill(m_securePassword, (byte) 0);
      m_securePassword = null;
      Arrays.fill(m_securePasswordFull, (byte) 0);
      m_securePasswordFull = null;
      m_key = null;
      m_clientHandshakeConfig = null;
    }
  }

  public void readBuffer(BufferMgr bufferMgr) {
  }

  /**
   * Writes five header values first: the signature, the user name length, the password length
   * (20), the config length (4) and the key length. Then it writes the user name, the 20 password
   * bytes, the config value and the key, and finally the 128 full-password bytes, which have no
   * length field. For the user name "admin" and an empty key, the header is the signature, 5, 20,
   * 4, 0. It throws NullPointerException after recycle or if a null name or key was set.
   */
  public void writeBuffer(BufferMgr bufferMgr) {
    bufferMgr.write(m_signature);
    bufferMgr.write(m_userName.length());
    bufferMgr.write(m_securePassword.length);
    bufferMgr.write(m_clientHandshakeConfig.length());
    bufferMgr.write(m_key.length());
    bufferMgr.write(m_userName);
    bufferMgr.write(m_securePassword, m_securePassword.length);
    m_clientHandshakeConfig.writeBuffer(bufferMgr);
    bufferMgr.write(m_key);
    bufferMgr.write(m_securePasswordFull, m_securePasswordFull.length);
  }

  /**
   * Fills the "client.handshake" resource text with these values, in the order they are added: the
   * hex signature, the name and config lengths, the name, the hex config and the five flags as
   * localized true/false strings. The password and the key are never shown.
   */
  public String toString() {
    ResourceMgr resourceMgr = ResourceMgr.getInstance();
    String trueString = resourceMgr.getResourceString("true.stmt");
    String falseString = resourceMgr.getResourceString("false.stmt");

    ArrayList bufferPool = ArrayListStringBufferPool.getInstance();
    // Extract data into StringBuffer
    // signature
    StringBuffer signatureBuffer = Helper.formatToHex(m_signature);
    bufferPool.add(signatureBuffer);
    // userName length
    StringBuffer userNameLengthBuffer = Helper.valueOf(m_userName.length());
    bufferPool.add(userNameLengthBuffer);
    // Client Config length
    StringBuffer clientConfigLengthBuffer =
      Helper.valueOf(m_clientHandshakeConfig.length());
    bufferPool.add(clientConfigLengthBuffer);
    // userName
    StringBuffer userNameBuffer = StringBufferPool.getInstance(m_userName);
    bufferPool.add(userNameBuffer);
    // config
    StringBuffer configBuffer =
      Helper.formatToHex(m_clientHandshakeConfig.getConfig());
    bufferPool.add(configBuffer);
    // video allowed
    StringBuffer videoAllowedBuffer = StringBufferPool.getInstance();
    if (m_clientHandshakeConfig.isVideoAllowed() == true) {
      videoAllowedBuffer.append(trueString);
    } else {
      videoAllowedBuffer.append(falseString);
    }
    bufferPool.add(videoAllowedBuffer);
    // mouse allowed
    StringBuffer mouseAllowedBuffer = StringBufferPool.getInstance();
    if (m_clientHandshakeConfig.isMouseAllowed() == true) {
      mouseAllowedBuffer.append(trueString);
    } else {
      mouseAllowedBuffer.append(falseString);
    }
    bufferPool.add(mouseAllowedBuffer);
    // keyboard allowed
    StringBuffer keyboardAllowedBuffer = StringBufferPool.getInstance();
    if (m_clientHandshakeConfig.isKeyboardAllowed() == true) {
      keyboardAllowedBuffer.append(trueString);
    } else {
      keyboardAllowedBuffer.append(falseString);
    }
    bufferPool.add(keyboardAllowedBuffer);
    // storage0 allowed
    StringBuffer storage0AllowedBuffer = StringBufferPool.getInstance();
    if (m_clientHandshakeConfig.isStorage0Allowed() == true) {
      storage0AllowedBuffer.append(trueString);
    } else {
      storage0AllowedBuffer.append(falseString);
    }
    bufferPool.add(storage0AllowedBuffer);
    // storage1 allowed
    StringBuffer storage1AllowedBuffer = StringBufferPool.getInstance();
    if (m_clientHandshakeConfig.isStorage1Allowed() == true) {
      storage1AllowedBuffer.append(trueString);
    } else {
      storage1AllowedBuffer.append(falseString);
    }
    bufferPool.add(storage1AllowedBuffer);

    String strRet =
      resourceMgr.getResourceString("client.handshake", bufferPool);
    // Recycle
    StringBufferPool.recycle(storage1AllowedBuffer);
    StringBufferPool.recycle(storage0AllowedBuffer);
    StringBufferPool.recycle(keyboardAllowedBuffer);
    StringBufferPool.recycle(mouseAllowedBuffer);
    StringBufferPool.recycle(videoAllowedBuffer);
    StringBufferPool.recycle(configBuffer);
    StringBufferPool.recycle(userNameBuffer);
    StringBufferPool.recycle(clientConfigLengthBuffer);
    StringBufferPool.recycle(userNameLengthBuffer);
    StringBufferPool.recycle(signatureBuffer);
    ArrayListStringBufferPool.recycle(bufferPool);

    return strRet;
  }

  /**
   * Convert to packet ID
   */
  public int getId() {
    return 221;
  }

  /**
   * Set client signature
   */
  public void setSignature(int signature) {
    m_signature = signature;
  }

  /**
   * Set user name
   */
  public void setUserName(final String userName) {
    m_userName = userName;
  }

  /**
   * Set password
   */
  public void setPassword(byte[] securePassword) {
    // Copies exactly 20 bytes from the start of the source, so longer input is cut short. A
    // shorter array throws IndexOutOfBoundsException and leaves the stored password unchanged.
    System.arraycopy(securePassword, 0, m_securePassword, 0,
                     m_securePassword.length);
  }

  /**
   * Set password (Full)
   */
  public void setPasswordFull(byte[] securePasswordFull) {
    // Works like setPassword but over 128 bytes; a 64-byte source, for example, throws instead of
    // being padded.
    System.arraycopy(securePasswordFull, 0, m_securePasswordFull, 0,
                     m_securePasswordFull.length);
  }

  /**
   * Get configuration
   */
  public ClientHandshakeConfig getConfig() {
    return m_clientHandshakeConfig;
  }

  /**
   * Set configuration
   */
  public void setConfig(ClientHandshakeConfig config) {
    // The old config goes back to its pool first. The passed-in config then belongs to this packet
    // until the next setConfig or recycle.
    m_clientHandshakeConfig.recycle();
    m_clientHandshakeConfig = config;
  }

  /**
   * Get key
   */
  public String getKey() {
    return m_key;
  }

  /**
   * Set key
   */
  public void setKey(final String key) {
    m_key = key;
  }
}
