package com.dalrator.mahogany;

import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.resmgr.ResourceMgr;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;

/**
 * The collection of methods to display message dialogs
 *
 */
public class MsgBox {


	/**
	 * Stays null until setCConn is called. Until then sendDlgIndex sends nothing.
	 */
	private static CConn s_cconn = null;
	private static MessageCounter messageCounter;


	public static void flushMessages() {
		getMessageCounter().flush();
	}

	/**
	 * Same effect as flushMessages: the count is set to zero even while boxes are still open.
	 */
	public static void resetMessages() {
		getMessageCounter().flush();
	}

	/**
	 * Only boxes shown through showMessageOnEventDispatchThread are counted. Confirm dialogs and
	 * modeless dialogs never affect this result.
	 */
	public static boolean isMessageQueueEmpty() {
		return !getMessageCounter().hasOutstandingMessages();
	}
	
	
	
	
	
	
	/**
	 * Lazy creation is synchronized so that every thread shares one counter.
	 */
	private static synchronized MessageCounter getMessageCounter() {
		if (messageCounter == null) {
			messageCounter = new MessageCounter();
		}
	
		return messageCounter;
	}
	
	
	
	/**
	* Get the application name.
	* @return Application name resource string.
	*/
	public static String getAppName() {
		ResourceMgr rm = ResourceMgr.getInstance();
		String appName;

		KeyboardMgr kmgr = KeyboardMgr.getInstance();
		// The alternate title is used only when a connection exists and reports isAlt0Text.
		if (kmgr.getCConn() != null && kmgr.getCConn().isAlt0Text()) {
			appName = rm.getResourceString("alt.0.app.name");
		} else {
			appName = rm.getResourceString("app.name");
		}
		return appName;
	}

	/**
	* @param dlgIndex Index to send to Taps.
	*/
	protected static void sendDlgIndex(long dlgIndex) {
		// Sends only when a connection has been set and taps are enabled on it.
		if (s_cconn != null && s_cconn.isTapEnabled()) {
			s_cconn.getTapSender().sendDialog(dlgIndex);
		}
	}

	/**
	* @param cconn Connected cconn
	*/
	public static void setCConn(CConn cconn) {
		s_cconn = cconn;
	}

	/**
	* Display a message box.
	* @param owner Parent component.
	* @param message Message to display in the dialog.
	* @param dlgIndex Index to send to Taps.
	*/
	public static void showMsgBox(final Component owner, String message, long dlgIndex) {
		sendDlgIndex(dlgIndex);
		// The pooled buffer is recycled only after the call below returns. That call blocks until
		// the user dismisses the box.
		StringBuffer sb = StringBufferPool.getInstance(message);
		Helper.formatNewline(sb);
		final String showMsg = sb.toString();
		
		showMessageOnEventDispatchThread(owner, showMsg, JOptionPane.INFORMATION_MESSAGE);
		
		StringBufferPool.recycle(sb);
	}

	/**
	* Display an error message box.
	* @param owner Parent component.
	* @param message Message to display in the dialog.
	* @param dlgIndex Index to send to Taps.
	*/
	public static void showErrorMsgBox(final Component owner, String message, long dlgIndex) {
		sendDlgIndex(dlgIndex);
		StringBuffer sb = StringBufferPool.getInstance(message);
		Helper.formatNewline(sb);
		final String showMsg = sb.toString();
		
		showMessageOnEventDispatchThread(owner, showMsg, JOptionPane.ERROR_MESSAGE);
		
		
		StringBufferPool.recycle(sb);
	}

