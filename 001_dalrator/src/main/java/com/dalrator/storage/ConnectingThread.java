package com.dalrator.storage;

import com.dalrator.mahogany.CConn;

/**
 * Connecting Thread: used by MountDialog to timeout its "busy"
 * cursor status.
 *
 * $Workfile: ConnectingThread.java $

 */

public class ConnectingThread extends Thread
{
    /**
     * sleep time in milliseconds this thread is required to sleep before
     * it boots out the 'busy' cursor in the MountDialog
     */
    public final static int SLEEP_TIME = 3000;

    /**
     * Pointer to the Mount Dialog that called this thread
     */
    protected MountDialog m_mountDlg;

    /**
     * CConn
     */
    protected CConn m_cconn;

    /**
     * Constructor
     */
    public ConnectingThread(MountDialog mountDlg, CConn cconn)
    {
        super();
        m_mountDlg = mountDlg;
        m_cconn = cconn;
    }

    /**
     * Clears the busy state after SLEEP_TIME (3000 ms) whether or not the connection finished. An
     * interrupt only cuts the wait short and still clears it.
     */
    public void run()
    {
        // sleep a while, so the GUI isn't permanently busy
        try {
            sleep(SLEEP_TIME);
        } catch(InterruptedException x) {}
        
        // now tell the MountDialog that its not busy anymore
        m_mountDlg.setIsConnecting(false);
    }
    
}
