package com.dalrator.kvm;

import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.SettingsResMgr;

/**
 * Named logger. Every instance joins a static list so global level changes reach it. A message is
 * written when its priority is at or below the writer's level, and lower numbers are more severe.
 */
public class LogWriter
{
  public static final String NAME_SEPERATOR = ": ";

  /**
   Priority classes
   */
  public static final int ERROR_LEVEL = 0;
  public static final int STATUS_LEVEL = 10;
  public static final int INFO_LEVEL = 30;
  public static final int DEBUG_LEVEL = 100;

  /**
   Logging enable levels.
   */
  public static final int LOG_NOTHING = -10;
  public static final int LOG_EVERYTHING = 110;

  /**
   Which logs get written where
   */
  public static final int NO_LOG = 0;
  public static final int CONSOLE_LOG = 1;
  public static final int FILE_LOG = 2;
  public static final int CONSOLE_AND_FILE_LOG = 3;

  /**
   State variables
   */
  protected static boolean s_consoleLogging = false;
  protected static boolean s_logFileLogging = false;
  protected static LogWriter s_logWriters = null;
  /**
   * The default 110 is above DEBUG_LEVEL (100), so every priority passes. LOG_NOTHING (-10) is
   * below ERROR_LEVEL (0) and blocks all.
   */
  protected static int s_globalLogLevel = LOG_EVERYTHING;
  /**
   * Opened when the class loads, using the settings present at that moment.
   */
  protected static LogFile s_logFileWriter = new LogFile();

  /**
   Instance variables
   */
  protected String name;
  protected int level;
  protected LogWriter next;

  /**
   Configures the logging subsystem based on the resource manager settings.
   */
  public static void configureLogging()
  {
    int enableMsgs = SettingsResMgr.getInstance().getResourceInt( "initial.enable.msgs" );
    s_consoleLogging = ( ( enableMsgs & CONSOLE_LOG ) != 0 );
    s_logFileLogging = ( ( enableMsgs & FILE_LOG ) != 0 );
    // The old file is closed before a new LogFile reopens it. The new one reads the FILE_LOG bit
    // from the same setting again.
    s_logFileWriter.close();
    s_logFileWriter = new LogFile();
  }

  /**
   Creates a log writer with the specified name.
   The name is used when outputting log messages.
   */
  public LogWriter( String _name )
  {
    name = _name;

    // New writers take the current global level. A later setLevel overrides it only until the next
    // global change.
    level = s_globalLogLevel;

    // Writers are pushed on the front and never removed, so the list keeps every instance
    // reachable.
    next = s_logWriters;
    s_logWriters = this;
  }

  /**
   Sets the logging level for this log writer.
   */
  public void setLevel( int _level )
  {
    level = _level;
  }

  /**
   Writes the specified log message.  The message is only written if
   the messagePriority is <= the current logging level.
   @param messagePriority The priority level of the message.
   @param message The actual message to write.
   */
  public void write( int messagePriority, String message )
  {
    if ( messagePriority <= level )
    {
      StringBuffer strBuf = StringBufferPool.getInstance( name );
      strBuf.append( NAME_SEPERATOR );
      strBuf.append( message );
      if ( s_consoleLogging )
      {
        // Console messages go to standard error.
        System.err.println( strBuf );
      }

      if ( s_logFileLogging )
      {
        s_logFileWriter.write( strBuf.toString() );
      }
      StringBufferPool.recycle( strBuf );

    }
  }

  /**
   Writes the specified exception.  The exception is only written if
   the messagePriority is <= the current logging level.
   @param messagePriority The priority level of the message.
   @param t The Throwable object to write.
   */
  public void write( int messagePriority, Throwable t )
  {
    if ( messagePriority <= level )
    {
      StringBuffer strBuf = StringBufferPool.getInstance( name );
      strBuf.append( NAME_SEPERATOR );

      if ( s_consoleLogging )
      {
        System.err.println( strBuf );
        t.printStackTrace( System.err );
      }

      if ( s_logFileLogging )
      {
        // The file gets the name header on one line, then the stack trace.
        s_logFileWriter.write( strBuf.toString() );
        s_logFileWriter.write( t );
      }
      StringBufferPool.recycle( strBuf );
    }
  }

