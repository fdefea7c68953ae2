package com.dalrator.rdr;

/**
 *	Unchecked exception for a protocol state the code can't go on from.
 */
public class BadException extends RuntimeException {
  static final long serialVersionUID	= 1L;

  public BadException(String msg) {
    super(msg);
  }
}
