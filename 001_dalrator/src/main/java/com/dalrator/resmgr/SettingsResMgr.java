package com.dalrator.resmgr;

import com.dalrator.mahogany.IAppletCookieCallback;

/**
 *	Class that contains user preference settings. These are saved in a properties file.
 *	This class allows gettting and setting of the values
 */
public final class SettingsResMgr extends CookieResMgr
{
	public static final String SETTINGS_FILE = "settings.properties";
	
	protected static SettingsResMgr s_settingsResMgr = null;
	
	/**
	 *	Constructor
	 */
	protected SettingsResMgr()
	{
		// An instance created here has a null cookie callback until
		// getInstance(IAppletCookieCallback) supplies one.
		this(null);
	}
	
	protected SettingsResMgr(IAppletCookieCallback p_appletCookieCallback)
	{
		super(SETTINGS_FILE, p_appletCookieCallback);
	}
	
	/**
	 *  Retrieves the instance of the singleton SettingsResMgr.
	 *
	 *  @return     the config  instance.
	 */
	public synchronized static SettingsResMgr getInstance()
	{
		if(s_settingsResMgr == null)
		{
			s_settingsResMgr = new SettingsResMgr();		
		}
		return s_settingsResMgr;
	}
	
	public synchronized static SettingsResMgr getInstance(IAppletCookieCallback p_appletx)
	{
		if(s_settingsResMgr == null)
		{
			s_settingsResMgr = new SettingsResMgr(p_appletx);		
		}
		else
		{
			// On an existing instance this swaps the callback and reloads the settings file
			// through the override below.
			s_settingsResMgr.setAppletCallback(p_appletx);
		}
		return s_settingsResMgr;
	}
	
	public static void recycle()
	{
		synchronized( SettingsResMgr.class)
		{
			s_settingsResMgr = null;
		}
	}
	
	@Override
	public void setAppletCallback( IAppletCookieCallback p_callback)
	{
		try
		{
			super.setAppletCallback(p_callback);
			// The callback is set before the reload so the load uses the new callback; if setting
			// it throws, no reload happens.
			loadPropertyFile(SETTINGS_FILE);
		}
		catch(Exception e)
		{
			// Failures are only logged, so callers keep the previous settings without being told.
			if( s_log.isErrorLoggingEnabled())
				s_log.error( e);
		}
	}
}
