/*
 * Watches a launcher stream by reading and discarding bytes until a read throws, then closes the
 * viewer connection; it runs two priority steps below the main thread.
 */
package com.dalrator.mahogany;

import com.dalrator.kvm.LogWriter;
import com.dalrator.rdr.JavaInStream;

/** Reads from the launcher connection until it fails, then closes the
 *  viewer connection.
 */
public class KHLauncherThread extends Thread
{
    protected LogWriter                      s_logger = 
        new LogWriter( KHLauncherThread.class.getName() );
    protected CConn                             m_cconn;
    protected JavaInStream                      m_launcherJis;
    protected volatile boolean                  m_isRunning;

    public KHLauncherThread( CConn cconn, JavaInStream jis )
    {
        m_cconn = cconn;
        m_launcherJis = jis;

        m_isRunning = false;
        
        // If the main thread is at 5, this thread gets 3; at 2 it gets 1, because each decrement
        // is skipped once MIN_PRIORITY is reached.
        int pri = m_cconn.getMainThread().getPriority();
        if( pri > Thread.MIN_PRIORITY ) {
            pri--;
        }
        if( pri > Thread.MIN_PRIORITY ) {
            pri--;
        }
        setPriority( pri );
    }

    public void setRunning( boolean running )
    {
        m_isRunning = running;
    }
    
    public void run()
    {
        try {
            m_isRunning = true;
            
            // The flag is checked only between reads, and leaving the loop this way does not close
            // the connection.
            while( m_isRunning == true ) {
                m_launcherJis.readByte();
            }
        } catch( Exception e ) {
            /* The launcher connection was closed or failed; close the
             * viewer connection.
             */
            m_cconn.close();
        }
    }
}
