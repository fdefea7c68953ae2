package com.dalrator.resmgr;

/**
 *  This class loads the localized resource strings from the
 *  resource.properties file.
 */
public final class ResourceMgr extends AbstractResourceMgr
{
	public static final String RESOURCE_FILE ="resource.properties";
	// Singleton
	protected static ResourceMgr s_resMgr = null;


	protected ResourceMgr()
	{
		super(RESOURCE_FILE);
	}

	/**
	 *  Retrieves the instance of the singleton resource manager.
	 *
	 *		
	 *  @return     The resource manager instance.
	 */
	public synchronized static ResourceMgr getInstance()
	{
		// Lazily created; after recycle() the next call builds a fresh instance, while callers
		// holding the old one keep it.
		if( s_resMgr == null)
			s_resMgr = new ResourceMgr();
		return s_resMgr;
	}

	/**
	 *	Allows the single instance to be garbage collected by releasing the reference to it.
	 */
	public static void recycle()
	{
		// Same monitor as the synchronized static getInstance(), so clearing cannot interleave
		// with creation.
		synchronized( ResourceMgr.class)
		{
			s_resMgr = null;
		}
	}
}
