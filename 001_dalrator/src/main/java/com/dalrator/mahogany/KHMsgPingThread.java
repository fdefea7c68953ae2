/*
 * Keeps the KM link alive by sending an id-14 header through the connection's KM handler every 5
 * seconds. A tick is skipped when the sent flag is set, and the flag is cleared so the next tick
 * pings. The running flag is volatile, so setRunning(false) from another thread ends the loop
 * after the current sleep.
 */
package com.dalrator.mahogany;

import com.dalrator.kvm.LogWriter;
import com.dalrator.mahoganyprotocol.KHHeader;

public class KHMsgPingThread extends Thread {
    protected boolean m_sent;
    protected boolean m_received;
    protected volatile boolean m_isRunning;
    protected CConn m_cconn;

    protected static LogWriter s_logger = new LogWriter(KHMsgPingThread.class.getName());

    KHMsgPingThread(CConn cconn) {
        setHasSent(false);
        m_isRunning = true;
        m_cconn = cconn;
        // Fixed normal priority, unlike the receive handler, which derives its priority from the
        // main thread.
        setPriority(5);
    }

    void setRunning(boolean running) {
        m_isRunning = running;
    }

    /***************************************************************************
     * run
     **************************************************************************/
    public void run() {
        if (s_logger.isDebugLoggingEnabled()) {
            s_logger.debug("Starting the KM ping thread");
        }

        while(m_isRunning) {
            // If something set the sent flag since the last tick, this tick skips the ping and
            // only clears the flag.
            if(!hasSent()) {
                SendPingMsg();
            }
            else {
                setHasSent(false);
            }
            try {
                Thread.sleep(5000L);
            } catch(InterruptedException e) {
                if (s_logger.isErrorLoggingEnabled()) {
                    s_logger.error("Exception with KM ping thread...");
                    s_logger.error(e);
                }
            }
        }
        if (s_logger.isDebugLoggingEnabled()) {
            s_logger.debug("Ending the KM ping for thread");
        }
    }    
    void SendPingMsg() {
        if (s_logger.isDebugLoggingEnabled()) {
            s_logger.debug("Sending the KM ping");
        }

        KHHeader khHeader = KHHeader.getInstance();
        khHeader.setId(14);
        // Goes through the handler's synchronized send, so the ping is serialised with other KM
        // traffic.
        m_cconn.getKHKMMsgHandler().send(khHeader);
        setHasSent(false);
    }
    boolean hasSent() {
        return m_sent;
    }
    void setHasSent(boolean isSent) {
        m_sent = isSent;
        if (s_logger.isDebugLoggingEnabled()) {
            s_logger.debug("m_sent set to " + m_sent);
        }
    }

}
