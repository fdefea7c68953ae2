package com.dalrator.resmgr;

public class AppResMgr extends AbstractResourceMgr
{
  /**
   * Constants
   */
  public static final String APP_RESOURCE = "app.properties";

  /**
   * Returns the instance of the resource manager.
   * 
   * @return the instance of the resource manager
   */
  public static synchronized AppResMgr getInstance()
  {
    // Built once on first use; after recycle() the next call reloads app.properties.
    if(m_appResMgr == null)
      m_appResMgr = new AppResMgr();
    
    return m_appResMgr;
  }
  
  /**
   * Releases the current instance of the resource manager
   */
  public static void recycle()
  {
    synchronized (AppResMgr.class)
    {
      m_appResMgr = null;
    }
  }

  /**
   * Initializes the resources.
   */
  protected AppResMgr()
  {
    super(APP_RESOURCE);
  }

  /**
   * Stores this classes instance variable
   */
  public static AppResMgr m_appResMgr = null;
}
