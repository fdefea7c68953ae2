package com.dalrator.resmgr;

import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.kvm.LogWriter;
import com.dalrator.mahogany.IAppletCookieCallback;
import com.dalrator.mahogany.MahoganyViewer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Loads key=value lines from a resource into a Properties table and offers typed getters that fall
 * back to a default when a key is missing or its value does not parse.
 */
public abstract class AbstractResourceMgr
{
  /**
   * Constants
   */
  public static final String SETTINGS_OPERATOR = "=";
  /**
   * Lines are split on this char only.
   */
  public static final char NEWLINE = "\n".charAt(0);
  
  /**
   * Initializes the resources.
   * 
   * @param resourceNameIn the resource to lookup  
   */
  protected AbstractResourceMgr(String resourceNameIn)
  {
    this(resourceNameIn, null);
  }
  
  /**
   * Initializes the resources.
   * 
   * @param resourcenameIn the resource to lookup  
   */
  protected AbstractResourceMgr(String resourcenameIn, IAppletCookieCallback applet)
  {
    try
    {
      // m_applet is set before loading because the CookieResMgr override of loadPropertyFile reads
      // it during this constructor.
      m_applet = applet;
      loadPropertyFile(resourcenameIn);
    }
    catch (Exception e)
    {
      // Load errors are only logged; the object is still built, possibly with an empty or partial
      // table.
      if(s_log.isErrorLoggingEnabled())
        s_log.error(e);
    }
  }
  
  /**
   * Loads the key/value pairs of the passed in property file
   * 
   * @param resourcesIn the resource property file  
   * @throws Exception if an error occurs reading the file
   */
  protected void loadPropertyFile(String resourcesIn) throws Exception
  {
    InputStream is = null;
    
    try
    {
      // create the properties object we'll be storing our resources in
      m_resources = new Properties();
      
      // grab the path to the properties file
      StringBuffer sb = StringBufferPool.getInstance(resourcesIn);
      // sb still holds the resource name here, so the path must be computed before sb is reused
      // for lines below. In applet mode the path stays empty, which makes writeResource skip the
      // file.
      if(!MahoganyViewer.applet)
      {
        m_resourceFullPath = Helper.getResourcePath(sb).toString();
      }
      else
      {
        m_resourceFullPath = "";
      }
      
      is = Helper.getResourceStream(resourcesIn);
      StringBuffer key = null;
      StringBuffer value = null;
      int nByte = 0;
      
      // Each pass reads one line up to a newline or the end of the stream. A last line without a
      // newline is still handled, and an empty file gives one empty pass.
      while(nByte > -1)
      {
        // read data out of our stream and build up a string value
        sb.setLength(0);
        nByte = is.read();
        while(nByte > -1 && ((char)nByte) != NEWLINE)
        {
          // Each byte becomes one char, so no charset decoding takes place.
          sb.append((char)nByte);
          nByte = is.read();
        }
        
        // validate our string value
        int nLocation = sb.indexOf(SETTINGS_OPERATOR);
        // Lines without '=' are dropped. The split is at the first '=', so 'a = b=c' gives key 'a'
        // and value 'b=c'. Trimming also removes a trailing carriage return. A repeated key keeps
        // its last value.
        if(nLocation > -1)
        {
          // our string is valid, break it down into key value pairs and add them to our properties
          String k = sb.substring(0, nLocation).trim();
          String l = sb.substring(nLocation + 1).trim();
          m_resources.put(k, l);
        }
      }
      
      // let's cleanup our StringBuffer
      StringBufferPool.recycle(sb);
    }
    finally
    {
      // close our stream
      if(is != null)
        is.close();
    }
  }

  /**
   * Returns the IAppletCookieCallback currently associated with this resource manager.
   *  
   * @return the IAppletCookieCallback currently associated with this resource manager.
   */
  public IAppletCookieCallback getAppletCallback()
  {
    return m_applet;
  }
  
  /**
   * Sets the IAppletCookieCallback iface to be used with this resource manager
   * 
   * @param applet the callback object associated with a givem MahoganyViewer app
   */
  public void setAppletCallback(IAppletCookieCallback applet)
  {
    m_applet = applet;
  }
  
  /**
   * Finds and returns the String associated with the passed in key.
   * 
   * @param nameIn
   * @return the String associated with the passed in key
   */
  public String getResourceString(String nameIn)
  {
    StringBuffer sb = StringBufferPool.getInstance();
    // The default comes from a pooled buffer. toString runs inside the call, so recycling sb
    // afterwards cannot change the result.
    String s = getResourceString(nameIn, sb);
    StringBufferPool.recycle(sb);
    
    return s;
  }
  
  /**
   * Finds and returns the String associated with the passed in key.
   * 
   * @param nameIn
   * @param dflIn the default string to use if no value is found
   * @return the String associated with the passed in key
   */
  public String getResourceString(String nameIn, StringBuffer dflIn)
  {
    // dflIn must not be null; its text is only returned when the key is absent.
    return m_resources.getProperty(nameIn, dflIn.toString());
  }
  
  /**
   * Finds and returns the String associated with the passed in key,
   * replacing any tokens with their values.
   * 
   * @param nameIn
   * @param tokensIn
   * @return the String associated with the passed in key,
   *         replacing any tokens with their values
   */
  public String getResourceString(String nameIn, ArrayList<StringBuffer> tokensIn)
  {
    StringBuffer sb = StringBufferPool.getInstance();
    String s = getResourceString(nameIn, sb, tokensIn);
    StringBufferPool.recycle(sb);
    
    return s;
  }
  
