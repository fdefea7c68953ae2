package com.dalrator.kvm;

import com.dalrator.rdr.InStream;
import com.dalrator.rdr.OutStream;

/**
 * state_ starts UNINITIALISED and becomes NORMAL only through serverInit.
 */
public abstract class CConnection extends CMsgHandler
{
  /* Remenber to keep private data as minimum.
   Make the members protected instead so that different Connection implementations
   can override and configure them easily
   */

  public static final int KVMSTATE_UNINITIALISED = 0;
  public static final int KVMSTATE_NORMAL = 1;

  protected static LogWriter vlog = new LogWriter( CConnection.class.getName() );

  protected InStream is;
  protected OutStream os;
  protected CMsgReader reader_;

  protected int state_;

  public CConnection()
  {
    super();
    state_ = KVMSTATE_UNINITIALISED;
  }

  public void setStreams( InStream in, OutStream out )
  {
    is = in;
    os = out;
    // The CMsgReader constructor calls setDesktopSize and serverInit on this handler. So state_ is
    // NORMAL once this returns.
    reader_ = new CMsgReader( this, is );
  }

  /**
   * setStreams must be called first, or reader_ is null.
   */
  public void processMsg()
  {
    reader_.readMsg();
  }

  /// methods from CMsgHandler

  public void serverInit()
  {
    state_ = CConnection.KVMSTATE_NORMAL;
    if ( vlog.isDebugLoggingEnabled() )
    {
      vlog.debug( "initialization done" );
    }
  }

  /// End of methods from CMsgHandler

  public InStream getInStream()
  {
    return ( is );
  }

  public OutStream getOutStream()
  {
    return ( os );
  }

  public int state()
  {
    return ( state_ );
  }
}
