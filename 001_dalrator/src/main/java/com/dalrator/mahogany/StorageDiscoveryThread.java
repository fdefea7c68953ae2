package com.dalrator.mahogany;

import com.dalrator.storage.MountedDriveMgr;

/**<p>
  * This thread optionally discovers new storage devices and then notifies
  * the CConn class that discovery is complete.
  * </p>
  */

public class StorageDiscoveryThread extends Thread {

     /** The connection class that created this thread.
      */
    protected CConn m_cconn;
     /** This variable indicates whether this thread should discover new devices.
      */
     protected boolean m_discoverDevices;

     /** <p>
       * Constructor that initializes member variables and sets certain default
       * thread properties.
       * </p>
       *
       * @param cConn  The CConn class reference.
       * @param discoverNewDevices Flag indicating if we should discover new devices.
       * @param existingThread The creating thread.
      */
     public StorageDiscoveryThread(CConn cConn, boolean discoverNewDevices, Thread existingThread) {
          m_cconn = cConn;
          m_discoverDevices = discoverNewDevices;

          // Get the thread priority to use.  We will use one less than the
          // calling thread if the calling thread has greater than the minimum
          // priority, otherwise the minimum priority.
          int priority = existingThread.getPriority();
          // A creator at NORM_PRIORITY (5) yields 4, and a creator at MIN_PRIORITY (1) yields 1.
          // existingThread must not be null.
          if (priority > Thread.MIN_PRIORITY)
            priority--;
          setPriority(priority);
     }

     /** <p>
       * The <code>Thread</code> classes run method that does the work.
       * </p>
     */
     public void run() {

         // Only discover devices if instructed.
         if (m_discoverDevices == true) {
            // Discovery runs on this thread, so the completion call below follows it. If
            // discoverNewDevices throws, onDiscoveryComplete is never called. When the flag is
            // false, the notification still fires.
            MountedDriveMgr.getInstance().discoverNewDevices();
         }
         // Notify the connection that discovery is complete.
         m_cconn.onDiscoveryComplete();
     }
}
