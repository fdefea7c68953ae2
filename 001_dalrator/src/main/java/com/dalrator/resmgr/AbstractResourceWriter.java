package com.dalrator.resmgr;

import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.mahogany.IAppletCookieCallback;
import com.dalrator.mahogany.MahoganyViewer;

import java.io.FileOutputStream;
import java.util.Enumeration;

/**
 * Adds setters and a writer that saves the table back to the file path found at load time.
 */
public abstract class AbstractResourceWriter extends AbstractResourceMgr
{
  /**
   * Initializes the resources.
   * 
   * @param resourceNameIn the resource to lookup  
   */
  protected AbstractResourceWriter(String resourceNameIn)
  {
    this(resourceNameIn, null);
  }
  
  /**
   * Initializes the resources.
   * 
   * @param resourceNameIn the resource to lookup  
   */
  protected AbstractResourceWriter(String resourceNameIn, IAppletCookieCallback applet)
  {
    super(resourceNameIn, applet);
  }
  
  /**
   * Sets a String associated with the passed in key
   * @param nameIn
   * @param stringIn
   */
  public void setResourceValue(String nameIn, StringBuffer stringIn)
  {
    setResourceValue(nameIn, stringIn.toString());
  }
  
  /**
   * Sets a String associated with the passed in key
   * @param nameIn
   * @param stringIn
   */
  public void setResourceValue(String nameIn, String stringIn)
  {
    // Hashtable rejects null keys and values, so a null argument throws NullPointerException.
    m_resources.put(nameIn, stringIn);
  }
  
  /**
   * Sets a String associated with the passed in key
   * @param nameIn
   * @param charIn
   */
  public void setResourceValue(String nameIn, char charIn)
  {
    StringBuffer sb = Helper.valueOf(charIn);
    // The buffer is turned into a String before it is recycled, so recycling cannot alter the
    // stored value.
    setResourceValue(nameIn, sb);
    StringBufferPool.recycle(sb);
  }
  
  /**
   * Sets a String associated with the passed in key
   * @param nameIn
   * @param intIn
   */
  public void setResourceValue(String nameIn, int intIn)
  {
    StringBuffer sb = Helper.valueOf(intIn);
    setResourceValue(nameIn, sb);
    StringBufferPool.recycle(sb);
  }
  
  /**
   * Sets a String associated with the passed in key
   * @param nameIn
   * @param shrtIn
   */
  public void setResourceValue(String nameIn, short shrtIn)
  {
    StringBuffer sb = Helper.valueOf(shrtIn);
    setResourceValue(nameIn, sb);
    StringBufferPool.recycle(sb);
  }

  /**
   * Sets a String associated with the passed in key
   * @param nameIn
   * @param longIn
   */
  public void setResourceValue(String nameIn, long longIn)
  {
    StringBuffer sb = Helper.valueOf(longIn);
    setResourceValue(nameIn, sb);
    StringBufferPool.recycle(sb);
  }
  
  /**
   * Sets a String associated with the passed in key
   * @param nameIn
   * @param boolIn
   */
  public void setResourceValue(String nameIn, boolean boolIn)
  {
    StringBuffer sb = Helper.valueOf(boolIn);
    setResourceValue(nameIn, sb);
    StringBufferPool.recycle(sb);
  }

  /**
   * Writes the settings back to disk
   */
  public void writeResource()
  {
    FileOutputStream fos = null;
    
    try
    {
      // only do the write if we're targeting an application
      if(!MahoganyViewer.applet && m_resourceFullPath.length() > 0)
      {
        // open our stream
        fos = new FileOutputStream(m_resourceFullPath);
        
        // Entries are written in hash-table order, one key=value line each, in the format
        // loadPropertyFile reads. Lines without '=' from the original file are not kept, and a
        // value containing a newline is read back as two lines.
        StringBuffer sbuf = StringBufferPool.getInstance();
        
        Enumeration emum = m_resources.keys();
        while(emum.hasMoreElements())
        {
          // pull out the key
          sbuf.setLength(0);
          String e = (String)emum.nextElement();
          String k = getResourceString(e);
          
          // write out the key value entry
          sbuf.append(e);
          sbuf.append(SETTINGS_OPERATOR);
          sbuf.append(k);
          sbuf.append(NEWLINE);
          
          fos.write(sbuf.toString().getBytes());
        }
        
        StringBufferPool.recycle(sbuf);
      }
    }
    catch (Exception e)
    {
      // Failures are only logged; a partly written file can remain.
      if(s_log.isErrorLoggingEnabled())
        s_log.error(e);
    }
    finally
    {
      // close the stream if we have one
      if(fos != null)
        try
        {
          fos.close();
        }
        catch (Exception e)
        {
          s_log.error(e);
        }
    }
  }
}
