package com.dalrator.mahogany;

/**
 * Periodic thread owned by the connection. While blinking text is on it toggles the blinking text
 * of the desktop at the blink rate, and on every round it lets the connection count down its
 * session timeout. setRunning(false) stops it after the current sleep.
 */
public class MasterThread extends Thread
{
    public static final long    BLINK_TIME = 500;

    protected CConn             m_cconn;
    protected volatile boolean  m_isRunning;
    protected volatile boolean  m_isRunningBlinkingText;

    public MasterThread( CConn cconn )
    {
        m_cconn = cconn;
        m_isRunning = true;
        m_isRunningBlinkingText = false;
        setDaemon( true );
    }

    public void setRunning( boolean running )
    {
        m_isRunning = running;
    }

    public boolean isRunningBlinkingText()
    {
        return m_isRunningBlinkingText;
    }

    public void setRunningBlinkingText( boolean running )
    {
        m_isRunningBlinkingText = running;
    }

    public void run()
    {
        while( m_isRunning ) {
            try {
                sleep( BLINK_TIME );
            } catch( InterruptedException e ) {}
            if( !m_isRunning )
                break;
            if( m_isRunningBlinkingText && m_cconn.desktop != null )
                m_cconn.desktop.toggleBlinkingText();
            m_cconn.checkSessionTimeout();
        }
    }
}
