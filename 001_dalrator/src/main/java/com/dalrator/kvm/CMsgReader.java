/*
 * Binds a message handler to an input stream. Creating one sets the handler's desktop size to 640
 * by 480 and then calls its serverInit, so a CConnection reaches its normal state as soon as
 * setStreams builds its reader.
 */
package com.dalrator.kvm;

import com.dalrator.rdr.InStream;

public class CMsgReader
{
  public static final int DEFAULT_WIN_WIDTH = 640;
  public static final int DEFAULT_WIN_HEIGHT = 480;

  protected static LogWriter vlog = new LogWriter( CMsgReader.class.getName() );

  protected InStream is;
  protected CMsgHandler handler;

  public void readMsg()
  {
  }

  public InStream getInStream()
  {
    return ( is );
  }

  protected CMsgReader( CMsgHandler _handler, InStream _is )
  {
    handler = _handler;
    is = _is;

    handler.setDesktopSize( CMsgReader.DEFAULT_WIN_WIDTH, CMsgReader.DEFAULT_WIN_HEIGHT );
    handler.serverInit();
  }
}
