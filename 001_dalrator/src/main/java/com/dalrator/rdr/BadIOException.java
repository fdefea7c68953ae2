package com.dalrator.rdr;

import java.io.IOException;

/**
 *	Unchecked exception that wraps an IOException.
 */
public class BadIOException extends RuntimeException {
  static final long serialVersionUID	= 5271255532619813924L;

  /**
   * Keeps the wrapped exception; the message is its toString().
   */
  protected IOException ex			= null;

  /**
   * Constructor.
   * @param to_ex
   */
  public BadIOException(IOException to_ex) {
    // to_ex must not be null.
    super(to_ex.toString());

    ex								= to_ex;
  } // end of constructor

}
