package com.dalrator.storage;

import com.dalrator.helper.StringBufferPool;
import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.mahogany.BaseDialog;
import com.dalrator.mahogany.IOKDlgCallback;
import com.dalrator.mahogany.ModallessOKMsgDlg;
import com.dalrator.mahogany.MsgBox;
import com.dalrator.resmgr.AppResMgr;
import com.dalrator.resmgr.ResourceMgr;
import com.dalrator.resmgr.SettingsResMgr;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Displays the Connect to Remote Storage dialog.
 * 
 * This dialog displays a form that lets you enter the IP Address
 * and Port of a remote storage server to connect to.
 *
 * $Workfile: ConnectRemoteStorageDlg.java $
 *
 */
public class ConnectRemoteStorageDlg
    extends BaseDialog
    implements IOKDlgCallback, ActionListener 
{
    /**
     * Serialization is refused by writeObject and readObject below, so this id only meets the
     * Serializable contract inherited from Swing.
     */
    static final long serialVersionUID = -9199809531514018747L;
    
     /**
     * This is the parent of this dialog
     */
    protected MountDialog m_mountDlg;
    
    /**
     * Contains previously entered IP Addresses of servers:
     * loaded on initialization and updated on OK
     */
    protected DefaultComboBoxModel m_ipAddressComboModel;

    /**
     * Contains previously entered Port numbers of servers:
     * loaded on initialization and updated on OK
     */
    protected DefaultComboBoxModel m_portComboModel;
    
    /**
     * Combo containing previously entered IP Addressed of servers
     */
    protected JComboBox m_previousServerIPAddressCB;

    /**
     * Combo containing previously entered Port numbers of servers
     */
    protected JComboBox m_previousServerPortCB;

    /**
     * IP Address of remote storage server
     */
    protected JTextField m_serverIPAddressText;

    /**
     * Port number of remote storage server
     */
    protected JTextField m_serverPortText;

    /**
     * Drive Type Choice
     */
    protected JComboBox m_driveTypeChoice;

    /**
     * Message Dialog
     */
    protected ModallessOKMsgDlg m_msgDlg;
    
    /**
     * OK Button
     */
    protected JButton m_okBtn;

    /**
     * Cancel Button
     */
    protected JButton m_cancelBtn;


    /**
     * The Connect To Remote Storage Dialog
     */
    public ConnectRemoteStorageDlg(MountDialog mountDlg)
    {
        super(mountDlg, ResourceMgr.getInstance().getResourceString("connect.remote.storage.dlg.title"), false);
        m_mountDlg = mountDlg;

        ResourceMgr rm = ResourceMgr.getInstance();
        // The alternate title replaces the one passed to the base class whenever isAlt0Text
        // reports true for the keyboard manager's connection.
        if (KeyboardMgr.getInstance().getCConn().isAlt0Text()) {
            this.setTitle(
                    rm.getResourceString("alt.0.connect.remote.storage.dlg.title"));
        }

        AppResMgr a_rm = AppResMgr.getInstance();
        SettingsResMgr s_rm = SettingsResMgr.getInstance();

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        // Null means no error box is open. It is set when a box is shown and cleared by
        // okCallback, so later errors reuse the open box through setMessage instead of stacking
        // new ones.
        m_msgDlg = null;

        // build a grid panel of label / input rows
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 0;
        gbc.weighty = 0;

        JPanel gridPanel = new JPanel(gbl);

        // create and add the "ip hostname" label & textfield
        JLabel ipAddressLabel
            = new JLabel(rm.getResourceString("connect.remote.storage.dlg.ip.address"));
        ipAddressLabel.setDisplayedMnemonic(
                rm.getResourceChar("connect.remote.storage.dlg.ip.address.mnemonic"));
        gbl.setConstraints(ipAddressLabel, gbc);
        gridPanel.add(ipAddressLabel);

        m_serverIPAddressText = new JTextField(16);
        ipAddressLabel.setLabelFor(m_serverIPAddressText);
        m_serverIPAddressText.requestFocusInWindow();

        gbc.gridx++;
        gbl.setConstraints(m_serverIPAddressText, gbc);
        gridPanel.add(m_serverIPAddressText);
        
        // get number of recent Server IP Addresses keep
        int numPrevServers = a_rm.getResourceInt(
                "num.remote.storage.server.connections");
        String previousIPHost = null;
        
        // fill the IP Address Combo Box Model with 
        // previously entered IP Address from the settings file
        m_ipAddressComboModel = new DefaultComboBoxModel();
        // History keys run from remote.storage.0 to remote.storage.(n-1); with n = 5 the keys 0 to
        // 4 are read. Empty values are skipped, so the combo can hold fewer than n entries.
        for (int i = 0; i < numPrevServers; i++) {
            previousIPHost = s_rm.getResourceString("remote.storage." + i);
            if (previousIPHost.length() > 0) {
                m_ipAddressComboModel.addElement(previousIPHost);
            }
        }

        // build the combo box using the ComboBoxModel
        m_previousServerIPAddressCB = new JComboBox(m_ipAddressComboModel);
        m_previousServerIPAddressCB.addActionListener(this);
        
        // if the model has items in it, set the first one as selected
        if (m_ipAddressComboModel.getSize() > 0) {
            previousIPHost = (String) m_ipAddressComboModel.getElementAt(0);
            // set the text field to the first item
            m_serverIPAddressText.setText(previousIPHost);
            // select the text field so you can easily see what you set it to
            m_serverIPAddressText.selectAll();
            // show the combo box selection to be the first item 
            m_previousServerIPAddressCB.setSelectedIndex(0);

            // add the combo box
            gbc.gridx++;
            gbl.setConstraints(m_previousServerIPAddressCB, gbc);
            gridPanel.add(m_previousServerIPAddressCB);
        }

        // create and add the "port" label & textfield
        JLabel portLabel
            = new JLabel(rm.getResourceString("connect.remote.storage.dlg.port"));
        portLabel.setDisplayedMnemonic(
                rm.getResourceChar("connect.remote.storage.dlg.port.mnemonic"));
        gbc.gridx = 0;
        gbc.gridy++;
        gbl.setConstraints(portLabel, gbc);
        gridPanel.add(portLabel);

        m_serverPortText = new JTextField();
        m_serverPortText.setColumns(16);
        portLabel.setLabelFor(m_serverPortText);
        gbc.gridx++;
        gbl.setConstraints(m_serverPortText, gbc);
        gridPanel.add(m_serverPortText);
        
        // get number of recent Server Ports keep
        int numPrevPorts = a_rm.getResourceInt(
                "num.remote.storage.server.ports");
        String previousPort = null;
        
        // fill the Port Combo Box Model with 
        // previously entered Port numbers from the settings file
        m_portComboModel = new DefaultComboBoxModel();
        // Port history uses keys remote.storage.port.0 onward, with the same empty-value rule as
        // the hosts.
        for (int i = 0; i < numPrevPorts; i++) {
            previousPort = s_rm.getResourceString("remote.storage.port." + i);
            if (previousPort.length() > 0) {
                m_portComboModel.addElement(previousPort);
            }
        }

        // build the combo box using the ComboBoxModel
        m_previousServerPortCB = new JComboBox(m_portComboModel);
        m_previousServerPortCB.addActionListener(this);
        
        // if the model has items in it, set the first one as selected
        if (m_portComboModel.getSize() > 0) {
            previousPort = (String) m_portComboModel.getElementAt(0);
            // set the text field to the first item
            m_serverPortText.setText(previousPort);
            // select the text field so you can easily see what you set it to
            m_serverPortText.selectAll();
            // show the combo box selection to be the first item 
            m_previousServerPortCB.setSelectedIndex(0);

            // add the combo box
            gbc.gridx++;
            gbl.setConstraints(m_previousServerPortCB, gbc);
            gridPanel.add(m_previousServerPortCB);
        }



        // create and add the "driveType" label & combo
        JLabel devTypeLabel
            = new JLabel(rm.getResourceString("add.mount.dlg.drive.type.lbl"));
        devTypeLabel.setDisplayedMnemonic(
                rm.getResourceChar("add.mount.dlg.drive.type.mnemonic"));
        gbc.gridx = 0;
        gbc.gridy++;
        gbl.setConstraints(devTypeLabel, gbc);
        gridPanel.add(devTypeLabel);

        m_driveTypeChoice = AddStorageDevicePanel.createDeviceTypeCombo();
        devTypeLabel.setLabelFor(m_driveTypeChoice);
        // The first entry is preselected. onOK refuses any entry whose value is 0, so the user
        // must end on an entry with a nonzero value.
        m_driveTypeChoice.setSelectedIndex(0);
        gbc.gridx++;
        gbl.setConstraints(m_driveTypeChoice, gbc);
        gridPanel.add(m_driveTypeChoice);

        getContentPane().add(BorderLayout.CENTER, gridPanel);

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
        m_okBtn = new JButton(rm.getResourceString("ok.btn"));
        m_okBtn.setMnemonic(rm.getResourceChar("ok.btn.mnemonic"));
        // Enter in any field activates OK through the root pane's default button.
        this.getRootPane().setDefaultButton(m_okBtn);
        m_okBtn.addActionListener(this);
        btnPanel.add(m_okBtn);

        m_cancelBtn = new JButton(rm.getResourceString("cancel.btn"));
        m_cancelBtn.setMnemonic(rm.getResourceChar("cancel.btn.mnemonic"));
        m_cancelBtn.addActionListener(this);
        btnPanel.add(m_cancelBtn);

        getContentPane().add(BorderLayout.SOUTH, btnPanel);

        this.setResizable(true);

        // pack and position this dialog
        this.pack();
        // pack runs first so the dialog has its final size before initPosition places it.
        this.initPosition();
    }

    /**
     * Both serialization hooks throw, so any attempt to serialize or restore this dialog fails
     * with NotSerializableException.
     */
    private void writeObject(java.io.ObjectOutputStream out)
            throws java.io.IOException
    {
        throw new java.io.NotSerializableException("Not serializable");
    }

    private void readObject(java.io.ObjectInputStream in)
            throws java.io.IOException
    {
        throw new java.io.NotSerializableException("Not serializable");
    }

    /**
     * Validates the form, saves the recent entries and requests
     * the remote storage share
     */
    protected void onOK()
    {
        ResourceMgr rm = ResourceMgr.getInstance();
        AppResMgr a_rm = AppResMgr.getInstance();
        SettingsResMgr s_rm = SettingsResMgr.getInstance();
        
        // get the hostname as entered by the user in the textfield
        String hostname = m_serverIPAddressText.getText().trim();
        // Verify that the hostname is not empty
        if (hostname.length() == 0) {
            // Each error message keeps its own long code in both the create and the reuse branch;
            // the two branches must stay in step.
            if (m_msgDlg == null) {
                m_msgDlg = MsgBox.showModallessMsgDlg(
                        this,
                        rm.getResourceString("connect.remote.err.no.ip.address"),
                        this,
                        268435476L);
                m_msgDlg.setVisible(true);
            } else {
                m_msgDlg.setMessage(rm.getResourceString("connect.remote.err.no.ip.address"),
                        268435476L);
            }
            m_serverIPAddressText.requestFocusInWindow();
            m_serverIPAddressText.selectAll();
            return;
        }

       // Verify that the hostname is valid
        try {
            // Only resolvability is checked. A literal address is parsed and a name is looked up,
            // which can block while the lookup runs. Any exception counts as an unknown host.
            InetAddress.getByName(hostname);
        } catch (Exception e) {
            if (m_msgDlg == null) {
                m_msgDlg = MsgBox.showModallessMsgDlg(
                        this,
                        rm.getResourceString("err.unknownhost"),
                        this,
                        268435474L);
                m_msgDlg.setVisible(true);
            } else {
                m_msgDlg.setMessage(rm.getResourceString("err.unknownhost"),
                        268435474L);
            }
            m_serverIPAddressText.requestFocusInWindow();
            m_serverIPAddressText.selectAll();
            return;
        }
        
        // get the hostname of the server to connect to
        String serverIP = hostname;
        
        // get number of recent Server Hostnames to save
        int numPrevServers = a_rm.getResourceInt(
                "num.remote.storage.server.connections");
                       
        // get the port as entered by the user in the textfield
        String portStr = m_serverPortText.getText().trim();
        // Verify that Port data is valid
        if (portStr.length() == 0) {
            if (m_msgDlg == null) {
                m_msgDlg = MsgBox.showModallessMsgDlg(
                        this,
                        rm.getResourceString("connect.remote.err.invalid.port"),
                        this,
                        268435475L);
                m_msgDlg.setVisible(true);
            } else {
                m_msgDlg.setMessage(rm.getResourceString("connect.remote.err.invalid.port"),
                        268435475L);
            }
            m_serverPortText.requestFocusInWindow();
            m_serverPortText.selectAll();
            return;
        }

       // Convert the portStr to a number to ensure that it is valid
        // get the port of the server to connect to
        int port = 0;
        try {
            // Non-digits throw and show the invalid-port message. After the range check below,
            // accepted ports are 0 to 65535.
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException intx) {
            if (m_msgDlg == null) {
                m_msgDlg = MsgBox.showModallessMsgDlg(
                        this,
                        rm.getResourceString("connect.remote.err.invalid.port"),
                        this,
                        268435475L);
                m_msgDlg.setVisible(true);
            } else {
                m_msgDlg.setMessage(rm.getResourceString("connect.remote.err.invalid.port"),
                        268435475L);
            }
            m_serverPortText.requestFocusInWindow();
            m_serverPortText.selectAll();
            return;
        }        
        // parseInt accepts a sign, so "-1" reaches this check and is rejected.
        if (port < 0 || port > 65535) {
            if (m_msgDlg == null) {
                m_msgDlg = MsgBox.showModallessMsgDlg(
                        this,
                        rm.getResourceString("connect.remote.err.invalid.port"),
                        this,
                        268435475L);
                m_msgDlg.setVisible(true);
            } else {
                m_msgDlg.setMessage(rm.getResourceString("connect.remote.err.invalid.port"),
                        268435475L);
            }
            m_serverPortText.requestFocusInWindow();
            m_serverPortText.selectAll();
            return;
        }
                
        // get the device type
        int driveType = 0;
        // Every combo entry must be a DeviceComboEntry. The constructor preselects index 0, so a
        // selection exists.
        DeviceComboEntry dce
            = (DeviceComboEntry) m_driveTypeChoice.getSelectedItem();
        driveType = dce.getValue();
        // If the device is set to "none,"
        // inform the user to select a device from the dropdown
        if (driveType==0 ) {
            if (m_msgDlg == null) {
                m_msgDlg = MsgBox.showModallessMsgDlg(
                        this,
                        rm.getResourceString("connect.remote.err.no.device.type.selected"),
                        this,
                        268435477L);
                m_msgDlg.setVisible(true);
            } else {
                m_msgDlg.setMessage(rm.getResourceString("connect.remote.err.no.device.type.selected"),
                        268435477L);
            }
            m_driveTypeChoice.requestFocusInWindow();
            return;
        }
        
        // ensure we don't write out duplicate connections
        ArrayList uniqueList = new ArrayList();
        // Both pooled buffers are cleared before each entry and handed back to the pool near the
        // end of this method.
        StringBuffer resName = StringBufferPool.getInstance();
        StringBuffer resValue = StringBufferPool.getInstance();

        // write new hostname to settings file
        String previousHost = null;
        // add newHostname as first combo box entry with
        // respect to the combo box model
        m_ipAddressComboModel.insertElementAt(hostname, 0);
        // write out previous server locations in order
        for (int i = 0; uniqueList.size() < numPrevServers && i < m_ipAddressComboModel.getSize(); i++) {
            // The entered host goes first, followed by the old history. Unique entries go to
            // consecutive keys, so with n = 4 and model [a, b, a, c], keys 0, 1 and 2 get a, b
            // and c, and key 3 is cleared below. This runs after the port and device checks.
            previousHost = (String) m_ipAddressComboModel.getElementAt(i);
            // only write out unique entries
            if (!uniqueList.contains(previousHost)) {
                resName.setLength(0);
                resValue.setLength(0);
                resName.append("remote.storage.");
                resName.append(uniqueList.size());
                // write out previous location
                resValue.append(previousHost);
                s_rm.setResourceValue(resName.toString(), resValue);
                // remember the entry so duplicates are skipped
                uniqueList.add(previousHost);
            }
        }
        // clear keys that no longer hold an entry
        for (int i = uniqueList.size(); i < numPrevServers; i++) {
            resName.setLength(0);
            resValue.setLength(0);
            resName.append("remote.storage.");
            resName.append(i);
            s_rm.setResourceValue(resName.toString(), resValue);
        }

        // reset Server IP Combo Box Model
        m_ipAddressComboModel.removeAllElements();
        // add elements back to
        // Server IP Combo Box Model from saved list
        Iterator iter = uniqueList.iterator();
        // The host model is rebuilt from the deduplicated list, capped at n entries. Index 0 is
        // the entered host, provided n is at least 1.
        while (iter.hasNext()) {
            m_ipAddressComboModel.addElement(iter.next());
        }
        // show the first item in the combo box
        m_previousServerIPAddressCB.setSelectedIndex(0);

        // get number of recent Server Ports to save
        int numPrevPorts = a_rm.getResourceInt(
                    "num.remote.storage.server.ports");
        
        // ensure we don't write out duplicate connections
        uniqueList.clear();

        // write new port to settings file
        String previousPort = null;
        // add newPort as first combo box entry with
        // respect to the combo box model
        m_portComboModel.insertElementAt(portStr, 0);

        // write out previous storage locations in order
        for (int i = 0; uniqueList.size() < numPrevPorts && i < m_portComboModel.getSize(); i++) {
            // This uses the same scheme as the hosts, with uniqueList reused after clearing. Keys
            // are remote.storage.port.k, where k counts the unique entries written. Duplicates are
            // skipped, and at most numPrevPorts entries are kept.
            previousPort = (String) m_portComboModel.getElementAt(i);
            // only write out unique entries
            if (!uniqueList.contains(previousPort)) {
                resName.setLength(0);
                resValue.setLength(0);
                resName.append("remote.storage.port.");
                resName.append(uniqueList.size());
                // write out previous location
                resValue.append(previousPort);
                s_rm.setResourceValue(resName.toString(), resValue);
                // remember the entry so duplicates are skipped
                uniqueList.add(previousPort);
            }
        }
        // clear keys that no longer hold an entry
        for (int i = uniqueList.size(); i < numPrevPorts; i++) {
            resName.setLength(0);
            resValue.setLength(0);
            resName.append("remote.storage.port.");
            resName.append(i);
            s_rm.setResourceValue(resName.toString(), resValue);
        }

        // reset Port Combo Box Model
        m_portComboModel.removeAllElements();
        // add elements back to
        // Server Port Combo Box Model from saved list
        iter = uniqueList.iterator();
        while (iter.hasNext()) {
            m_portComboModel.addElement(iter.next());
        }
        // show the first item in the combo box
        m_previousServerPortCB.setSelectedIndex(0);

        // Reached only when every check passed. The buffers return to the pool, the settings file
        // is written once, and the request goes to the mount dialog. The device type is narrowed
        // to a byte there, so values above 127 become negative.
        StringBufferPool.recycle(resValue);
        StringBufferPool.recycle(resName);

        // write out the settings file
        s_rm.writeResource();
        
        // hand the remote share request to the mount dialog
        m_mountDlg.onRemoteStorageShare(serverIP, (short) port, (byte) 0, (byte) -1, (byte) driveType, (byte) -1);

        super.onOK();
    }

    /**
     * Called when an item is chosen in the previous IP Address combo box
     */
    protected void onIPItemStateChange()
    {
        // get the selected index of the combo box
        int selectedItemIndex = m_previousServerIPAddressCB.getSelectedIndex();
        // set the text field to the item at that index
        if (selectedItemIndex > -1)
            m_serverIPAddressText.setText(
                (String) m_ipAddressComboModel.getElementAt(selectedItemIndex));

        // A selection index of -1 leaves the typed text unchanged. Focus and selection still
        // return to the field, so the value can be typed over at once.
        m_serverIPAddressText.requestFocusInWindow();
        m_serverIPAddressText.selectAll();
    }
    /**
     * Called when an item is chosen in the previous Port combo box
     */
    protected void onPortItemStateChange()
    {
        // get the selected index of the combo box
        int selectedItemIndex = m_previousServerPortCB.getSelectedIndex();
        // set the text field to the item at that index
        if (selectedItemIndex > -1)
            m_serverPortText.setText(
                (String) m_portComboModel.getElementAt(selectedItemIndex));

        m_serverPortText.requestFocusInWindow();
        m_serverPortText.selectAll();
    }

    
    public void endDialog()
    {
        // The mount dialog is told first that this dialog is closing. Then any open error box is
        // disposed, and the base class ends this dialog.
        if (m_mountDlg != null) {
            // notify parent that this dialog is no longer open
            m_mountDlg.clearRemoteStorageDlg();
        }

        if (m_msgDlg != null)
            m_msgDlg.dispose();
        
        super.endDialog();
    }

    /**
     * required by IOKDlgCallback
     * This is the callback that gets called by this dialogs OK message Dialog.
     * @param msgDlg Pointer to the message dialog that is getting OKed.
     */
     public void okCallback(ModallessOKMsgDlg msgDlg)
     {
         // Only the box this dialog still tracks is cleared; a callback from any other box leaves
         // m_msgDlg as it is.
         if (msgDlg.equals(m_msgDlg)) {
             m_msgDlg = null;
         }
     }

    /**
     * Used to listen to all Button and Combo Box events within
     * this dialog
     */
    public void actionPerformed(ActionEvent e)
    {
        // One listener serves both buttons and both history combos, dispatched by event source;
        // any other source is ignored.
        Object source = e.getSource();
        if (source.equals(m_okBtn))
            onOK();
        else if (source.equals(m_cancelBtn))
            onCancel();
        else if (source.equals(m_previousServerPortCB))
            onPortItemStateChange();
        else if (source.equals(m_previousServerIPAddressCB))
            onIPItemStateChange();
    }

}
