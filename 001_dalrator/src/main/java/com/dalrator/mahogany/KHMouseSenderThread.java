/*
 * Runs a background thread that forwards mouse input through the connection's KH message handler,
 * polling every m_sleepTime milliseconds. Event-handling code calls UpdateMove and
 * UpdateMouseReport to record positions, relative deltas and button or wheel reports, and run then
 * sends whatever is pending. With absolute mode on and USB keyboard/mouse enabled it sends
 * absolute coordinates. Otherwise it accumulates deltas through ResyncMouse and updateMoveDelta,
 * and mouseMoved splits them into signed-byte steps. m_mReportUpdate is the handoff slot between
 * the two threads: UpdateMouseReport waits for it to be empty, and run empties it after sending.
 */
package com.dalrator.mahogany;

import com.dalrator.hid.MouseReport;
import com.dalrator.kvm.LogWriter;
import com.dalrator.mouse.MouseMgr;

import java.awt.event.MouseEvent;

public class KHMouseSenderThread extends Thread {
    protected MouseMgr m_mouseMgr;
    protected int m_AbsX, m_AbsY;
    protected byte m_state, m_wheel;
    protected boolean m_isMoved = false;
    protected int m_Delx, m_Dely, m_DelxTemp, m_DelyTemp;

    /**
     * m_mReportUpdate holds one report not yet sent; it is volatile so each thread sees the
     * other's writes to the handoff slot.
     */
    protected volatile MouseReport m_mReport, m_mReportUpdate;

    protected boolean m_isReportUpdated ;

    /**
     * Volatile because setRunning is called from another thread; run checks it once per pass, so a
     * stop takes effect only after the current sleep.
     */
    protected volatile boolean m_isRunning;

    protected boolean m_isAbsMode = true;

    /**
     * Bounds of one relative step, so each step fits in a signed byte.
     */
    protected static final int MIN = -127;
    protected static final int MAX = 127;

    public static final int SLEEP_TIME = 125;
    public static final int MOUSE_HIDE_SLEEP_TIME = 25;

    public final static int SYNC_TO_LEFT_CORNER = 0;
    public final static int SYNC_ON_MOVE        = 1;
    public final static int SYNC_RESET          = 2;

    protected final static int SYNC_TO_LEFT_CORNER_DELTA_X = -1024;
    protected final static int SYNC_TO_LEFT_CORNER_DELTA_Y = -1024;

    /**
     * Poll interval of run in milliseconds; it starts at 25 ms and setSleepTime can change it.
     */
    public int m_sleepTime = MOUSE_HIDE_SLEEP_TIME;


    protected CConn cc;

    protected static LogWriter m_logger;

    static
    {
        m_logger = new LogWriter(KHMouseSenderThread.class.getName());
    }

    public KHMouseSenderThread(MouseMgr mouseMgr, CConn  c) {
        ResetMouseData();
        m_mouseMgr = mouseMgr;
        m_mReport = new MouseReport();
        cc = c;
    }

    @Override
    public void run() {
        m_isRunning = true;

        if (m_logger.isErrorLoggingEnabled())
            m_logger.debug("**************** KHMouseSenderThread Started ****************");


        while (m_isRunning) {

            // On the absolute path a pending report takes priority over a plain move, and sending
            // it also clears m_isMoved because the state change already carries the position.
            if (m_isAbsMode && cc.m_isUsbKMEnabled) {

                                if (m_mReportUpdate != null) {
                                        cc.getKHKMMsgHandler().sendMouseStateChange( m_AbsX, m_AbsY, m_mReportUpdate.byDownButtonsMask, m_mReportUpdate.chDeltZ);
                                    m_mReport = m_mReportUpdate;
                    m_mReportUpdate = null;
                    m_isMoved = false;
                                } else if (m_isMoved) {

                                    m_logger.debug("**************** KHMouseSender KHMouseMove Sent ****************");

                                        cc.getKHKMMsgHandler().sendKhMouseMove(m_AbsX, m_AbsY);
                                    m_isMoved = false;

                                }



            } else {
                                // On the relative path, SYNC_RESET copies the accumulated deltas
                                // into m_DelxTemp and m_DelyTemp and zeroes them, so deltas added
                                // after this point start a fresh total.
                                if ((m_Delx != 0) ||(  m_Dely != 0 ) ) {
                                    ResyncMouse(0,0,SYNC_RESET);
                                    mouseMoved(m_DelxTemp,m_DelyTemp);

                                }

                                if (m_mReportUpdate != null ) {
                                    cc.getKHKMMsgHandler().sendData(2, m_mReportUpdate.getReport(), 4);
                                    m_mReport = m_mReportUpdate;
                                    m_mReportUpdate = null;

    }
            }
            try {
                    // Clears any earlier interrupt flag so it cannot cut the sleep short; an
                    // interrupt during the sleep is only logged, and the loop continues.
                    Thread.interrupted();
                    sleep(m_sleepTime);
                } catch (InterruptedException e) {
                    if (m_logger.isErrorLoggingEnabled())
                        m_logger.debug("KHMouseSenderThread interrupted");
                }

        }
    }

