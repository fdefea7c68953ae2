package com.dalrator.rfb;

import com.dalrator.helper.StringBuilderPool;
import com.dalrator.resmgr.SettingsResMgr;

/**
 * Provides a means for logging information, good for debugging to both the output console.
 * <br>
 * It supports logging at four different levels - error, status, info,
 * debug.  The general usage is for error and status messages to
 * be logged always, info messages to be logged normally and debug messages
 * to only be logged when actively debugging the application.
 *
 * This class also supports logging to file. The setting "initial.enable.msgs"
 * indicates which type of logging to be enabled (console, file or both).
 */
public class LogWriter {

  /********************************* Constants *****************************/

  /**
   * Name Seperator.
   **/
  public static final String NAME_SEPERATOR = ": ";
  /**
   * Log levels
   **/
  public static final int ERROR_LEVEL  = 0;
  /**
   * Lower numbers are more severe, and a message is written when its level is <= the writer's
   * level. For example, a writer at INFO_LEVEL (30) writes error, status and info messages but not
   * debug (100).
   */
  public static final int STATUS_LEVEL = 10;
  public static final int INFO_LEVEL   = 30;
  public static final int DEBUG_LEVEL  = 100;

  /**
   * Special log levels to disable or enable all logging.
   **/
  public static final int LOG_NOTHING    = -10;
  /**
   * -10 is below ERROR_LEVEL, so nothing passes. 110 is above DEBUG_LEVEL, so everything passes.
   */
  public static final int LOG_EVERYTHING = 110;

  /**
   * Flags which indicates where the logging info to be logged.
   **/
  public static final int NO_LOG            = 0x0;
  /**
   * These are bit flags. A setting of 3 enables both outputs, and 2 enables the file only.
   */
  public static final int CONSOLE_LOG       = 0x1;
  public static final int FILE_LOG          = 0x2;
  public static final int CONSOLE_AND_FILE_LOG = (CONSOLE_LOG | FILE_LOG);

  /********************************* Data Members **********************************/

  protected static boolean s_consoleLogging = false;
  protected static boolean s_logFileLogging = false;

  /**
   * Linked list of logwriter objects.
   **/
  protected static LogWriter s_logWriters = null; // linked list of logwriter objects

  /**
   * Global logging level.
   **/
  protected static int s_globalLogLevel = LOG_EVERYTHING;

  /**
   * LogFile object
   **/
  protected static LogFile s_logFileWriter = new LogFile();

  /**
  * Name of the logwriter.
  **/
  protected String name;

  /**
  * Log level.
  **/
  protected int level;

  /**
   * Reference to next logwriter object in the list.
   **/
  protected LogWriter next;

  /********************************* Methods Definition ********************************/


  /**
   * This method shoud be called to configer the logging based on the
   * values configured in the settings
   **/
  public static void configureLogging() {
    int logTypes = SettingsResMgr.getInstance().getResourceInt("initial.enable.msgs");

    s_consoleLogging = ((logTypes & CONSOLE_LOG) == CONSOLE_LOG);
    s_logFileLogging = ((logTypes & FILE_LOG   ) == FILE_LOG   );

    // The old log file is closed before it is replaced, so each call starts a fresh LogFile.
    s_logFileWriter.close();
    s_logFileWriter = new LogFile();
  }

  /**
   * Constructor.
   *
   *  @param  aName  Name of logwriter.
   **/
  public LogWriter(String aName) {
    name = aName;
    // A new writer takes the global level in effect at construction. setLevel later changes only
    // this writer, and a global change overwrites every writer.
    level = s_globalLogLevel;
    // The writer is pushed onto the front of the list and never removed, so the list holds every
    // writer ever created.
    next = s_logWriters;
    s_logWriters = this;
  }

  /**
   * Set the log level.
   *
   * @param  aLevel  Log level to set to this logWriter.
   **/
  public void setLevel(int aLevel) {
    level = aLevel;
  }

  /**
   * Write the message with the given level.
   *
   * @param  msgLevel  Level of message.
   * @param  msg Log message.
   **/
  public void write(int msgLevel, String msg) {
    // The message prefix is built only when the level passes. Callers can also check
    // isXLoggingEnabled first to avoid building msg at all.
    if (msgLevel <= level) {
      StringBuilder lString = StringBuilderPool.getInstance(name);
      lString.append(NAME_SEPERATOR);
      lString.append(msg);

      if(s_consoleLogging)
        System.err.println(lString);
      if(s_logFileLogging)
        s_logFileWriter.write(lString.toString());

      // The pooled builder is returned after both outputs have copied it.
      StringBuilderPool.recycle(lString);
    }
  }

