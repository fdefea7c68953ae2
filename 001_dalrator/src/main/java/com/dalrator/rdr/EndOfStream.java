package com.dalrator.rdr;

/**
 *	Unchecked exception thrown when the stream ended before the data that was asked for.
 */
public class EndOfStream extends RuntimeException {
  static final long serialVersionUID	= 1L;

  public EndOfStream() {
    super("End of stream");
  }
}
