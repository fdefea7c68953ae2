package com.dalrator.mahogany;

import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *  A modaless message dialog displays a message but allows for input
 *  to the parent dialog. This message dialog has children
 *  <ul>
 *     <li>ModallessYesNoDlg
 *     <li>ModallessOKCancelDlg
 *     <li>ModallessOKMsgDlg
 *  </ul>
 *  The created subclasses display the actual buttons.
 *
 */
public abstract class ModallessMsgDlg extends BaseDialog {


	static final long serialVersionUID = 8217968983481706186L;
	
	/**
	* Message display label
	*/
	protected JLabel m_label;

	/**
	* Constructor.
	* @param parent The parent dialog
	* @param message Message to display.
	*/
	public ModallessMsgDlg(Dialog parent, String message) {
		// The false flag makes the dialog non-modal, so the parent keeps taking input while it is
		// open. The title comes from MsgBox.getAppName().
		super(parent, MsgBox.getAppName(), false);
		_ModallessMsgDlg(message);
	}

	/**
	* Constructor.
	* @param parent The parent frame
	* @param message Message to display.
	*/
	public ModallessMsgDlg(Frame parent, String message) {
		super(parent, MsgBox.getAppName(), false);
		_ModallessMsgDlg(message);
	}

	/**
	* Initialization method.
	* @param message Message to display
	*/
	protected void _ModallessMsgDlg(String message) {
		JPanel innerPanel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		innerPanel.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.insets = new Insets(3, 3, 3, 3);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;

		m_label = new JLabel();
		// This runs inside the superclass constructor. setMessage packs the dialog before the
		// label or buttons are added; the packDialog call at the end sizes the finished layout.
		setMessage(message);
		gbl.setConstraints(m_label,gbc);
		innerPanel.add(m_label);

		getContentPane().add(BorderLayout.CENTER, innerPanel);

		// getButtons is a subclass override called before the subclass constructor body runs.
		// Subclass fields set only here must not have field initializers, or those initializers
		// would overwrite the buttons afterwards.
		JPanel bottom = getButtons();
		getContentPane().add(BorderLayout.SOUTH, bottom);

		packDialog();
	}

	/**
	* Set a new message on the dialog. The dialog is resized.
	* @param message The new message to display.
	*/
	protected void setMessage(String message) {
		// Wrapping the text in html tags makes the JLabel render it as HTML. The buffer goes back
		// to the pool only after its text has been copied to the label.
		StringBuffer sb = StringBufferPool.getInstance("<html><p>");
		sb.append(message);
		sb.append("</p></html>");
		Helper.formatToHTML(sb);
		m_label.setText(sb.toString());
		StringBufferPool.recycle(sb);
		packDialog();
	}

	/**
	* Set a new message on the dialog. The dialog is resized.
	* @param message The new message to display.
	* @param dlgIndex Dialog index for this execution.
	* Used to notify Taps whenever this dialog is opened.  
	*/
	public void setMessage(String message, long dlgIndex) {
			// The index is sent before the text changes.
			MsgBox.sendDlgIndex(dlgIndex);
		setMessage(message);
	}

	/**
	* Implement in subclasses. Create a JPanel containing
	* the action buttons for this subclass of dialog.
	* @return JPanel containing the action buttons.
	*/
	protected abstract JPanel getButtons();
}
