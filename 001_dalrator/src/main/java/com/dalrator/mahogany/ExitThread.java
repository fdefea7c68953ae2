/*
 * Closes a connection one second after construction, on a thread it starts itself. An interrupt
 * only shortens the wait, the close still happens, and a null connection is skipped.
 */
package com.dalrator.mahogany;

public class ExitThread extends Thread
{
    public static final long    SLEEP_TIME = 1000;
    protected CConn             m_cconn;

    public ExitThread( CConn cconn )
    {
        m_cconn = cconn;
        start();
    }

    public void run()
    {
        try {
            sleep( SLEEP_TIME );
        } catch( InterruptedException e ) {}
        
        if( m_cconn != null ) {
            m_cconn.close();
        }
    }
}
