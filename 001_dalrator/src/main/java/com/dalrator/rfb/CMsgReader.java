package com.dalrator.rfb;

import com.dalrator.mahogany.MessageReceiver;
import com.dalrator.kvm.CMsgHandler;
import com.dalrator.kvm.LogWriter;
import com.dalrator.rdr.InStream;

/**
 * Reads messages from the server stream and passes them on for parsing.
 **/
public class CMsgReader {

  public static final int DEFAULT_WIN_WIDTH  = 640;
  public static final int DEFAULT_WIN_HEIGHT = 480;

  /********************************* Data Members **********************************/

  /**
   * Log writer object.
   **/
  protected static LogWriter vlog = new LogWriter(CMsgReader.class.getName());

  /**
   * Instance of callback handler to be used by reader functions.
   **/
  protected CMsgHandler handler;

  /**
   * Instance of input stream used by this reader.
   **/
  protected InStream is;

  /**
   * Instance of input stream used only for keyboard messages
   */
  protected InStream m_keyboardIs;

  /********************************* Methods Definition ********************************/

  /**
   * Reads a single message from the stream and calls relevent methods
   * on the handler.
   **/
  public void readMsg() {
    // Nothing is consumed unless the handler reports the socket as readable. The first unsigned
    // byte selects the command, and the stream is passed on so the parser can read the rest.
    if (handler.isSocketReadable()) {
      MessageReceiver.parseCommand ( is.readU8() , is );
    }
  }

  /**
   * Returns instance of InStream.
   * @return Instance of InStream to which this reader is connected.
   **/
  public InStream getInStream() {
    return is;
  }

  /**
   * Returns instance of the input stream input.
   * @return Instance of InStream to which the keyboard reader is connected.
   **/
  public InStream getKeyboardInStream() {
    return m_keyboardIs;
}

  /**
   * Constructor.
   *
   * @param handler_  Initializes the handler of this reader
   * @param is_  Initializes the input stream of this reader.
   * @param keyboardIs_  For keyboard information
   **/
  protected CMsgReader(CMsgHandler handler_, InStream is_, InStream keyboardIs_) {
    // All fields are set before the handler callbacks below run.
    handler = handler_;
    is  = is_;
    m_keyboardIs = keyboardIs_;
    // The handler receives the default 640x480 size before serverInit, so the size is already
    // known when the connection switches to its normal state.
    handler.setDesktopSize(DEFAULT_WIN_WIDTH, DEFAULT_WIN_HEIGHT);
    handler.serverInit();
  }
}
