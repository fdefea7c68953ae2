package com.dalrator.resmgr;

import com.dalrator.mahogany.IAppletCookieCallback;
import com.dalrator.mahogany.MahoganyViewer;

import java.util.Enumeration;
import java.util.Map;

/**
 * Keeps resources in a file for applications and in cookies through the applet callback in applet
 * mode.
 */
public abstract class CookieResMgr extends AbstractResourceWriter
{
  /**
   * Initializes the resources.
   * 
   * @param resourceNameIn the resource to lookup  
   */
  protected CookieResMgr(String resourceNameIn)
  {
    this(resourceNameIn, null);
  }
  
  /**
   * Initializes the resources.
   * 
   * @param resourceNameIn the resource to lookup  
   */
  protected CookieResMgr(String resourceNameIn, IAppletCookieCallback applet)
  {
    super(resourceNameIn, applet);
  }

  /**
   * Loads the applet file/cookie
   * 
   * @param resourceNameIn the resource property file  
   * @throws Exception if an error occurs reading the file
   */
  protected void loadPropertyFile(String resourceNameIn) throws Exception
  {
    // read in our low level properties first
    super.loadPropertyFile(resourceNameIn);
    
    // if we have an applet, load in the cookies
    if(MahoganyViewer.applet)
    {
      try
      {
        // Runs inside the superclass constructor. Cookies only override keys already in the file;
        // other cookie names are ignored. Errors leave the file values in place.
        Map cookies = m_applet.getCookies();
        Enumeration emum = m_resources.propertyNames();
        while(emum.hasMoreElements())
        {
          String key = (String)emum.nextElement();
          String val = (String)cookies.get(key);
          if(val != null)
            m_resources.setProperty(key, val);
        }
      }
      catch (Exception e)
      {
        if(s_log.isErrorLoggingEnabled())
          s_log.error(e);
      }
    }
  }

  /**
   * Writes out the settings to wherever they need to go (file or applet callback)
   */
  public void writeResource()
  {
    // In applet mode the whole table goes to the callback and no file is written.
    if(!MahoganyViewer.applet)
      super.writeResource();
    else
    {
      // otherwise write it out to our cookie jar
      m_applet.writeCookies(m_resources);
    }
  }
}
