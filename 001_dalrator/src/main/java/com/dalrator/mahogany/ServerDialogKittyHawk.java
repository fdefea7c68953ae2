/*
 * Builds the login dialog: a grid panel with a user-name field, an optional combo of previously
 * used names read from stored settings, a masked password field and a combo of modes from the
 * resources, with a row of OK, Cancel and About buttons below it. The dialog registers itself as
 * the action listener on the buttons and on both combos, and actionPerformed routes each event by
 * comparing its source to these fields. All labels, mnemonics and list entries come from the
 * resource managers, and the initially selected mode comes from the CConn passed in.
 */
package com.dalrator.mahogany;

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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
* ServerDialogKittyHawk.java - user/password dialog box
*
**/
public class ServerDialogKittyHawk extends BaseDialog implements ActionListener, 
		ItemListener
{
	static final long serialVersionUID = -6411792110308111888L;
	
	/**
	 * Width, in columns, given to both the user-name field and the password field.
	 */
	public static final int COLUMN_SIZE = 35;

	protected DefaultComboBoxModel m_userComboModel;
	protected DefaultComboBoxModel m_LBWModel;
	protected JTextField m_userName;
	// If there are any previous users, put up the combo box.
	protected JComboBox m_userCombo;
	protected JPasswordField m_passwdEntry;
	protected JButton m_okBtn;
	protected JButton m_cancelBtn;
	protected JButton m_aboutBtn;
	protected JButton m_preferencesBtn;
	protected JComboBox m_LBWCombo;

	/**
	 * Connection this dialog serves; it supplies the current mode, the tap sender and the About
	 * action.
	 */
	CConn m_cconn;

	public ServerDialogKittyHawk(CConn cc, String sKVM)
	{
		super(ResourceMgr.getInstance().getResourceString("server.dlg.title"));
		ResourceMgr rm = ResourceMgr.getInstance();
		AppResMgr armgr = AppResMgr.getInstance();
		SettingsResMgr sm = SettingsResMgr.getInstance();

		m_cconn = cc;
		
		// When tapping is enabled, the dialog is reported to the tap sender before any component
		// is built.
		if (m_cconn.isTapEnabled())
		{
			m_cconn.getTapSender().sendDialog(1L);
		}

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.BOTH;
		c.ipadx = 0;
		c.ipady = 0;
		c.insets = new Insets(0,0,0,0);
		c.anchor = GridBagConstraints.CENTER;
		c.weightx = 0.0;
		c.weighty = 0.0;
		
		JPanel passwdPanel = new JPanel(gridbag);
		
		JLabel userLabel = new JLabel(rm.getResourceString(
			"passwd.dlg.username"));
		userLabel.setDisplayedMnemonic(
			rm.getResourceChar("passwd.dlg.username.mnemonic"));
		// The constraint starts at row 0, but each row increments gridy before it is used, so the
		// user, password and mode rows land in rows 1, 2 and 3. Labels go in column 0, fields in
		// column 1 and the previous-user combo in column 2.
		c.gridy++;
		c.gridx = 0;
		gridbag.setConstraints(userLabel, c);
		passwdPanel.add(userLabel);

		// The count comes from the application resources and the names come from the user
		// settings. An empty stored name is skipped, so a count of 3 with prev.user.1 empty gives
		// two combo entries.
		int nPreviousUsers = armgr.getResourceInt("num.previous.users");

		m_userComboModel = new DefaultComboBoxModel();
		for (int i=0; i<nPreviousUsers; i++)
		{
			String pu = sm.getResourceString("prev.user." + i);
			if (pu.length() > 0)
			{
				m_userComboModel.addElement(pu);
			}
		}
		
		
		m_userName = new JTextField(COLUMN_SIZE);
		userLabel.setLabelFor(m_userName);
		c.gridx++;
		gridbag.setConstraints(m_userName, c);
		passwdPanel.add(m_userName);

		m_userCombo = new JComboBox(m_userComboModel);
		m_userCombo.addActionListener(this);

		// The combo is placed in the grid only when at least one previous name exists. Its first
		// entry is also copied straight into the text field, so the dialog opens with that name
		// filled in.
		if (m_userComboModel.getSize() > 0) 
		{

			m_userCombo.setSelectedIndex(0);
			String prevUser = (String)m_userComboModel.getElementAt(0);
			m_userName.setText(prevUser);
			c.gridx++;
			gridbag.setConstraints(m_userCombo, c);
			passwdPanel.add(m_userCombo);
		}


		// password entry
		JLabel passwordLabel = new JLabel(rm.getResourceString(
			"passwd.dlg.password"));
		passwordLabel.setDisplayedMnemonic(
			rm.getResourceChar("passwd.dlg.password.mnemonic"));
		c.gridy++;
		c.gridx = 0;
		gridbag.setConstraints(passwordLabel, c);
		passwdPanel.add(passwordLabel);

		m_passwdEntry = new JPasswordField(COLUMN_SIZE);
		passwordLabel.setLabelFor(m_passwdEntry);

		m_passwdEntry.enableInputMethods(true);
		// The echo character comes from the resources rather than the Swing default.
		m_passwdEntry.setEchoChar(rm.getResourceChar(
			"passwd.dlg.password.char"));
		c.gridx++;
		gridbag.setConstraints(m_passwdEntry, c);
		passwdPanel.add(m_passwdEntry);
		
		JLabel bseLabel = new JLabel(rm.getResourceString(
				"options.dlg.bse.label"));
		bseLabel.setDisplayedMnemonic(
				rm.getResourceChar("options.dlg.bse.label.mnemonic"));
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		gridbag.setConstraints(bseLabel, c);
		passwdPanel.add(bseLabel);

		// Put the list of LBW modes into the combo box.

		m_LBWModel = new DefaultComboBoxModel();
		int nLBWModes = armgr.getResourceInt("num.bse.modes");
		for (int i=0;i<nLBWModes;i++)
		{
			m_LBWModel.addElement(
				rm.getResourceString("options.dlg.bse.mode." + i));
		}

		m_LBWCombo = new JComboBox(m_LBWModel);

		bseLabel.setLabelFor(m_LBWCombo);

		// Enable the correct option
		int modeIndex = 0;

		// Maps the connection's mode to a combo index: modes 0 to 3 select the same index, mode 5
		// selects index 0, and Integer.MAX_VALUE selects index 5. Any other value keeps the
		// default index 0. setSelectedIndex rejects an index outside the model, so the mode list
		// must hold enough entries for the chosen index.
		switch (m_cconn.getBSEMode())
		{
			case 0:
				modeIndex = 0;
				break;

			case 1:
				modeIndex = 1;
				break;

			case 2:
				modeIndex = 2;
				break;

			case 3:
				modeIndex = 3;
				break;

			case 5:
				modeIndex = 0;
				break;

			case Integer.MAX_VALUE:
				modeIndex = 5;
				break;
		}

		m_LBWCombo.setSelectedIndex(modeIndex);
		// The listener is added after the initial selection, so setting the index above does not
		// reach actionPerformed.
		m_LBWCombo.addActionListener(this);
		c.gridx++;
		gridbag.setConstraints(m_LBWCombo, c);
		passwdPanel.add(m_LBWCombo);

		getContentPane().add(BorderLayout.CENTER, passwdPanel);

		// OK, Cancel, and About buttons
		JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		m_okBtn = new JButton(rm.getResourceString("ok.btn"));
		m_okBtn.setMnemonic(rm.getResourceChar("ok.btn.mnemonic"));
		// Making OK the root pane's default button lets the Enter key trigger it from any field.
		getRootPane().setDefaultButton(m_okBtn);
		m_okBtn.addActionListener(this);
		btnPanel.add(m_okBtn);

		m_cancelBtn = new JButton(rm.getResourceString("cancel.btn"));
		m_cancelBtn.setMnemonic(rm.getResourceChar("cancel.btn.mnemonic"));
		m_cancelBtn.addActionListener(this);
		btnPanel.add(m_cancelBtn);

		m_aboutBtn = new JButton(rm.getResourceString("about.btn"));
		m_aboutBtn.setMnemonic(rm.getResourceChar("about.btn.mnemonic"));
		m_aboutBtn.addActionListener(this);
		btnPanel.add(m_aboutBtn);

		getContentPane().add(BorderLayout.SOUTH, btnPanel);
		
		// pack sizes the dialog to its components first, so initPosition is called with the final
		// size.
		pack();

		initPosition();
	}

	/**
	 * Both serialization hooks throw, so writing or reading this dialog through object streams
	 * fails with NotSerializableException even though Swing components are Serializable.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		throw new NotSerializableException("Not serializable");
	}

	private void readObject(ObjectInputStream in) throws IOException
	{
		throw new NotSerializableException("Not serializable");
	}


	public void onAbout()
	{
		m_cconn.showAbout(this);					
	}

	//
	// Implementation of ActionListener interface
	//

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();

		// Sources are matched against the stored components. Picking a previous user copies that
		// name into the text field, where it can still be edited before OK.
		if (src.equals(m_okBtn))								onOK();
		else if (src.equals(m_cancelBtn))				onCancel();
		else if (src.equals(m_aboutBtn))					onAbout();
		else if (src.equals(m_userCombo))
			m_userName.setText((String)m_userCombo.getSelectedItem());
	}

	//
	// Implementation of ItemListener interface
	//

	public void itemStateChanged(ItemEvent e)
	{
	}
}