    /**
     * In absolute mode the event position is clamped to 0..cc.width and 0..cc.height and sent at
     * once, so x = -5 is sent as 0. Otherwise x and y are added to the pending relative deltas.
     */
    public void UpdateMove(MouseEvent evt, int x, int y) {
        if (m_isAbsMode && cc.m_isUsbKMEnabled) {
                    if(evt.getX() > cc.width)
                        m_AbsX = cc.width;
                    else if (evt.getX() < 0)
                        m_AbsX = 0;
                    else
                        m_AbsX = evt.getX();

                    if(evt.getY() > cc.height)
                         m_AbsY = cc.height;
                    else if (evt.getY() < 0)
                        m_AbsY = 0;
                    else
                        m_AbsY = evt.getY();

                     // Cleared because the move is sent directly here, so run does not send it a
                     // second time.
                     m_isMoved = false;
                cc.getKHKMMsgHandler().sendKhMouseMove(m_AbsX, m_AbsY);
            } else {
            ResyncMouse( x, y,SYNC_ON_MOVE);
        }
            }

	    /**
	     * Synchronized with updateMoveDelta, so delta updates and the SYNC_RESET copy-and-clear do
	     * not interleave. In absolute mode it ignores x, y and type and only sends a sync message
	     * when a handler exists.
	     */
	    public synchronized void ResyncMouse(int x, int y, int type)
	    {
            KHMsgHandler tempKHKMHandler = null;

                if (m_isAbsMode && cc.m_isUsbKMEnabled) {
            if ((tempKHKMHandler = cc.getKHKMMsgHandler()) != null )
                    tempKHKMHandler.sendMouseSynch();
        } else {
        switch (type) {
            case SYNC_TO_LEFT_CORNER:
                m_Delx = 0;
						m_Dely = 0;
						mouseMoved(x, y);
                break;
            case SYNC_RESET:
                // keep the pending deltas for the caller, then clear them
                m_DelxTemp = m_Delx;
						m_DelyTemp = m_Dely;
                m_Delx = 0;
						m_Dely = 0;
                break;
            case SYNC_ON_MOVE:
                m_Delx += x;
						m_Dely += y;
                break;
                    }

        }

	    }


    public void UpdateMouseReport(MouseEvent e, MouseReport report) {

        // Spins without sleeping until run has sent the previous report, so an unsent report is
        // not overwritten; once the thread stops running, it overwrites at once.
        while (m_mReportUpdate != null && m_isRunning ) {
                if (m_logger.isErrorLoggingEnabled())
                    m_logger.debug("**************** Waiting for Mouse Report to be sent before overwriting **********");



                }


        if (m_isAbsMode && cc.m_isUsbKMEnabled) {
                    // The cast keeps only the low 16 bits of the coordinate, sign-extended.
                    m_AbsX = (short)e.getX();
                    m_AbsY = (short)e.getY();
                        }

                    m_mReportUpdate = report;


    }



    protected void ResetMouseData() {
        m_Delx = 0;
        m_Dely = 0;
        m_mReport = null;
        m_isReportUpdated = false;
    }

    public void setRunning(boolean running) {
        m_isRunning = running;
    }

    /**
     * A direction of 0 adds the deltas, 1 subtracts them, and any other value leaves them
     * unchanged.
     */
    public synchronized void updateMoveDelta(int delx, int dely, int direction) {
        if (direction == 0) {
            m_Delx += delx;
            m_Dely += dely;
        } else if (direction == 1) {
            m_Delx -= delx;
            m_Dely -= dely;
        }
    }

	/**
	 * Splits a movement into steps of at most 127 per axis: x = 300, y = -50 gives steps
	 * (127,-50), (127,0) and (46,0). An axis at or below MIN reuses the previous step, which
	 * starts at MIN. Each step is written into m_mReport and is sent only in absolute mode with
	 * USB enabled.
	 */
	public void mouseMoved(int x, int y)
	{
		int tempX = MIN;
		int tempY = MIN;

		// send the movement in steps that fit into a signed byte
		while (x != 0 || y != 0)
		{
            if (x < MAX && x > MIN)
				tempX = x;
			else if (x >= MAX)
				tempX = MAX;

			if (y < MAX && y > MIN)
				tempY = y;
			else if (y >= MAX)
				tempY = MAX;

			x = x - tempX;
			y = y - tempY;

                        m_mReport.chDeltX = (byte) tempX;
			m_mReport.chDeltY = (byte) tempY;

                        if (m_isAbsMode && cc.m_isUsbKMEnabled) {

                    cc.getKHKMMsgHandler().sendData(2, m_mReport.getReport()	, 4);
                        }

		}

	}

    public void setSleepTime(int sleepTime) {
        m_sleepTime = sleepTime;
    }

    public void setAbsMode(boolean mode)
    {
        m_isAbsMode = mode;
    }

    public boolean isAbsMode() {
        return m_isAbsMode;
    }

}
