/*
 * Thread that holds a mount dialog and a discovery flag and whose run does nothing; its
 * constructor sets its priority one step below the main thread's.
 */
package com.dalrator.mahogany;

import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.storage.MountDialog;

public class DeviceDiscoveryThread extends Thread
{
    protected MountDialog           m_mountDlg;
    protected boolean               m_isDiscovering;

    public DeviceDiscoveryThread( MountDialog dlg, boolean isDiscovering )
    {
        m_mountDlg = dlg;
        m_isDiscovering = isDiscovering;
        
        // If the main thread is at 5, this thread gets 4; at MIN_PRIORITY (1) the decrement is
        // skipped and it stays 1.
        int pri = KeyboardMgr.getInstance().getCConn().getMainThread().getPriority();
        if( pri > Thread.MIN_PRIORITY ) {
            pri--;
        }
        setPriority( pri );
    }

    public void run()
    {
    }
}
