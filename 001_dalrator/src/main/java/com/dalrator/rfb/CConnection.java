package com.dalrator.rfb;

import com.dalrator.kvm.CMsgHandler;
import com.dalrator.kvm.LogWriter;
import com.dalrator.rdr.InStream;
import com.dalrator.rdr.OutStream;

/**
 * The connection starts as RFBSTATE_UNINITIALISED and moves to RFBSTATE_NORMAL when serverInit
 * runs.
 */
public abstract class CConnection extends CMsgHandler {

  /********************************* Constants *****************************/

  /**
   * Constants definition for various states of connection.
   **/
  public static final int RFBSTATE_UNINITIALISED = 0;
  public static final int RFBSTATE_NORMAL        = 1;

  /********************************* Data Members **********************************/

  /**
   * Log writer object.
   **/
  protected static LogWriter vlog = new LogWriter(CConnection.class.getName());
  /**
   * Input stream (from server).
   **/
  protected InStream is;

  /**
   * Output stream.
   **/
  protected OutStream os;

  /**
   * Output stream used for keyboard data
   **/
  protected OutStream m_keyboardOs;

  /**
   * Input stream used for keyboard data
   **/
  protected InStream m_keyboardIs;

  /**
   * Current state of connection.
   **/
  protected int state_ = RFBSTATE_UNINITIALISED;

  /**
   * Instance of reader used to parse server commands.
   **/
  protected CMsgReader reader_;

  /********************************* Methods Definition ********************************/

  /**
   * Sets the input/output streams which provide the connection to the host.
   * This method creates a new instance of CMsgReader and initializes it with
   * the given input stream.
   *
   * @param is_ Instance of InStream to read the data from host.
   * @param os_ Instance of OutStream to write the data to host.
   * @param keys Instance of OutStream for keyboard data
   * @param keysIn Instance of InStream to receive the keyboard data to the host.
   **/
  public void setStreams(InStream is_, OutStream os_, OutStream keys, InStream keysIn) {
    is  = is_;
    os  = os_;
    m_keyboardOs = keys;
    m_keyboardIs = keysIn;
    // The fields must be assigned before this line because the reader captures them. The
    // CMsgReader constructor calls serverInit, so state_ is already RFBSTATE_NORMAL when
    // setStreams returns. While that constructor runs, reader_ still holds its previous value
    // (null on the first call).
    reader_ = new CMsgReader(this, is, m_keyboardIs);
  }

  /**
   * Reads the messages from the server.
   **/
  public void processMsg() {
    // setStreams must have been called first, because reader_ is null until then.
    reader_.readMsg();
  }

  @Override
  public void serverInit() {
    // This runs from inside the CMsgReader constructor during setStreams, before any message has
    // been read.
    state_ = RFBSTATE_NORMAL;
    if (vlog.isDebugLoggingEnabled()) vlog.debug("initialization done");
  }

  /**
   * Returns instance of InStream connected to host.
   * @return the input stream of the connection.
   **/
  public InStream getInStream() {
    return is;
  }

  /**
   * Returns instance of OutStream connected to host.
   * @return the ourput stream of the connection.
   **/
  public OutStream getOutStream() {
    return os;
  }

  /**
   * Returns the output stream used to send keyboard data
   *
   * @return the keyboard output stream
   */
  public OutStream getKeyboardOutStream() {
    return m_keyboardOs; 
  }

  /**
   * Returns current state of connection.
   * @return the current state of connection.
   **/
  public int state() {
    return state_;
  }

}
