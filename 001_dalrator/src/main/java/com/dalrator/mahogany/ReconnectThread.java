/*
 * Background thread that restores the connection's lost video and keyboard/mouse channels. Each
 * pass waits a second, then handles each channel that is flagged lost: it polls for a token, opens
 * a new socket to the same host and port, hands the socket to the channel's handler and sends the
 * opening messages. Only after that does it clear the lost flag. The loop ends when both flags are
 * clear or setRunning(false) is called, and then informReconnectComplete is called. Any exception
 * in a pass is logged and followed by a 30-second wait before retrying.
 */
package com.dalrator.mahogany;

import com.dalrator.helper.Helper;
import com.dalrator.kvm.LogWriter;
import com.dalrator.resmgr.VersionResMgr;
import com.dalrator.tap.KHTapMsgSender;

import java.net.Socket;

public class ReconnectThread extends Thread {
    public static final long RECONNECT_SLEEP_TIME = 30000;
    public static final long CONNECT_SLEEP_TIME = 1000;
    protected static int TOKEN_RETRY_DURATION_MS = 5000;
    protected static LogWriter vlog = new LogWriter(
            ReconnectThread.class.getName());

    /**
     * Volatile so a setRunning(false) from another thread is seen by the loop and by the token
     * polls.
     */
    protected volatile boolean m_isRunning = true;

    protected CConn m_cconn;

    public ReconnectThread(CConn cconn) {
        m_cconn = cconn;
    }
    
    public boolean isRunning() {
        return m_isRunning;
    }
    
    public void setRunning(boolean start) {
        m_isRunning = start;
    }

    public void run() {
        VersionResMgr resMgr = VersionResMgr.getInstance();
        if (vlog.isDebugLoggingEnabled())
            vlog.debug("Reconnecting to Pilot...");
        while (m_isRunning) {
            try {
                VideoHandler vh = m_cconn.getVideoHandler();
                KHMsgHandler kh = m_cconn.getKHKMMsgHandler();
                KHTapMsgSender tapSender = m_cconn.getTapSender();
                boolean isTapEnabled = m_cconn.isTapEnabled();
                if (vlog.isDebugLoggingEnabled())
                    vlog.debug("Getting TokenMgr");
                if (vlog.isDebugLoggingEnabled())
                    vlog.debug("Reconnecting Video...");
                try {
                    // Every pass starts with a one-second pause; an interrupt only cuts it short.
                    sleep(CONNECT_SLEEP_TIME);
                } catch (InterruptedException ie) {

                }
                if (vh != null && m_cconn.isVideoConnectionLost()) {
                    byte[] token = null;
                    // Polls for a token every TOKEN_RETRY_DURATION_MS until one is returned or
                    // the thread is stopped. An interrupt during this sleep is not caught here
                    // and ends in the outer handler's 30-second wait.
                    while (token == null && m_isRunning) {
                        token = m_cconn.getToken();
                        if (token == null) {
                            sleep(TOKEN_RETRY_DURATION_MS);
                        }
                    }
                    // A null token here means the thread was stopped, so continue goes back to the
                    // loop test, which then exits.
                    if (token == null)
                        continue;
                    
                    if (isTapEnabled)
                        tapSender.sendTapHeader(19, 0);
                    // New socket to the same host and port, using SSL when the connection does.
                    Socket netSocket = com.dalrator.helper.Helper
                            .createConnection(m_cconn.geHostAddr(),
                                    m_cconn.getPilotPort(), m_cconn.isSSLConnection(), 
                                    m_cconn);
                    m_cconn.clearFirstMultiUserState();
                    if (m_cconn.viewer.isSerial())
                        m_cconn.clearConsoleHistoryReceived();
                    else
                        m_cconn.onHWCursorStatus(true);    
                    // The token is set before the socket is attached and the first message is sent
                    // on it.
                    vh.setToken(token);
                    vh.setConnection(netSocket);
                    vh.sendFirstMessage();
                    if (vlog.isDebugLoggingEnabled())
                        vlog.debug("Connected Viedo");
                    if (isTapEnabled)
                        tapSender.sendTapHeader(20, 0);
                    // Cleared only after every step above succeeded; an exception leaves the flag
                    // set, so a later pass retries video.
                    m_cconn.setVideoConnectionLost(false);
                }
                // A token is fetched even without full control. In that case the channel is not
                // reopened and its flag stays set, so passes keep repeating.
                if (kh != null && m_cconn.isKMConnectionLost()) {
                    byte[] token = null;
                    while (token == null && m_isRunning) {
                        token = m_cconn.getToken();
                        if (token == null) {
                            sleep(TOKEN_RETRY_DURATION_MS);
                        }
                    }
                    if (token == null)
                        continue;
                    if (m_cconn.hasFullControl()) {
                        try {
                            sleep(CONNECT_SLEEP_TIME);
                        } catch (InterruptedException ie) {

                        }
                        if (vlog.isDebugLoggingEnabled())
                            vlog.debug("Reconnecting to KM...");
                        if (isTapEnabled)
                            tapSender.sendTapHeader(22, 0);
                        Socket netSocket = com.dalrator.helper.Helper
                                .createConnection(m_cconn.geHostAddr(),
                                        m_cconn.getPilotPort(), m_cconn.isSSLConnection(), m_cconn);
                        kh.setConnection(netSocket);
                        kh.sendFirstMessage();
                        // The first KM messages carry the client version fields from the version
                        // resources, the user name and the fresh token.
                        kh
                                .sendClientVerison(resMgr.getResourceShort("release.version"),
                                        resMgr.getResourceShort("major.version"), 
                                        resMgr.getResourceInt("build.number"),
                                        resMgr.getResourceString("version"),
                                        m_cconn.getUserName(), token);
                        kh.sendListen();
                        if (isTapEnabled)
                            tapSender.sendTapHeader(23, 0);
                        m_cconn.viewport.setKMStatus(1);
                        if (vlog.isDebugLoggingEnabled())
                            vlog.debug("Connected KM");
                        m_cconn.setKMConnectionLost(false);
                    }
                }
                m_cconn.clearMessages();

                // The thread stops only when both channels are restored; otherwise another pass
                // follows.
                if (!m_cconn.isKMConnectionLost()
                        && !m_cconn.isVideoConnectionLost()) {
                    m_isRunning = false;
                }

            } catch (Exception e) {
                if (vlog.isErrorLoggingEnabled()) {
                    vlog.error("Exception caught reconnecting to Pilot...");
                    vlog.error(e);
                }
                try {
                    // Back-off after any failure in a pass, such as a refused socket or an
                    // interrupted token wait.
                    sleep(RECONNECT_SLEEP_TIME);
                } catch (InterruptedException ie) {

                }
            }
        }
        // Reached both after success and after setRunning(false), so the connection is notified
        // either way.
        m_cconn.informReconnectComplete();
    }
}
