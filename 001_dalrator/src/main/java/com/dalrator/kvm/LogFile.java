/*
 * Writes log text to the file named by the log.file setting. The file is opened only when
 * initial.enable.msgs has the FILE_LOG bit and the name is non-empty; otherwise every write does
 * nothing. The writer flushes on each line, and close drops it, so later writes and a second close
 * are no-ops.
 */
package com.dalrator.kvm;

import com.dalrator.resmgr.AbstractResourceMgr;
import com.dalrator.resmgr.SettingsResMgr;

import java.io.FileOutputStream;
import java.io.PrintWriter;

public class LogFile
{
  protected PrintWriter m_printOut;

  public LogFile()
  {
    try
    {
      SettingsResMgr settings = SettingsResMgr.getInstance();
      String logFileName = settings.getResourceString( "log.file" );
      m_printOut = null;
      // E.g. a setting of 3 has bit 2 set and opens the file; a setting of 1 does not.
      if ( ( ( settings.getResourceInt( "initial.enable.msgs" ) & LogWriter.FILE_LOG ) != 0 ) && ( logFileName.length() > 0 ) )
      {
        m_printOut = new PrintWriter( new FileOutputStream( logFileName ), true );
      }
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
  }

  public void close()
  {
    try
    {
      if ( m_printOut != null )
      {
        m_printOut.close();
        m_printOut = null;
      }
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
  }

  public void write( String s )
  {
    try
    {
      if ( m_printOut != null )
      {
        String sTemp;
        int offset = 0;
        int newLineIndex;

        // Splits on the resource manager's newline string and prints each piece with println,
        // resuming one character past each separator; text with no separator prints as one line.
        for ( newLineIndex = s.indexOf( AbstractResourceMgr.NEWLINE ); newLineIndex > -1; newLineIndex = s.indexOf( AbstractResourceMgr.NEWLINE, offset ) )
        {
          sTemp = s.substring( offset, newLineIndex );
          m_printOut.println( sTemp );
          offset = newLineIndex + 1;
        }

        sTemp = s.substring( offset );
        m_printOut.println( sTemp );
      }
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
  }

  public void write( Throwable t )
  {
    if ( m_printOut != null )
    {
      t.printStackTrace( m_printOut );
      m_printOut.flush();
    }
  }
}
