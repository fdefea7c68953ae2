/*
 * Lets the user decide which of two drives takes which connection slot before mounting. The
 * constructor gives the drives share indexes 0 and 1 and lists them in that order in a
 * SelectMountTableModel, labelling row 0 with the usb.20 string and row 1 with the usb.11 string.
 * Swap exchanges the indexes and reorders the rows, leaving the labels where they are. OK passes
 * row 0 as host and row 1 as client to the MountDialog; Cancel notifies it instead. In both cases
 * this happens before the base dialog handling runs.
 */
package com.dalrator.storage;

import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.mahogany.BaseDialog;
import com.dalrator.mahogany.CConn;
import com.dalrator.mahogany.IOKDlgCallback;
import com.dalrator.mahogany.ModallessOKMsgDlg;
import com.dalrator.resmgr.ResourceMgr;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SelectStorageConnectionTypeDlg
	extends BaseDialog
	implements IOKDlgCallback, ActionListener
{
	static final long serialVersionUID = -7564576787028600990L;



	protected MountDialog m_mountDlg;
	protected JTable m_storageTable;
	protected JButton m_okBtn;
	protected JButton m_swapBtn;
	protected JButton m_cancelBtn;
	protected SelectMountTableModel m_storageModel;
	/**
	 * Optional message box; endDialog disposes it and okCallback forgets it once it is dismissed.
	 */
	protected ModallessOKMsgDlg m_msgDlg;



	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		throw new NotSerializableException("Not serializable");
	}
	private void readObject(ObjectInputStream in)
		throws IOException
	{
		throw new NotSerializableException("Not serializable");
	}



	protected void onOK()
	{
		// Relies on the model holding exactly two rows in host, client order, which the
		// constructor and onSwap both keep.
		SelectedDriveData hostSel = m_storageModel.getRow(0);
		SelectedDriveData clientSel = m_storageModel.getRow(1);
		m_mountDlg.selectionMadeCallback(
			hostSel.getDevice(),
			clientSel.getDevice());

		super.onOK();
	}
	protected void onCancel()
	{
		m_mountDlg.selectionCancelCallback();

		super.onCancel();
	}
	protected void onSwap()
	{
		ResourceMgr mgr = ResourceMgr.getInstance();
		// Both rows are fetched before clear so the devices are still at hand after the model is
		// emptied.
		SelectedDriveData usb0 = m_storageModel.getRow(0);
		SelectedDriveData usb1 = m_storageModel.getRow(1);

		//Swap USB ports
		byte tmp = usb0.getDevice().getShareIndex();
		usb0.getDevice().setShareIndex(usb1.getDevice().getShareIndex());
		usb1.getDevice().setShareIndex(tmp);

		// Clearing first keeps the model at two rows; adding without it would leave four. Example:
		// with A at index 0 and B at 1, afterwards B has index 0 and sits in row 0 under the
		// usb.20 label, and A has index 1 in row 1.
		m_storageModel.clear();

		m_storageModel.addRow(new SelectedDriveData(
			mgr.getResourceString("select.connection.swap.usb.20"),
			usb1.getDevice()));
		m_storageModel.addRow(new SelectedDriveData(
			mgr.getResourceString("select.connection.swap.usb.11"),
			usb0.getDevice()));
	}



	public SelectStorageConnectionTypeDlg(
		MountDialog mountDlg,
		DriveData usb0,
		DriveData usb1)
	{
		super(
			mountDlg,
			ResourceMgr.getInstance().getResourceString(
				"select.connection.type.titile"),
				false);

		CConn cconn = KeyboardMgr.getInstance().getCConn();

		m_mountDlg = mountDlg;
		ResourceMgr mgr = ResourceMgr.getInstance();

		// When isAlt0Text is true, this title replaces the one passed to the base constructor.
		if (cconn.isAlt0Text())
		{
			setTitle(mgr.getResourceString("alt.0.select.connection.type.titile"));
		}
		m_msgDlg = null;

		m_storageModel = new SelectMountTableModel();
		m_storageTable = new JTable(m_storageModel);
		JScrollPane scrollPane = new JScrollPane(m_storageTable);

		m_storageTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_storageTable.setColumnSelectionAllowed(false);
		// With row and column selection both off, clicks never highlight a row; only Swap changes
		// the order shown.
		m_storageTable.setRowSelectionAllowed(false);
		m_storageTable.setRowHeight(30);
		// These renderers match the classes getColumnClass reports: Icon for column 0 and String
		// for the others.
		m_storageTable.setDefaultRenderer(
			Icon.class,
			new DriveImageTableRenderer());
		m_storageTable.setDefaultRenderer(
			String.class,
			new DriveStringTableRenderer());
		m_storageTable.setShowGrid(false);
		m_storageTable.setBackground(getBackground());
		m_storageTable.requestFocusInWindow();
		TableColumnModel tc_model = m_storageTable.getColumnModel();
		// Column 0 holds only the device image, so it is capped at 50 pixels and cannot be
		// resized.
		TableColumn col = tc_model.getColumn(0);
		col.setMaxWidth(50);
		col.setResizable(false);

		// Add to content pane
		getContentPane().add(
			BorderLayout.CENTER,
			scrollPane);

		// Show the device with share index 0 first, then 1.
		usb0.setShareIndex((byte)0);
		usb1.setShareIndex((byte)1);

		// Row order mirrors share index order, which onOK relies on to tell host from client; the
		// caller's DriveData objects keep these indexes.
		m_storageModel.addRow(new SelectedDriveData(
			mgr.getResourceString("select.connection.swap.usb.20"),
			usb0));
		m_storageModel.addRow(new SelectedDriveData(
			mgr.getResourceString("select.connection.swap.usb.11"),
			usb1));

		JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));

		m_okBtn = new JButton(mgr.getResourceString("ok.btn"));
		m_okBtn.setMnemonic(mgr.getResourceChar("ok.btn.mnemonic"));
		// Making OK the default button lets Enter confirm the current order.
		getRootPane().setDefaultButton(m_okBtn);
		m_okBtn.addActionListener(this);
		btnPanel.add(m_okBtn);

		//Add Swap btn
		m_swapBtn = new JButton(mgr.getResourceString("select.connection.swap.btn"));
		m_swapBtn.setMnemonic(mgr.getResourceChar("select.connection.swap.btn.mnemonic"));
		m_swapBtn.addActionListener(this);
		btnPanel.add(m_swapBtn);

		m_cancelBtn = new JButton(mgr.getResourceString("cancel.btn"));
		m_cancelBtn.setMnemonic(mgr.getResourceChar("cancel.btn.mnemonic"));
		m_cancelBtn.addActionListener(this);
		btnPanel.add(m_cancelBtn);
		// Add to content pane
		getContentPane().add(
			BorderLayout.SOUTH,
			btnPanel);

		setResizable(true);
		// pack runs after all components are added so the size covers both the table and the
		// button row.
		pack();
		initPosition();
	}


	public void endDialog()
	{
		// Any open message box is disposed before the base class ends the dialog.
		if (m_msgDlg != null)
		{
			m_msgDlg.dispose();
		}

		// Call super now
		super.endDialog();
	}
	/**
	 * Only the current message box clears the reference; a callback from any other dialog leaves
	 * it unchanged.
	 */
	public void okCallback(ModallessOKMsgDlg dlg)
	{
		// OK button pressed
		if (dlg.equals(m_msgDlg))
		{
			// Reset Message Box
			m_msgDlg = null;
		}
	}
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		// Buttons are matched through equals; events from any other source do nothing.
		if (source.equals(m_okBtn))
		{
			onOK();
		}
		else if (source.equals(m_swapBtn))
		{
			onSwap();
		}
		else if (source.equals(m_cancelBtn))
		{
			onCancel();
		}
	}
}
