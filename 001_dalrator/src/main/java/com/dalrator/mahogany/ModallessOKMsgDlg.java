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
 * A modaless message dialog with an OK button.
 * 
 */
public class ModallessOKMsgDlg extends ModallessMsgDlg implements ActionListener {

    static final long serialVersionUID = -967737845851189072L;
    
    /**
     * Callback interface implemented by the caller of this dialog.
     */
    protected IOKDlgCallback m_callback;

    /**
     * OK action button
     */
    protected JButton m_okBtn;


    /**
     * Constructor.
     * @param parent The parent dialog.
     * @param message Message to display on the dialog.
     * @param callback Callback implementor.
     */
    public ModallessOKMsgDlg(Dialog parent, String message, IOKDlgCallback callback) {
        // The button is built inside this super call, before m_callback is set on the next line.
        super(parent,message);
        _ModallessOKMsgDlg(callback);
    }

    /**
     * Constructor.
     * @param parent The parent frame.
     * @param message Message to display on the dialog.
     * @param callback Callback implementor.
     */
    public ModallessOKMsgDlg(Frame parent, String message, IOKDlgCallback callback) {
        super(parent,message);
        _ModallessOKMsgDlg(callback);
    }

    /**
     * Initialization method.
     * @param callback Callback implementor.
     */
    protected void _ModallessOKMsgDlg(IOKDlgCallback callback) {
        m_callback = callback;
    }

    /** 
     * Override in subclasses. This method creates the OK button.
     * @return A JPanel containing the dialog's action buttons.
     */
    @Override
	protected JPanel getButtons() {
        ResourceMgr rm = ResourceMgr.getInstance();

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER,20,5));
        m_okBtn = new JButton( rm.getResourceString("ok.btn") );
        m_okBtn.setMnemonic( rm.getResourceChar("ok.btn.mnemonic") );
        // OK becomes the root pane default button, so Enter triggers it.
        getRootPane().setDefaultButton(m_okBtn);
        m_okBtn.addActionListener(this);
        panel.add(m_okBtn);

        return panel;
    }

    /**
     * BaseDialog override.
     * This method is called to close the dialog.
     * Notify the caller of the closing and return code.
     */
    @Override
	public void endDialog() {
    	// A null callback is allowed; the dialog then closes without notifying anyone.
    	if (m_callback != null) {
    		m_callback.okCallback(this);
    	}
        super.endDialog();
    }

        /**
         * ActionListener override.
         * Handles action events on the dialog.
         * @param e The action event
         */
        public void actionPerformed(ActionEvent e) {
                Object obj = e.getSource();

                // Only the OK button is handled; other sources are ignored.
                if ( obj.equals(m_okBtn) ) {
                        onOK();
                }
        }
}