	/**
	* Display a warning message box.
	* @param owner Parent component.
	* @param message Message to display in the dialog.
	* @param dlgIndex Index to send to Taps.
	*/
	public static void showWarnMsgBox(final Component owner, String message, long dlgIndex) {
		sendDlgIndex(dlgIndex);
		StringBuffer sb= StringBufferPool.getInstance(message);
		Helper.formatNewline(sb);
		final String showMsg = sb.toString();
		
		showMessageOnEventDispatchThread(owner, showMsg, JOptionPane.WARNING_MESSAGE);
		
		StringBufferPool.recycle(sb);
	}

	
	/**
	 * Blocks the caller until the user dismisses the box. The message count is raised for that
	 * whole time.
	 */
	private static void showMessageOnEventDispatchThread(final Component owner, final String message, final int type) {
		Runnable showMessageRunnable = new Runnable() {
			public void run() {
				try {
					JOptionPane.showMessageDialog(owner, message, getAppName(), type);
				} finally {
					getMessageCounter().decrementMessageCount();
				}
			}
		};
		boolean wasInterrupted = false;
		try {
			getMessageCounter().incrementMessageCount();
			// A pending interrupt would make invokeAndWait throw InterruptedException at once. The
			// flag is cleared here and restored in the finally block.
			wasInterrupted = Thread.interrupted();	// clear state
			// invokeAndWait throws an Error when called from the dispatch thread, so there the
			// dialog is shown directly.
			if (EventQueue.isDispatchThread()) {
				showMessageRunnable.run();
			} else {
				EventQueue.invokeAndWait(showMessageRunnable);
			}
		} catch (InterruptedException e) {
			wasInterrupted = true;
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			// Runtime exceptions from the dialog reach the caller. Other exceptions are only
			// printed. The count is still decremented when the dialog closes.
			if (e.getTargetException() instanceof RuntimeException) {
				throw (RuntimeException) e.getTargetException();
			} else {
				e.printStackTrace();
			}
		} finally {
			
			if(wasInterrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	
	
	
	
	/**
	* Show a modal Yes No dialog.
	* @param parent The parent component.
	* @param message Message to display.
	* @param dlgIndex Index to send to Taps.
	* @return JOptionPane.YES_OPTION if the yes button is selected.
	* JOptionPane.NO_OPTION otherwise.
	*/
	public static int showYesNoDlg(Component parent,String message,long dlgIndex) {
		sendDlgIndex(dlgIndex);
		StringBuffer sb = StringBufferPool.getInstance(message);
		Helper.formatNewline(sb);
		// Runs on the caller's thread and is not counted. Closing the window returns
		// JOptionPane.CLOSED_OPTION.
		int ret = JOptionPane.showConfirmDialog(parent,sb.toString(),getAppName(),JOptionPane.YES_NO_OPTION);
		StringBufferPool.recycle(sb);
		return ret;
	}

	/**
	* Show a modal OK Cancel dialog.
	* @param parent The parent component.
	* @param message Message to display.
	* @param dlgIndex Index to send to Taps.
	* @return JOptionPane.OK_OPTION if the OK button is selected.
	* JOptionPane.CANCEL_OPTION otherwise.
	*/
	public static int showOkCancelDlg(Component parent,String message,long dlgIndex) {
		sendDlgIndex(dlgIndex);
		StringBuffer sb = StringBufferPool.getInstance(message);
		Helper.formatNewline(sb);
		// Runs on the caller's thread and is not counted. Closing the window returns
		// JOptionPane.CLOSED_OPTION.
		int ret = JOptionPane.showConfirmDialog(parent,sb.toString(),getAppName(),JOptionPane.OK_CANCEL_OPTION);
		StringBufferPool.recycle(sb);
		return ret;
	}

	
	
	
	/**
	* Create a modaless message dialog that dismisses to the OK CCODE
	* @param parent The parent dialog.
	* @param message Message to display.
	* @param callback Callback implementor object.
	* @param dlgIndex Index to send to Taps.
	* @return ModallessOKMsgDlg The created dialog
	*/
	public static ModallessOKMsgDlg showModallessMsgDlg(Dialog parent,String message,IOKDlgCallback callback,long dlgIndex) {
		// The dialog is only built, not shown. The caller must call setVisible. The index is sent
		// before construction.
		sendDlgIndex(dlgIndex);
		StringBuffer sb = StringBufferPool.getInstance(message);
		Helper.formatNewline(sb);
		ModallessOKMsgDlg dlg = new ModallessOKMsgDlg(parent,sb.toString(),callback);
		StringBufferPool.recycle(sb);
		return dlg;
	}

	/**
	* Create a modaless message dialog that dismisses to the OK CCODE
	* @param parent The parent frame.
	* @param message Message to display.
	* @param callback Callback implementor object.
	* @param dlgIndex Index to send to Taps.
	* @return ModallessOKMsgDlg The created dialog
	*/
	public static ModallessOKMsgDlg showModallessMsgDlg(Frame parent,String message,IOKDlgCallback callback,long dlgIndex) {
		sendDlgIndex(dlgIndex);
		StringBuffer sb = StringBufferPool.getInstance(message);
		Helper.formatNewline(sb);
		ModallessOKMsgDlg dlg = new ModallessOKMsgDlg(parent,sb.toString(),callback);
		StringBufferPool.recycle(sb);
		return dlg;
	}

	/**
	* Create a modaless OK Cancel dialog.
	* @param parent The parent dialog.
	* @param message Message to display.
	* @param callback Callback implementor object.
	* @param dlgIndex Index to send to Taps.
	* @return ModallessOKCancelDlg The created dialog
	*/
	public static ModallessOKCancelDlg showModallessOKCancelDlg(Dialog parent,String message,IOKCancelDlgCallback callback,long dlgIndex) {
		sendDlgIndex(dlgIndex);
		StringBuffer sb = StringBufferPool.getInstance(message);
		Helper.formatNewline(sb);
		ModallessOKCancelDlg dlg = new ModallessOKCancelDlg(parent,sb.toString(),callback);
		StringBufferPool.recycle(sb);
		return dlg;
	}

	/**
	* Create a modaless OK Cancel dialog.
	* @param parent The parent frame.
	* @param message Message to display.
	* @param callback Callback implementor object.
	* @param dlgIndex Index to send to Taps.
	* @return ModallessOKCancelDlg The created dialog
	*/
	public static ModallessOKCancelDlg showModallessOKCancelDlg(Frame parent,String message,IOKCancelDlgCallback callback,long dlgIndex) {
		sendDlgIndex(dlgIndex);
		StringBuffer sb = StringBufferPool.getInstance(message);
		Helper.formatNewline(sb);
		ModallessOKCancelDlg dlg = new ModallessOKCancelDlg(parent,sb.toString(),callback);
		StringBufferPool.recycle(sb);
		return dlg;
	}

	/**
	* Create a modaless Yes No dialog.
	* @param parent The parent dialog.
	* @param message Message to display.
	* @param callback Callback implementor object.
	* @param dlgIndex Index to send to Taps.
	* @return ModallessYesNoDlg The created dialog
	*/
	public static ModallessYesNoDlg showModallessYesNoDlg(Dialog parent,String message,IYesNoDlgCallback callback,long dlgIndex) {
		sendDlgIndex(dlgIndex);
		StringBuffer sb = StringBufferPool.getInstance(message);
		Helper.formatNewline(sb);
		ModallessYesNoDlg dlg = new ModallessYesNoDlg(parent,sb.toString(),callback);
		StringBufferPool.recycle(sb);
		return dlg;
	}

	/**
	* Create a modaless Yes No dialog.
	* @param parent The parent frame.
	* @param message Message to display.
	* @param callback Callback implementor object.
	* @param dlgIndex Index to send to Taps.
	* @return ModallessYesNoDlg The created dialog
	*/
	public static ModallessYesNoDlg showModallessYesNoDlg(Frame parent,String message,IYesNoDlgCallback callback,long dlgIndex) {
		sendDlgIndex(dlgIndex);
		StringBuffer sb = StringBufferPool.getInstance(message);
		Helper.formatNewline(sb);
		ModallessYesNoDlg dlg = new ModallessYesNoDlg(parent,sb.toString(),callback);
		StringBufferPool.recycle(sb);
		return dlg;
	}

	/**
	 * The count never goes below zero. After a flush, decrements from boxes that were already open
	 * stop at zero.
	 */
	static class MessageCounter {
		private int messageCount;
	
		public MessageCounter() {
			messageCount = 0;
		}
		
		
		public synchronized boolean hasOutstandingMessages() {
			return messageCount > 0;
		}
		
		public synchronized void incrementMessageCount() {
			messageCount++;			
		}
		
		public synchronized void decrementMessageCount() {
			if (messageCount > 0) {
				messageCount--;
			}			
		}
		
		public synchronized void flush() {
			messageCount = 0;
		}
		
		public synchronized void reset() {
			messageCount = 0;
		}
		
		protected synchronized int getMessageCount(){
			return messageCount;
		}
	}
}
