/*
 * Sends a video ping every 5 seconds through the connection's video handler, but only once the
 * handshake is complete. The ping message is fetched once in the constructor and reused on every
 * send. A set sent flag skips one tick, and the loop ends after setRunning(false) makes the
 * volatile running flag false.
 */
package com.dalrator.mahogany;

import com.dalrator.kvm.LogWriter;
import com.dalrator.mahoganyprotocol.VideoPing;

public class MahoganyVideoPingThread extends Thread {
    protected boolean m_sent = false;
    protected boolean m_received;
    protected volatile boolean m_isRunning;
    protected VideoPing vp;
    protected CConn m_cconn;

    protected static LogWriter vlog = new LogWriter(MahoganyVideoPingThread.class.getName());

    MahoganyVideoPingThread(CConn cconn) {
        m_isRunning = true;
        m_cconn = cconn;
        // One ping instance is held for the thread's whole life and sent repeatedly.
        vp = VideoPing.getInstance();
        setPriority(5);
    }

    void setRunning(boolean running) {
        m_isRunning = running;
    }

    /***************************************************************************
     * run
     **************************************************************************/
    public void run() {
        if (vlog.isDebugLoggingEnabled()) {
            vlog.debug("Starting Video ping thread");
        }

        while(m_isRunning) {
            if(!m_sent) {
                SendPingMsg();
            }
            else {
                m_sent = false;
            }
            try {
                Thread.sleep(5000L);
            } catch(InterruptedException e) {
                // An interrupt does not stop the thread. Only the running flag ends the loop.
                if (vlog.isErrorLoggingEnabled()) {
                    vlog.error("Exception in Video ping thread...");
                    vlog.error(e);
                }
            }
        }
        if (vlog.isDebugLoggingEnabled()) {
            vlog.debug("Ending Video ping thread");
        }
    }    
    void SendPingMsg() {
        // Before the handshake completes, ticks send nothing. The flag is still cleared, so the
        // next tick tries again.
        if (m_cconn.isHandshakeComplete()) {
            if (vlog.isDebugLoggingEnabled()) {
                vlog.debug("Sending the Video Ping");
            }
            m_cconn.getVideoHandler().send(vp);
        }
        m_sent = false;
    }
}
