package com.dalrator.mahogany;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Container for mahogany messages. Shows messages either
 * in a modaless dialog or as a component tool tip.
 *  
 */
public class MsgThread extends Thread implements IOKDlgCallback {

    /**
     * Period in milliseconds. After close, run exits within about one period.
     */
    final public static long SLEEP_TIME = 1000;

    // Connected CConn object
    protected CConn m_cconn;

    // Modaless dialog used as message object
    protected ModallessOKMsgDlg    m_msgDlg;

    /** If this thread is being used for a tip label */
    protected JComponent   m_component;

    // Thread loop control
    protected volatile boolean m_isRunning;

    /** Index for message */
    protected long m_dlgIndex;


    /**
     * Create this message thread
     * @param cconn The connected CConn object
     */
    public MsgThread(CConn cconn) {
        m_cconn =  cconn;
        m_isRunning = true;
        m_msgDlg = null;
		m_component = null;
		m_dlgIndex = 0;
        m_msg = "";
    }

    /**
     * Force this thread to exit
     */
    synchronized public void close() {

        m_isRunning = false;

        if (m_msgDlg != null) {
            m_msgDlg.dispose();
            m_msgDlg = null;
        }

    }

	/**
	* Display a message in a message thread.
	* @param newMsg Message to display
	* @param dlgIndex Index to send to Taps.  
	*/
	public void setMsg(String newMsg, long dlgIndex) {
		setMsg(newMsg,null,dlgIndex);
	}

	/**
	* Message to display
	*/
	protected String m_msg;

	/**
	* Display a message in a message thread.
	* @param newMsg Message to display
	* @param component for tip label
	* @param dlgIndex Index to send to Taps. 
	*/
	public void setMsg(String newMsg,JComponent component, long dlgIndex) {
		// These fields are read later on the event thread. If setMsg is called again before the
		// queued runnable runs, that runnable uses the newer values.
		m_msg = newMsg;
		m_component = component;
		m_dlgIndex = dlgIndex;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                invokeSetMsg();
            }
        });
	}
	
	/**
	 * Runs on the event thread. The tooltip path stops the run loop and notifies the connection at
	 * once. The first dialog message creates and shows the dialog. Later messages reuse it.
	 */
	protected void invokeSetMsg() {
		// This is a tip label
		if (m_component != null) {
			// Show the message
			m_isRunning = false;
			
			m_component.setToolTipText(m_msg);
			MsgBox.sendDlgIndex(m_dlgIndex);
			
			// Notify the connection
			m_cconn.onMsgDlg(this);
			
		} else if (m_msgDlg == null) {
			// This thread is the callback, so pressing OK closes it through okCallback.
			m_msgDlg = MsgBox.showModallessMsgDlg(m_cconn.getViewport(), m_msg, this, m_dlgIndex);
			m_msgDlg.setVisible(true);
			
		} else {
			// This modaless message object is already being used
			m_msgDlg.setMessage(m_msg,m_dlgIndex);
		}
	}

    /**
     * Thread processing method. Do a sleep in a loop.
     */
    public void run()
    {
        while (m_isRunning) {
            try {
                sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * IOKDlgCallback implementation.
     * @param dlg The ModallessOKMsgDlg object
     */
    public void okCallback(ModallessOKMsgDlg dlg) {

        // Reached from the dialog's endDialog. close disposes the dialog and clears m_msgDlg, so
        // the next message creates a new dialog.
        close();

        m_cconn.onMsgDlg(this);
    }
}