  /**
   * Write the message with the given level and an exception traceStr.
   */
  public void write(int msgLevel, Throwable msg) {
    if (msgLevel <= level) {
      StringBuilder lString = StringBuilderPool.getInstance(name);
      lString.append(NAME_SEPERATOR);

      // The name prefix goes on its own line, and the stack trace follows it.
      if(s_consoleLogging) {
        System.err.println(lString);
        msg.printStackTrace(System.err);
      }
      if(s_logFileLogging) {
        s_logFileWriter.write(lString.toString());
        s_logFileWriter.write(msg);
      }

      StringBuilderPool.recycle(lString);
    }
  }

  /**
   * Returns true if a particular log level is enabled.
   *
   * @param aLevel
   *     One of LogWriter.ERROR_LEVEL, LogWriter.STATUS_LEVEL,
   *     LogWriter.INFO_LEVEL or  LogWritter.DEBUG_LEVEL
   **/
   public boolean isLoggingEnabled(int aLevel) {
    return (aLevel <= level);
   }


  /**
   * Returns true if debug level is enabled.
   **/
  public boolean isDebugLoggingEnabled() {
    return (DEBUG_LEVEL <= level);
  }

  /**
   * Returns true if info level is enabled.
   **/
  public boolean isInfoLoggingEnabled() {
    return (INFO_LEVEL <= level);
  }

  /**
   * Returns true if status level is enabled.
   **/
  public boolean isStatusLoggingEnabled() {
    return (STATUS_LEVEL <= level);
  }

  /**
   * Returns true if error level is enabled.
   **/
  public boolean isErrorLoggingEnabled() {
    return (ERROR_LEVEL <= level);
  }

  /**
   * Write error log message.
   *
   * @param msg Error message.
   **/
  public void error(String msg) {
    write(ERROR_LEVEL, msg);
  }

  /**
   * Write status log message.
   *
   * @param msg Status message.
   **/
  public void status(String msg) {
    write(STATUS_LEVEL, msg);
  }

  /**
   * Write information log message.
   *
   * @param msg Information message.
   **/
  public void info(String msg) {
    write(INFO_LEVEL, msg);
  }

  /**
   * Write debug log message.
   *
   * @param msg Debug message.
   **/
  public void debug(String msg) {
    write(DEBUG_LEVEL, msg);
  }

  /**
   * Write the error message.
   * @param e The error message to write ot the log and stderr
   **/
  public void error(Throwable e){
    write(ERROR_LEVEL, e);
  }

  /**
   * Write the status message.
   * @param e The status message to write ot the log and stderr
   **/
  public void status(Throwable e){
    write(STATUS_LEVEL, e);
  }

  /**
   * Write the info message.
   * @param e The information message to write ot the log and stderr
   **/
  public void info(Throwable e){
    write(INFO_LEVEL, e);
  }

  /**
   * Write the debug message.
   * @param e The runtime exception to write ot the log and stderr
   **/
  public void debug(Throwable e){
    write(DEBUG_LEVEL, e);
  }

  /**
   * Call this method to close the resources related to this object
   */
  public static void close() {
    s_logFileWriter.close();
  }

  /**
   * Set the global logging level.
   *
   * @param  level  Global logging level to set.
   **/
  public static void setGlobalLoggingLevel(int level) {
    s_globalLogLevel = level;
    LogWriter current = s_logWriters;
    while (current != null) {
      current.setLevel(s_globalLogLevel);
      current = current.next;
    }
  }

  /**
   * Set the global logging level from its string value and apply it
   * to all logwriters.
   *
   * @param  param  Global logging level.
   **/
  public static boolean setLogParams(String param) {
    // parseInt throws NumberFormatException on non-numeric input before anything is assigned, so
    // the global level is left unchanged. Any parsed value is applied, and the method then returns
    // true.
    s_globalLogLevel = Integer.parseInt(param);
    LogWriter current = s_logWriters;

    while (current != null) {
      current.setLevel(s_globalLogLevel);
      current = current.next;
    }
    return true;
  }

  /**
   * Find the logwriter with the given its name.
   *
   * @param name Name of the logwriter.
   * @return The instance of logWriter with the given name. Null if not found.
   **/
  static LogWriter getLogWriter(String name) {
    LogWriter current = s_logWriters;
    while (current != null) {
      // The most recently created writer is checked first, so when names repeat, the newest one is
      // returned.
      if (name.equalsIgnoreCase(current.name))
        return current;
      current = current.next;
    }
    return null;
  }
}
