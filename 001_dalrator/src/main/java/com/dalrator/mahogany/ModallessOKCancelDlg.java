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
 * A modaless message dialog with OK and Cancel buttons.
 * 
 */
public class ModallessOKCancelDlg extends ModallessMsgDlg implements ActionListener {

    static final long serialVersionUID = -7675828874843247168L;

    /**
     * Callback interface implemented by the caller of this dialog.
     */
    protected IOKCancelDlgCallback m_callback;

    /**
     * OK action button
     */
    protected JButton m_okBtn;


    /**
     * Cancel action button
     */
    protected JButton m_cancelBtn;


    /**
     * Constructor.
     * @param parent The parent dialog.
     * @param message Message to display on the dialog.
     * @param callback Callback implementor.
     */
    public ModallessOKCancelDlg(Dialog parent, String message, IOKCancelDlgCallback callback) {
        // The buttons are built inside this super call, before m_callback is set on the next line.
        // getButtons therefore must not use the callback.
        super(parent, message);
        _ModallessOKCancelDlg(callback);
    }

    /**
     * Constructor.
     * @param parent The parent frame.
     * @param message Message to display on the dialog.
     * @param callback Callback implementor.
     */
    public ModallessOKCancelDlg(Frame parent, String message, IOKCancelDlgCallback callback) {
        super(parent, message);
        _ModallessOKCancelDlg(callback);
    }

    /**
     * Initialization method.
     * @param callback Callback implementor.
     */
    protected void _ModallessOKCancelDlg(IOKCancelDlgCallback callback) {
        m_callback = callback;
    }

    /** 
     * Override in subclasses. This method creates the OK / Cancel buttons.
     * @return A JPanel containing the dialog's action buttons.
     */
    @Override
    protected JPanel getButtons() {
        ResourceMgr rm = ResourceMgr.getInstance();

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
        m_okBtn = new JButton(rm.getResourceString("ok.btn"));
        m_okBtn.setMnemonic(rm.getResourceChar("ok.btn.mnemonic"));
        // OK becomes the root pane default button, so Enter triggers OK.
        getRootPane().setDefaultButton(m_okBtn);
        m_okBtn.addActionListener(this);
        panel.add(m_okBtn);

        m_cancelBtn = new JButton(rm.getResourceString("cancel.btn"));
        m_cancelBtn.setMnemonic(rm.getResourceChar("cancel.btn.mnemonic"));
        m_cancelBtn.addActionListener(this);
        panel.add(m_cancelBtn);

        return panel;
    }

    /**
     * BaseDialog override.
     * This method is called to close the dialog.
     * Notify the caller of the closing and return code.
     */
    @Override
    public void endDialog() {
        // The callback is required here, since it is called without a null check. It receives the
        // inherited ok flag before the base class closes the dialog.
        m_callback.okCancelCallback(this, ok);
        super.endDialog();
    }

    /**
     * ActionListener override.
     * Handles action events on the dialog.
     * @param e The action event
     */
    public void actionPerformed(ActionEvent e) {
        Object obj = e.getSource();

        // Events from any other source are ignored.
        if (obj.equals(m_okBtn)) {
            onOK();
        } else if (obj.equals(m_cancelBtn)) {
            onCancel();
        }
    }
}
