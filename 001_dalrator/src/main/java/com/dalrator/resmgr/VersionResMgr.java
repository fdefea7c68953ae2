package com.dalrator.resmgr;

/**
 *  This class manages the resource information version.properties file. This
 *  file contains version information about the current product.
 */
public final class VersionResMgr extends AbstractResourceWriter
{
	//Constants
	public static final String VERSION_FILE = "version.properties";
	
	// Singleton
	protected static VersionResMgr s_versionResMgr = null;

	protected VersionResMgr()
	{
		super(VERSION_FILE);		
	}
	
	/**
	 *  Retrieves the instance of the singleton resource manager.
	 *
	 *		@return     The resource manager instance.
	 *
	 */
	 public synchronized static VersionResMgr getInstance()
	{
		// Lazily created on first use; recycle() clears it so the next call creates a new
		// instance.
		if( s_versionResMgr == null)
		{
			s_versionResMgr = new VersionResMgr();
		}

		return s_versionResMgr;
	}
	
	/**
	 *	Allows the single instance to be garbage collected by releasing the reference to it.
	 */
	public static void recycle()
	{
		// Locks the class object, the same monitor getInstance() holds, so clearing and creation
		// do not interleave.
		synchronized( VersionResMgr.class)
		{
			s_versionResMgr = null;
		}
	}
}
