/*
 * Builds a small Swing panel that pairs a label with a combo box of storage drive types, and
 * reports the numeric type of the chosen entry through getDriveType. The combo comes from
 * createDeviceTypeCombo, which filters DriveType's entries down to values 9, 11 and 12. The label
 * text depends on the keyboard connection's isAlt0Text flag. Java serialization of the panel is
 * refused in both directions.
 */
package com.dalrator.storage;

import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.resmgr.ResourceMgr;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <p>Panel that allows selection of a device type to mount.
 * <p>Label and combo box.
 * 
 */
public class AddStorageDevicePanel extends JPanel
{
	static final long serialVersionUID = -4386967360709852732L;		// serialVerUID

	protected JComboBox m_driveTypeChoice;

	public AddStorageDevicePanel()
	{
		ResourceMgr rm = ResourceMgr.getInstance();
		JLabel nameLabel;

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints;

		setLayout(gridbag);

		constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		// fill BOTH with zero weights makes each component fill its grid cell, while extra panel
		// space goes to neither column.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.ipadx = 0;
		constraints.ipady = 0;
		constraints.insets = new Insets(3, 3, 3, 3);
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weightx = 0;
		constraints.weighty = 0;
		String label = null;
		// This picks one of two label keys, but the mnemonic below is read from the same key
		// either way.
		boolean alt0=KeyboardMgr.getInstance().getCConn().isAlt0Text();
		if(alt0)
			label = rm.getResourceString("alt.0.add.mount.dlg.drive.type.lbl");
		else
			label = rm.getResourceString("add.mount.dlg.drive.type.lbl");

		nameLabel = new JLabel(label);
		nameLabel.setDisplayedMnemonic(rm.getResourceChar("add.mount.dlg.drive.type.mnemonic"));
		gridbag.setConstraints(nameLabel, constraints);
		add(nameLabel);

		// Only gridx changes. setConstraints stores a copy, so reusing the object leaves the
		// label's cell at column 0.
		constraints.gridx = 1;
		m_driveTypeChoice = createDeviceTypeCombo();
		// Links the label to the combo, so the label's mnemonic moves focus to the combo.
		nameLabel.setLabelFor(m_driveTypeChoice);
		// Selects the first filtered entry so getDriveType has an item. If the model is empty,
		// index 0 is out of range and JComboBox throws IllegalArgumentException.
		m_driveTypeChoice.setSelectedIndex(0);
		gridbag.setConstraints(m_driveTypeChoice, constraints);
		add(m_driveTypeChoice);
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Throwing here makes every attempt to serialize the panel fail, although JPanel itself is
		// Serializable.
		throw new NotSerializableException("Not serializable");
	}

	private void readObject(ObjectInputStream in) throws IOException
	{
		throw new NotSerializableException("Not serializable");
	}


	public static JComboBox createDeviceTypeCombo()
	{
		DefaultComboBoxModel model = new DefaultComboBoxModel();

		// get the storage type; only drive types 9, 11 and 12 are offered
		for(Iterator iter = DriveType.getInstance().iterator(); iter.hasNext();)
		{
			DeviceComboEntry entry = (DeviceComboEntry)iter.next();
			int type = entry.getValue();
			// An entry with value 10 or 13, for example, is skipped. Kept entries stay in
			// DriveType's iteration order.
			if(type == 9 ||
				type == 11 ||
				type == 12)
			{
				model.addElement(entry);
			}
		}

		return new JComboBox(model);
	}

	public int getDriveType()
	{
		// The cast assumes the item came from createDeviceTypeCombo's model. With no selection,
		// getSelectedItem gives null and getValue throws NullPointerException.
		DeviceComboEntry entry = (DeviceComboEntry)m_driveTypeChoice.getSelectedItem();

		return entry.getValue();
	}
	
}