  //
  // Query methods
  //

  /**
   Return true if the message priority is <= the logging level
   @param messagePriority The priority of the message.
   @return True iff logging messages of the specified priority is enabled.
   */
  public boolean isLoggingEnabled( int messagePriority )
  {
    return ( messagePriority <= level );
  }

  /**
   @return True iff debug level logging is enabled.
   */
  public boolean isDebugLoggingEnabled()
  {
    return ( LogWriter.DEBUG_LEVEL <= level );
  }

  /**
   @return True iff info level logging is enabled.
   */
  public boolean isInfoLoggingEnabled()
  {
    return ( LogWriter.INFO_LEVEL <= level );
  }

  /**
   @return True iff status level logging is enabled.
   */
  public boolean isStatusLoggingEnabled()
  {
    return ( LogWriter.STATUS_LEVEL <= level );
  }

  /**
   @return True iff error level logging is enabled.
   */
  public boolean isErrorLoggingEnabled()
  {
    return ( LogWriter.ERROR_LEVEL <= level );
  }

  //
  // Convenience write methods that predefines the log message priority.
  //
  /**
   @param message The message to log.
   */
  public void error( String message )
  {
    write( LogWriter.ERROR_LEVEL, message );
  }

  /**
   @param message The message to log.
   */
  public void status( String message )
  {
    write( LogWriter.STATUS_LEVEL, message );
  }

  /**
   @param message The message to log.
   */
  public void info( String message )
  {
    write( LogWriter.INFO_LEVEL, message );
  }

  /**
   @param message The message to log.
   */
  public void debug( String message )
  {
    write( LogWriter.DEBUG_LEVEL, message );
  }

  /**
   @param t The Throwable object to log.
   */
  public void error( Throwable t )
  {
    write( LogWriter.ERROR_LEVEL, t );
  }

  /**
   @param t The Throwable object to log.
   */
  public void status( Throwable t )
  {
    write( LogWriter.STATUS_LEVEL, t );
  }

  /**
   @param t The Throwable object to log.
   */
  public void info( Throwable t )
  {
    write( LogWriter.INFO_LEVEL, t );
  }

  /**
   @param t The Throwable object to log.
   */
  public void debug( Throwable t )
  {
    write( LogWriter.DEBUG_LEVEL, t );
  }

  /**
   Close any internal files.
   */
  public static void close()
  {
    s_logFileWriter.close();
  }

  /**
   Set the global logging level.  The logging level will affect all
   LogWriter log files.
   @param _logLevel The priority of log messages that will be logged
   by default.
   */
  public static void setGlobalLoggingLevel( int _logLevel )
  {
    // This resets every writer, overriding levels set one by one with setLevel.
    s_globalLogLevel = _logLevel;
    LogWriter current = s_logWriters;
    while ( current != null )
    {
      current.setLevel( s_globalLogLevel );
      current = current.next;
    }
  }

  /**
   Set log parameters.
   @param params The new global logging level.
   @return True if the parameters were successfully set.
   */
  public static boolean setLogParams( String params )
  {
    // Non-numeric input throws NumberFormatException, so false is never returned. For example "30"
    // logs error, status and info, but not debug.
    s_globalLogLevel = Integer.parseInt( params );

    LogWriter current = s_logWriters;
    while ( current != null )
    {
      current.setLevel( s_globalLogLevel );
      current = current.next;
    }
    return true;
  }

  /**
   Get the log writer with the specified name.
   @param name The name of the log writer to get.
   @return The log writer with the specified name, or null if no such
   log writer found.
   */
  static LogWriter getLogWriter( String name )
  {
    LogWriter current = s_logWriters;
    while ( current != null )
    {

      // Names match ignoring case. With duplicates, the most recently created writer wins.
      if ( name.equalsIgnoreCase( current.name ) )
      {
        return current;
      }
      current = current.next;
    }
    return null;
  }

  /**
   Accessor method for the global logging level.
   @return The global logging level
   */
  public static int getGlobalLoggingLevel()
  {
    return s_globalLogLevel;
  }
}
