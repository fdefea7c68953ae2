package com.dalrator.mahogany;

import com.dalrator.resmgr.ResourceMgr;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A modaless message dialog with Yes and No buttons.
 * 
 */
public class ModallessYesNoDlg extends ModallessMsgDlg implements ActionListener {

	static final long serialVersionUID = 7487815053912011694L;

    /**
     * Callback interface implemented by the caller of this dialog.
     */
    protected IYesNoDlgCallback m_callback;

    /**
     * Yes action button
     */
    protected JButton m_yesBtn;


    /**
     * No action button
     */
    protected JButton m_noBtn;


    /**
     * Constructor.
     * @param parent The parent dialog.
     * @param message Message to display on the dialog.
     * @param callback Callback implementor.
     */
    public ModallessYesNoDlg(Dialog parent, String message, IYesNoDlgCallback callback) {
        // The buttons are built inside this super call, before m_callback is set on the next line.
        super(parent,message);
        _ModallessYesNoDlg(callback);
    }

    /**
     * Constructor.
     * @param parent The parent frame.
     * @param message Message to display on the dialog.
     * @param callback Callback implementor.
     */
    public ModallessYesNoDlg(Frame parent, String message, IYesNoDlgCallback callback) {
        super(parent,message);
        _ModallessYesNoDlg(callback);
    }

    /**
     * Initialization method.
     * @param callback Callback implementor.
     */
    protected void _ModallessYesNoDlg(IYesNoDlgCallback callback) {
        m_callback = callback;
    }

    /** 
     * Override in subclasses. This method creates the Yes / No buttons.
     * @return A JPanel containing the dialog's action buttons.
     */
    @Override
	protected JPanel getButtons() {
        ResourceMgr rm = ResourceMgr.getInstance();

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER,20,5));
        m_yesBtn = new JButton(rm.getResourceString("yes.btn") );
        m_yesBtn.setMnemonic( rm.getResourceChar("yes.btn.mnemonic") );
        // Yes becomes the root pane default button, so Enter answers Yes.
        getRootPane().setDefaultButton(m_yesBtn);
        m_yesBtn.addActionListener(this);
        panel.add(m_yesBtn);

        m_noBtn = new JButton( rm.getResourceString("no.btn") );
        m_noBtn.setMnemonic( rm.getResourceChar("no.btn.mnemonic") );
        m_noBtn.addActionListener(this);
        panel.add(m_noBtn);

        return panel;
    }

    /**
     * BaseDialog override.
     * This method is called to close the dialog.
     * Notify the caller of the closing and return code.
     */
    @Override
	public void endDialog() {
        // The callback is required, since it is called without a null check. Yes goes through onOK
        // and No through onCancel, so the ok flag passed here follows that mapping.
        m_callback.yesNoCallback(this, ok);
        super.endDialog();
    }

        /**
         * ActionListener override.
         * Handles action events on the dialog.
         * @param e The action event
         */
        public void actionPerformed(ActionEvent e) {
                Object obj = e.getSource();

                if ( obj.equals(m_yesBtn) ) {
                        onOK();
                } else if ( obj.equals(m_noBtn) ) {
                        onCancel();
                }
        }
}
