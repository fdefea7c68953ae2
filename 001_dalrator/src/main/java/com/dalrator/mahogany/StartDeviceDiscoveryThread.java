package com.dalrator.mahogany;

/**
 * This thread, when started, invokes a call-back in the CConn class that
 * updates the storage dialog.
 */

public class StartDeviceDiscoveryThread extends Thread {

   /** A reference to the CConn object we use to invoke the update.  This
     * reference is set using the constructor.
     */
   protected CConn m_cc;

   /**
    * Runs one priority below the creating thread and never under MIN_PRIORITY: 5 becomes 4, and 1
    * stays 1. existingThread must not be null.
    */
   public StartDeviceDiscoveryThread(CConn cc, Thread existingThread) {
      m_cc = cc;
      // We are not a urgently working thread, so get one priority less than
      // our creator, or use the same priority as normal.
      int priority = existingThread.getPriority();
      if (priority > Thread.MIN_PRIORITY)
        priority --;
      setPriority(priority);
   }

   /**
    * This is our actual working method that will be called by the JRE.
    */
   public void run() {
      m_cc.updateStorageDialog();
   }
}