  /**
   * Finds and returns the String associated with the passed in key,
   * replacing any tokens with their values.
   * 
   * @param nameIn
   * @param dflIn the default string to use if no value is found
   * @param tokensIn
   * @return the String associated with the passed in key,
   *         replacing any tokens with their values
   */
  public String getResourceString(String nameIn, StringBuffer dflIn, ArrayList<StringBuffer> tokensIn)
  {
    // Token replacement works on a pooled copy, so the stored value is left unchanged.
    StringBuffer sb = StringBufferPool.getInstance(getResourceString(nameIn, dflIn));
    Helper.replaceWithParams(sb, tokensIn);
    
    String s = sb.toString();
    StringBufferPool.recycle(sb);
    
    return s;
  }
  
  /**
   * Returns the char associated with the passed in key
   * @param nameIn
   * @return the char associated with the passed in key
   */
  public char getResourceChar(String nameIn)
  {
    return getResourceChar(nameIn, (char)0);
  }
  
  /**
   * Returns the char associated with the passed in key
   * @param nameIn
   * @param dflIn the default char to use if no char is found
   * @return the char associated with the passed in key
   */
  public char getResourceChar(String nameIn, char dflIn)
  {
    StringBuffer sb = Helper.valueOf(dflIn);
    String key = getResourceString(nameIn, sb);
    StringBufferPool.recycle(sb);
    
    // no fancy processing here, if there's more than a char, we use the first one
    char c = dflIn;
    // An empty value yields dflIn; a longer value yields only its first char.
    if(key.length() > 0)
      c = key.charAt(0);
    
    return c;
  }

  /**
   * Returns the integer associated with the passed in key
   * @param nameIn
   * @return the integer associated with the passed in key
   */
  public int getResourceInt(String nameIn)
  {
    return getResourceInt(nameIn, 0);
  }
  
  /**
   * Returns the integer associated with the passed in key
   * @param nameIn
   * @param dflIn the default int to use if no int is found
   * @return the integer associated with the passed in key
   */
  public int getResourceInt(String nameIn, int dflIn)
  {
    StringBuffer sb = Helper.valueOf(dflIn);
    String key = getResourceString(nameIn, sb);
    StringBufferPool.recycle(sb);
    
    // no fancy processing here, just make sure it's an integer
    int nVal = dflIn;
    try
    {
      // parseInt does not trim, so values stored untrimmed through setters or cookies can fail
      // here. A failure is logged and dflIn is returned: '12' gives 12, 'abc' gives dflIn.
      nVal = Integer.parseInt(key);
    }
    catch (NumberFormatException ne)
    {
      if(s_log.isErrorLoggingEnabled())
        s_log.error(ne);
    }
    
    return nVal;
  }

  /**
   * Returns the short associated with the passed in key
   * @param nameIn
   * @return the short associated with the passed in key
   */
  public short getResourceShort(String nameIn)
  {
    return getResourceShort(nameIn, (short)0);
  }

  /**
   * Returns the short associated with the passed in key
   * @param nameIn
   * @return the short associated with the passed in key
   */
  public short getResourceShort(String nameIn, short dflIn)
  {
    StringBuffer sb = Helper.valueOf(dflIn);
    String key = getResourceString(nameIn, sb);
    StringBufferPool.recycle(sb);
    
    // no fancy processing here, just make sure it's a short
    short nVal = dflIn;
    try
    {
      // Values outside -32768..32767, such as '40000', fail to parse and yield dflIn.
      nVal = Short.parseShort(key);
    }
    catch (NumberFormatException ne)
    {
      if(s_log.isErrorLoggingEnabled())
        s_log.error(ne);
    }
    
    return nVal;
  }
  
  /**
   * Returns the long associated with the passed in key
   * @param nameIn
   * @return the long associated with the passed in key
   */
  public long getResourceLong(String nameIn)
  {
    return getResourceLong(nameIn, 0L);
  }

  /**
   * Returns the long associated with the passed in key
   * @param nameIn
   * @return the long associated with the passed in key
   */
  public long getResourceLong(String nameIn, long dflIn)
  {
    StringBuffer sb = Helper.valueOf(dflIn);
    String key = getResourceString(nameIn, sb);
    StringBufferPool.recycle(sb);
    
    // no fancy processing here, just make sure it's a long
    long nVal = dflIn;
    try
    {
      // Same fallback as getResourceInt: a value that does not parse is logged and dflIn is
      // returned.
      nVal = Long.parseLong(key);
    }
    catch (NumberFormatException ne)
    {
      if(s_log.isErrorLoggingEnabled())
        s_log.error(ne);
    }
    
    return nVal;
  }
  
  /**
   * Returns the boolean associated with the passed in key
   * @param nameIn
   * @return the boolean associated with the passed in key
   */
  public boolean getResourceBool(String nameIn)
  {
    return getResourceBool(nameIn, false);
  }
  
  /**
   * Returns the boolean associated with the passed in key
   * @param nameIn
   * @param dflIn the default boolean to use if no boolean is found
   * @return the boolean associated with the passed in key
   */
  public boolean getResourceBool(String nameIn, boolean dflIn)
  {
    // Only 'true' in any case counts as true. A present value such as 'yes' or '1' gives false,
    // not dflIn.
    StringBuffer sb = Helper.valueOf(dflIn);
    String key = getResourceString(nameIn, sb);
    StringBufferPool.recycle(sb);
    
    // no fancy processing here, well we kind of do, we don't care what case the true is in
    return key.trim().equalsIgnoreCase("true");
  }

  /**
   * Stores all the keys associated with the properties file
   */
  protected Properties m_resources;
  
  /**
   * Stores the full path to our resource file
   */
  protected String m_resourceFullPath;
  
  /**
   * Defines a common interface to communicate with the applet viewer
   */
  protected IAppletCookieCallback m_applet;
  
  /**
   * Logger for the resource managers
   */
  protected static LogWriter s_log = new LogWriter(AbstractResourceMgr.class.getName());
}
