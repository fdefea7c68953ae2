package com.dalrator.keyboard;

import com.dalrator.mahogany.CConn;
import com.dalrator.resmgr.KeyMappingResMgr;

/**
 * Singleton that keeps the current on-screen Keyboard and the connection it was last requested
 * with.
 */
public final class KeyboardMgr
{
    public static final int NO_SELECTION = -1;

    protected static KeyboardMgr    s_keyboardMgr   = null;

    protected Keyboard              m_keyboard      = null;

    protected CConn                 m_cconn         = null;

    protected KeyMappingResMgr      m_linuxResMgr   = null;

    protected KeyboardMgr()
    {
    }

    /**
     * Returns (and instantiates if necessary) the
     *  singleton instance for the <CODE>KeyboardMgr</CODE>.
     *
     *  @return an instance of the <CODE>KeyboardMgr</CODE>.
     */
    public static synchronized KeyboardMgr getInstance()
    {
        if (null == s_keyboardMgr)
            s_keyboardMgr   = new KeyboardMgr();

        return s_keyboardMgr;
    }

    /**
     * Recycle this singleton.
     */
    public static void recycle()
    {
    }

    /**
     * Loads the Linux key mappings only on first use. It is synchronized so that concurrent
     * callers share one instance.
     */
    public synchronized KeyMappingResMgr getLinuxResMgr()
    {
        if (null == m_linuxResMgr)
            m_linuxResMgr   = new KeyMappingResMgr("keymappings-Linux.properties", true);

        return m_linuxResMgr;
    }

    public CConn getCConn()
    {
        return m_cconn;
    }

    public Keyboard getKeyboard()
    {
        return m_keyboard;
    }

    /**
     * Builds a new keyboard only when none exists or the layout or size differs; otherwise
     * returns the cached one. cconn is stored on every call, so getCConn reflects the latest
     * caller.
     */
    public Keyboard getKeyboard(
                                int         keyboardType,
                                int         imageSize,
                                CConn       cconn)
    {
        m_cconn = cconn;

        if ((null == m_keyboard) ||
            (keyboardType != m_keyboard.getKeyboardLayout()) ||
            (imageSize != m_keyboard.getKeyboardSize()))
        {
            //  we have yet to intialize the keyboard (or it's state has changed)
            //  build it
            m_keyboard  = new Keyboard(keyboardType, imageSize);
            // cconn must not be null whenever a keyboard gets built, because it is dereferenced
            // here.
            if (m_cconn.hasFullControl())
            {
                //  we must request for key indicator updates
                //  from the host
                m_cconn.getVideoHandler().requestKeyIndicators();
            }
        }

        return m_keyboard;
    }
}
