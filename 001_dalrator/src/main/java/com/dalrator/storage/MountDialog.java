/*
 * Shows the storage drives held by MountedDriveMgr in a table and lets the user add image files,
 * remove one entry and share the selected rows over the viewport's connection. Table selection
 * decides each row's mounted flag. Every state change ends in toggleLayout, which queues
 * doToggleLayout on the event dispatch thread to recompute texts, fonts and enabled buttons from
 * m_connectionState and the selection. Connecting sends a storage init with the session token and
 * SSL choice, then hands the selected drives to MountedDriveMgr.mountDevice with share indexes in
 * row order. Child dialogs are kept in fields so only one of each is open, and their callbacks set
 * those fields back to null.
 */
package com.dalrator.storage;

import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.kvm.LogWriter;
import com.dalrator.mahogany.BaseDialog;
import com.dalrator.mahogany.IOKDlgCallback;
import com.dalrator.mahogany.IYesNoDlgCallback;
import com.dalrator.mahogany.ModallessOKMsgDlg;
import com.dalrator.mahogany.ModallessYesNoDlg;
import com.dalrator.mahogany.MsgBox;
import com.dalrator.mahogany.ViewportFrame;
import com.dalrator.resmgr.AppResMgr;
import com.dalrator.resmgr.ResourceMgr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class MountDialog extends BaseDialog
	implements 
		ActionListener,
		ListSelectionListener,
		IYesNoDlgCallback,
		IOKDlgCallback
{
	static final long serialVersionUID = -6946739068535969456L;

	/**
	 * Shared by all instances; used here only for debug traces in doToggleLayout and reloadDrives.
	 */
	protected static LogWriter s_logger = new LogWriter(MountDialog.class.getName());
	
	/**
	 * Maximum width in pixels of column 0, the icon column, which is also made non-resizable.
	 */
	public static final int IMG_COL_WIDTH = 50;
	public static final int ROW_HEIGHT = 30;
	/**
	 * Values of m_connectionState. WAITING is set while discovering and leaves texts untouched in
	 * doToggleLayout; only DISCONNECT lets the user edit the list.
	 */
	public static final int STATE_WAITING = 0;
	public static final int STATE_CONNECT = 1;
	public static final int STATE_DISCONNECT = 2;
	public static final String DRIVE_INFO_SEPERATOR = " >> "; //$NON-NLS-1$
	/**
	 * Compared case-insensitively in onAdd, so both "disk.img" and "DISK.IMG" get drive type 9
	 * instead of 12.
	 */
	public static final String FLOPPY_IMAGE_EXTENSION = ".img"; //$NON-NLS-1$
	
	protected JTable m_storageTable;
	protected JToggleButton m_connectDisconnectButton;
	protected JButton m_addButon;
	protected JButton m_removeButon;
	protected JButton m_remoteStorageServerButton;
	protected JButton m_okBtn;
	protected JProgressBar m_deviceDiscoveryProgressBar;
	protected JLabel m_infoLabel_A;
	protected JLabel m_infoLabel_B;
	/**
	 * Kept sorted so insertDriveToTable can binary-search it; its row indexes are used directly as
	 * selection indexes throughout.
	 */
	protected MountTableModel m_storageModel;
	/**
	 * Each child dialog field is non-null only while that dialog is open, which lets onRemove,
	 * onRemoteStorage and the error paths reuse an open dialog instead of opening a second one.
	 */
	protected ModallessYesNoDlg m_confirmRemoveDlg;
	protected ModallessOKMsgDlg m_msgDlg;
	protected SelectStorageConnectionTypeDlg m_selectDlg;
	protected ConnectRemoteStorageDlg m_connectRemoteStorageDlg;
	protected boolean m_isConnecting;
	protected boolean m_isDiscovering;
	/**
	 * Started at most once while non-null; setIsConnecting(false) only drops the reference.
	 */
	protected ConnectingThread m_connectThread;
	protected int m_connectionState;
	/**
	 * Start directory for the file chooser; begins at "." and follows the directory of the last
	 * approved choice.
	 */
	protected File m_currentAddDir;
	protected JCheckBox m_SSLEnabledCheckbox;
	/**
	 * Starts true so Remove stays disabled until onSelection has checked the selected rows' drive
	 * types.
	 */
	protected boolean m_bDisableRemoveButton;
	
	protected ViewportFrame m_vierwport;
	
	/**
	 * Builds three regions: the table at the top, the SSL checkbox in the middle, and a four-row
	 * grid with progress bar, info labels, action buttons and OK. It starts in STATE_DISCONNECT
	 * with discovery flagged as running. Button states are only set once the queued doToggleLayout
	 * runs, after the constructor has returned.
	 */
	public MountDialog(ViewportFrame viewport)
	{
		super(viewport, ResourceMgr.getInstance().getResourceString("mount.dialog.title"), false); //$NON-NLS-1$
		
		m_vierwport = viewport;
		
		// get resource manager:
		ResourceMgr resMgr = ResourceMgr.getInstance();
		AppResMgr appResMgr = AppResMgr.getInstance();
		
		// The connection supplies the font for every component; doToggleLayout reads it again on
		// each update, so a changed font is applied on the next layout pass.
		Font actualFont = m_vierwport.getCConn().getActualFont();
		
		m_currentAddDir = new File("."); //$NON-NLS-1$
		
		if (m_vierwport.getCConn().isAlt0Text())
		{
			this.setTitle(resMgr.getResourceString("alt.0.mount.dialog.title")); //$NON-NLS-1$			
		}
		
		// When tap is enabled, the tap sender gets dialog code 32 on opening; onAdd sends 33.
		if (m_vierwport.getCConn().isTapEnabled())
		{
			m_vierwport.getCConn().getTapSender().sendDialog(32L);
		}
		
		m_bDisableRemoveButton = true;
		
		m_connectionState = STATE_DISCONNECT;
		m_isConnecting = false;
		// Discovery is marked as running although the state is DISCONNECT; setIsDiscovering later
		// moves the state to WAITING or DISCONNECT.
		m_isDiscovering = true;
		m_connectRemoteStorageDlg = null;
		m_selectDlg = null;
		m_confirmRemoveDlg = null;
		m_msgDlg = null;
		m_connectThread = null;

		// create storage table:
		m_storageModel = new MountTableModel();
		m_storageTable = new JTable(m_storageModel);
		m_storageTable.setFont(actualFont);
		JScrollPane tableScrollPanel = new JScrollPane(m_storageTable);			
		// Several rows may be selected because every selected row is shared on connect; whole rows
		// are selected, never single cells.
		m_storageTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_storageTable.setColumnSelectionAllowed(false);
		m_storageTable.setRowSelectionAllowed(true);
		
		m_storageTable.setRowHeight(ROW_HEIGHT);
		// Renderers are chosen by column class, with column 0 holding drive icons and the other
		// columns strings.
		m_storageTable.setDefaultRenderer(Icon.class, new DriveImageTableRenderer());
		m_storageTable.setDefaultRenderer(String.class, new DriveStringTableRenderer());
		m_storageTable.setShowGrid(false);
		
		m_storageTable.setBackground(getBackground());		
		m_storageTable.requestFocusInWindow();
		
		TableColumn imgColumn = m_storageTable.getColumnModel().getColumn(0);
		imgColumn.setMaxWidth(IMG_COL_WIDTH);
		imgColumn.setResizable(false);
				
		// setup selections:
		ListSelectionModel storageSelect = m_storageTable.getSelectionModel();
		// Every selection change, including ones made in code by addRow and clearSelections, runs
		// onSelection through valueChanged.
		storageSelect.addListSelectionListener(this);				

		// main panel:
		getContentPane().add("North", tableScrollPanel); //$NON-NLS-1$
		
		// center panel:
		JPanel centerPanel = new JPanel(new BorderLayout(0, 10));
		
		// add check box to enable SSL when remotely sharing devices:
		m_SSLEnabledCheckbox = new JCheckBox(resMgr.getResourceString("passwd.dlg.ssl.enabled"), appResMgr.getResourceBool("use.ssl.port")); //$NON-NLS-1$ //$NON-NLS-2$
		m_SSLEnabledCheckbox.setMnemonic(resMgr.getResourceChar("passwd.dlg.ssl.enabled.mnemonic")); //$NON-NLS-1$
		m_SSLEnabledCheckbox.setFont(actualFont);
		centerPanel.add(m_SSLEnabledCheckbox);
		
		// add the centerPanel
		getContentPane().add("Center", centerPanel);

		// lower panel with progress bar, info labels and buttons:
		JPanel lowerPanel = new JPanel(); 
		// Four rows: progress bar, info labels, action buttons, OK button.
		lowerPanel.setLayout(new GridLayout(4, 1, 0, 10));
			
		JPanel progressBarPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
		m_deviceDiscoveryProgressBar = new JProgressBar(JProgressBar.HORIZONTAL);
		// Indeterminate and hidden at first; discoverDevices shows or hides it.
		m_deviceDiscoveryProgressBar.setIndeterminate(true);
		m_deviceDiscoveryProgressBar.setVisible(false);
		progressBarPanel.add(m_deviceDiscoveryProgressBar);
		lowerPanel.add(progressBarPanel);
		
		// info:
		JPanel infoPanel = new JPanel(new GridLayout(2, 1, 0, 10));
		m_infoLabel_A = new JLabel(resMgr.getResourceString("empty.string")); //$NON-NLS-1$
		m_infoLabel_A.setFont(actualFont);
		infoPanel.add(m_infoLabel_A);
		
		m_infoLabel_B = new JLabel(resMgr.getResourceString("empty.string")); //$NON-NLS-1$
		m_infoLabel_B.setFont(actualFont);
		infoPanel.add(m_infoLabel_B);

		lowerPanel.add(infoPanel);
		
		// main button panel:
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));			
			
		// add button
		m_addButon = new JButton(resMgr.getResourceString("add.btn")); //$NON-NLS-1$
		m_addButon.setMnemonic(resMgr.getResourceChar("add.btn.mnemonic")); //$NON-NLS-1$
		m_addButon.setFont(actualFont);
		m_addButon.addActionListener(this);
		buttonPanel.add(m_addButon);
	   
		// no remote storage button:
		m_remoteStorageServerButton = null;
		
		// connect/disconnect button
		m_connectDisconnectButton = new JToggleButton(resMgr.getResourceString("mount.dialog.connect.btn")); //$NON-NLS-1$
		m_connectDisconnectButton.setMnemonic(resMgr.getResourceChar("mount.dialog.connect.disconnect.btn.mnemonic")); //$NON-NLS-1$
		m_connectDisconnectButton.setFont(actualFont);
		m_connectDisconnectButton.addActionListener(this);
		buttonPanel.add(m_connectDisconnectButton);

		// remove button
		m_removeButon = new JButton(resMgr.getResourceString("remove.btn")); //$NON-NLS-1$
		m_removeButon.setMnemonic(resMgr.getResourceChar("remove.btn.mnemonic")); //$NON-NLS-1$
		m_removeButon.setFont(actualFont);
		m_removeButon.addActionListener(this);
		buttonPanel.add(m_removeButon);

		lowerPanel.add(buttonPanel);
		
		// add ok button:
		JPanel okPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
		m_okBtn = new JButton(resMgr.getResourceString("ok.btn")); //$NON-NLS-1$
		m_okBtn.setMnemonic(resMgr.getResourceChar("ok.btn.mnemonic")); //$NON-NLS-1$
		// OK is the default button, so Enter runs onOK.
		getRootPane().setDefaultButton(m_okBtn);
		m_okBtn.setFont(actualFont);
		m_okBtn.addActionListener(this);
		
		okPanel.add(m_okBtn);
		lowerPanel.add(okPanel);
		
		// lower panel:
		getContentPane().add("South", lowerPanel); //$NON-NLS-1$

		// Queued before pack, so the first pack uses the initial texts and the queued pass packs
		// again afterwards.
		toggleLayout();

		setResizable(true);

		pack();
		initPosition();
	}
	
	/**
	 * Serialization is refused in both directions even though the Swing superclasses are
	 * Serializable.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		throw new NotSerializableException("Not serializable"); //$NON-NLS-1$
	}

	private void readObject(ObjectInputStream in) throws IOException
	{
		throw new NotSerializableException("Not serializable"); //$NON-NLS-1$
	}	
	
	/**
	 * Uses the DriveData string of the lowest selected row as the drive id for
	 * MountedDriveMgr.removeDrive; gives an empty string when nothing is selected, since
	 * getMinSelectionIndex is then -1.
	 */
	protected String getDriveIdFromList()
	{
		String retVal = ""; //$NON-NLS-1$

		ListSelectionModel selModel = m_storageTable.getSelectionModel();

		int min = selModel.getMinSelectionIndex();
		if (min > -1)
		{
			DriveData data = m_storageModel.getRow(min);
			retVal = data.toString();
		}

		return retVal;
	}
		
	/**
	 * Appends after the last row.
	 */
	protected void addRow(DriveData newDrive)
	{
		addRow(newDrive, m_storageModel.getRowCount());
	}

	/**
	 * A drive already marked mounted is selected right after insertion. For example, inserting it
	 * at row 2 adds the interval 2..2, and the resulting selection event makes onSelection copy
	 * selection back into every row's mounted flag.
	 */
	protected void addRow(DriveData newDrive, int insertAtRow)
	{
		boolean bMounted = newDrive.isMounted();
		m_storageModel.addRow(insertAtRow, newDrive);
		
		if (bMounted)
		{
			ListSelectionModel selectModel = m_storageTable.getSelectionModel();
			selectModel.addSelectionInterval(insertAtRow, insertAtRow);					
		}		
	}

	/**
	 * Defers to the event dispatch thread through invokeLater; each call queues its own run, so
	 * several calls in a row redo the layout several times.
	 */
	protected void toggleLayout()
	{
		// update the layout on the event dispatch thread:			
		SwingUtilities.invokeLater(
			new Runnable() 
			{
				public void run()
				{
					doToggleLayout();
				}
			}
		);
	}
	
	/**
	 * Order matters: fonts first, then the early exit for locked rows, then texts by state, then
	 * enabled flags, then pack. Only this method and enableButtons change which buttons are
	 * enabled.
	 */
	protected void doToggleLayout()
	{
		ResourceMgr resMgr = ResourceMgr.getInstance();

		int iSelected = getNumDevicesSelected();
		
		Font actualFont = m_vierwport.getCConn().getActualFont();
		
		m_storageTable.setFont(actualFont);
		m_SSLEnabledCheckbox.setFont(actualFont);
		m_okBtn.setFont(actualFont);
		
		// If any selected row is locked and the dialog is not connected, connect and remove are
		// disabled and nothing else is updated, so labels, table and Add keep their previous
		// state.
		if (isDisabledDevicesSelected() && m_connectionState != STATE_CONNECT)
		{
			m_connectDisconnectButton.setEnabled(false);
			m_removeButon.setEnabled(false);
			m_removeButon.setFont(actualFont);
			return;
		}
		
		String connStr = null;
		// Connected: the toggle reads as disconnect and both info labels show the red
		// remove-devices warning.
		if (m_connectionState == STATE_CONNECT)
		{
			String strWaitPartA = null;
			String strWaitPartB = null;

			if (m_vierwport.getCConn().isAlt0Text())
			{
				strWaitPartA = resMgr.getResourceString("alt.0.mount.dialog.remove.devices.a"); //$NON-NLS-1$
				strWaitPartB = resMgr.getResourceString("alt.0.mount.dialog.remove.devices.b"); //$NON-NLS-1$
			}
			else
			{
				strWaitPartA = resMgr.getResourceString("mount.dialog.remove.devices.a"); //$NON-NLS-1$
				strWaitPartB = resMgr.getResourceString("mount.dialog.remove.devices.b"); //$NON-NLS-1$
			}
			
			connStr = resMgr.getResourceString("mount.dialog.disconnect.btn"); //$NON-NLS-1$
			m_connectDisconnectButton.setText(connStr);
			m_connectDisconnectButton.setMnemonic(resMgr.getResourceChar("mount.dialog.connect.disconnect.btn.mnemonic")); //$NON-NLS-1$
			m_infoLabel_A.setForeground(Color.RED);
			m_infoLabel_B.setForeground(Color.RED);

			m_infoLabel_A.setText(strWaitPartA);
			m_infoLabel_B.setText(strWaitPartB);
		} 
		else if (m_connectionState == STATE_DISCONNECT)
		{
			// Exactly 16 selected rows switch to the "connect.prompt" text; 16 is also the upper
			// limit for an enabled connect button further down.
			if (iSelected == 16)
			{
				connStr = resMgr.getResourceString("mount.dialog.connect.prompt.btn"); //$NON-NLS-1$
			}
			else
			{
				connStr = resMgr.getResourceString("mount.dialog.connect.btn"); //$NON-NLS-1$
			}

			m_connectDisconnectButton.setText(connStr);
			m_connectDisconnectButton.setMnemonic(resMgr.getResourceChar("mount.dialog.connect.disconnect.btn.mnemonic")); //$NON-NLS-1$
			m_infoLabel_A.setText(resMgr.getResourceString("empty.string")); //$NON-NLS-1$
			m_infoLabel_B.setText(resMgr.getResourceString("empty.string")); //$NON-NLS-1$
		}

		m_connectDisconnectButton.setFont(actualFont);
		m_infoLabel_A.setFont(actualFont);
		m_infoLabel_B.setFont(actualFont);
		// Keeps the toggle's pressed state tied to m_connectionState, so a connect attempt that
		// does not change the state leaves the button released.
		m_connectDisconnectButton.setSelected(m_connectionState == STATE_CONNECT);
		
		// control if user can edit list based on connect state:
		m_storageTable.setEnabled(m_connectionState == STATE_DISCONNECT);
		m_storageTable.setFont(actualFont);
		m_addButon.setEnabled(m_connectionState == STATE_DISCONNECT);
		m_addButon.setFont(actualFont);
		
		if (m_remoteStorageServerButton != null)
		{
			m_remoteStorageServerButton.setEnabled(m_connectionState == STATE_DISCONNECT);
		}
		
		if (s_logger.isDebugLoggingEnabled())
		{
			s_logger.debug("m_connectionState: " + m_connectionState + " devices_selected: " + iSelected); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// Enabled only in CONNECT or DISCONNECT with 1 to 16 selected rows: 0 or 17 selected rows
		// disable it, and WAITING always does.
		m_connectDisconnectButton.setEnabled(
			(m_connectionState == STATE_DISCONNECT || m_connectionState == STATE_CONNECT) && 
				iSelected > 0 && iSelected <= 16
		);		
		
		// control if user can remove items based on connect state and how many items are selected:
		m_removeButon.setEnabled(
			m_connectionState == STATE_DISCONNECT && 
				iSelected == 1 && !m_bDisableRemoveButton
		);
						
		m_connectDisconnectButton.setFont(actualFont);
		m_removeButon.setFont(actualFont);
					
		// Label texts can change the needed size, so the dialog is packed and positioned again.
		pack();
		initPosition();
	}
				
	/**
	 * Clearing fires a selection event, so onSelection then marks every row unmounted.
	 */
	public void clearSelections()
	{
		ListSelectionModel selectModel = m_storageTable.getSelectionModel();
		selectModel.clearSelection();
	}
	
	/**
	 * doToggleLayout later sets the pressed state from m_connectionState, so the state field
	 * decides the final look.
	 */
	public void setConnectDisconnect(boolean connect)
	{
		m_connectDisconnectButton.setSelected(connect);	
		toggleLayout();
	}

	/**
	 * Two passes: the first checks every chosen path and stops at the first failure with a
	 * message, and the second adds all files only if all passed. One bad file therefore rejects
	 * the whole multi-selection.
	 */
	protected void onAdd() 
	{
		ResourceMgr resMgr = ResourceMgr.getInstance();

		if (m_vierwport.getCConn().isTapEnabled())
		{
			m_vierwport.getCConn().getTapSender().sendDialog(33L);
		}
		
		String strTitle = null;

		if (m_vierwport.getCConn().isAlt0Text())
		{
			strTitle = resMgr.getResourceString("alt.0.add.mount.dlg.title"); //$NON-NLS-1$
		}
		else
		{		
			strTitle = resMgr.getResourceString("add.mount.dlg.title"); //$NON-NLS-1$
		}

		// get file to add to drives:
		JFileChooser fileChooser = new JFileChooser(m_currentAddDir);
		fileChooser.setDialogTitle(strTitle); 
		fileChooser.setApproveButtonText(resMgr.getResourceString("select.btn")); //$NON-NLS-1$
		fileChooser.setApproveButtonMnemonic(resMgr.getResourceChar("select.btn.mnemonic")); //$NON-NLS-1$
		fileChooser.setApproveButtonToolTipText(resMgr.getResourceString("mount.browse.dlg.approve.tooltip")); //$NON-NLS-1$
		fileChooser.setFileHidingEnabled(false);
		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		
		if (fileChooser.showOpenDialog(MountDialog.this) == JFileChooser.APPROVE_OPTION)
		{
			// valid path and doesn't exist yet?					
			MountedDriveMgr mountMgr = MountedDriveMgr.getInstance();
			File[] selectedFiles = fileChooser.getSelectedFiles();
			m_currentAddDir = fileChooser.getCurrentDirectory();
			
			boolean bContinueForLoop = true;
			for (int i = 0; bContinueForLoop && i < selectedFiles.length; i++)
			{
				StringBuffer strFullPath = StringBufferPool.getInstance(selectedFiles[i].getPath());

				// paths longer than 1024 characters are rejected
				if (strFullPath.length() > 1024)
				{
					bContinueForLoop = false;		
					
					// Same pattern for every error here: open a message dialog if none is open,
					// otherwise replace the text of the open one.
					if (m_msgDlg == null)
					{
						m_msgDlg = MsgBox.showModallessMsgDlg(
							MountDialog.this, 
							resMgr.getResourceString("err.unsupported.path.length"), //$NON-NLS-1$
							MountDialog.this, 268435494L
						);
						m_msgDlg.setVisible(true);
					}
					else
					{
						m_msgDlg.setMessage(
							resMgr.getResourceString("err.unsupported.path.length"), //$NON-NLS-1$
							268435494L
						);							
					}
				}
				else
				{
					// Separators are made platform-native before the existence check and the
					// duplicate check, so both compare the same form of the path.
					Helper.replaceString(strFullPath, "/", File.separator); //$NON-NLS-1$
					File fullPath = new File(strFullPath.toString());
					
					// is this a valid drive?
					if (!fullPath.exists())
					{
						bContinueForLoop = false;
						
						if (m_msgDlg == null)
						{
							m_msgDlg = MsgBox.showModallessMsgDlg(
								MountDialog.this, 
								resMgr.getResourceString("err.invalid.file.dir"), //$NON-NLS-1$
								MountDialog.this, 268435485L
							);
							m_msgDlg.setVisible(true);
						}
						else
						{
							m_msgDlg.setMessage(
								resMgr.getResourceString("err.invalid.file.dir"), //$NON-NLS-1$
								268435485L
							);
						}
					}
					else if (fullPath.isDirectory()) // only image files
					{
						bContinueForLoop = false;
						
						if (m_msgDlg == null)
						{
							m_msgDlg = MsgBox.showModallessMsgDlg(
								MountDialog.this, 
								resMgr.getResourceString("err.invalid.dir.not.iso"), //$NON-NLS-1$
								MountDialog.this, 268435485L
							);
							m_msgDlg.setVisible(true);
						}
						else
						{
							m_msgDlg.setMessage(
								resMgr.getResourceString("err.invalid.dir.not.iso"), //$NON-NLS-1$
								268435485L
							);
						}						
					}
					else
					{
						// Duplicate check against rows already in the table, using the normalized
						// path string.
						if (m_storageModel.deviceExists(strFullPath.toString()))
						{
							bContinueForLoop = false;
							
							if (m_msgDlg == null)
							{
								m_msgDlg = MsgBox.showModallessMsgDlg(
									MountDialog.this, 
									resMgr.getResourceString("err.device.exists"), //$NON-NLS-1$
									MountDialog.this, 268435486L
								);
								m_msgDlg.setVisible(true);
							}
							else
							{
								m_msgDlg.setMessage(
									resMgr.getResourceString("err.device.exists"), //$NON-NLS-1$
									268435486L
								);
							}						
						}
					}
	
					// The buffer is recycled after the checks.
					StringBufferPool.recycle(strFullPath);
				}
			}	
			
			// Reached only when every path passed the checks above.
			if (bContinueForLoop)
			{
				for (int i = 0; i < selectedFiles.length; i++)
				{
					File fileToAdd = selectedFiles[i];
					// Drive type is 12 unless the path ends in FLOPPY_IMAGE_EXTENSION, in which
					// case it is 9.
					int nDriveType = 12;
					if (fileToAdd.getPath().toLowerCase().endsWith(FLOPPY_IMAGE_EXTENSION))
					{
						nDriveType = 9;
					}
					
					StringBuffer fileStrBfr = StringBufferPool.getInstance(fileToAdd.getPath());
					Helper.replaceString(fileStrBfr, "/", File.separator); //$NON-NLS-1$
					
					// create a new drive
					DriveData newDrive = mountMgr.addDrive(fileStrBfr, nDriveType, false);					
					insertDriveToTable(newDrive);

					StringBufferPool.recycle(fileStrBfr);
				}
				
				// Drives are saved once, after all files are added.
				mountMgr.writeDrives();
				
				toggleLayout();							
			}
		}						
	}

	/**
	 * Counts by testing every model row against the selection model, so the result is at most
	 * getRowCount().
	 */
	protected int getNumDevicesSelected()
	{
		int count = 0;
		
		ListSelectionModel selectModel = m_storageTable.getSelectionModel();
		for (int i = 0; i < m_storageModel.getRowCount(); i++)
		{
			if (selectModel.isSelectedIndex(i))
			{
				count++;
			}
		}
		
		return count;
	}

	/**
	 * Returns row indexes in ascending order; shareDevices gives out share indexes in this order.
	 */
	protected Collection<Integer> getDevicesSelected()
	{
		Collection<Integer> selected = new ArrayList<Integer>();
		
		ListSelectionModel selectModel = m_storageTable.getSelectionModel();
		for (int i = 0; i < m_storageModel.getRowCount(); i++)
		{
			if (selectModel.isSelectedIndex(i))
			{
				selected.add(Integer.valueOf(i));
			}
		}
		
		return selected;
	}
	
	/**
	 * Makes selection the source of truth: each row's mounted flag becomes whether it is selected.
	 * Unselected rows lose their share index (-1) only when the manager is not sharing, so indexes
	 * survive while sharing is active. The remove flag is reset and set again if any selected
	 * row's type is outside 9, 10, 11 and 12.
	 */
	protected void onSelection()
	{
		MountedDriveMgr mountMgr = MountedDriveMgr.getInstance();
		ListSelectionModel selectModel = m_storageTable.getSelectionModel();

		m_bDisableRemoveButton = false;
		for (int i = 0; i < m_storageModel.getRowCount(); i++)
		{
			DriveData row = m_storageModel.getRow(i);
			row.setMounted(selectModel.isSelectedIndex(i));
			
			if (selectModel.isSelectedIndex(i))
			{
				if (row.getDriveType() != 11 && 
					row.getDriveType() != 12 &&
					row.getDriveType() != 9 &&
					row.getDriveType() != 10)
				{
					m_bDisableRemoveButton = true;
				}
			}
			
			if (!mountMgr.isSharingDevices() && !selectModel.isSelectedIndex(i))
			{
				row.setShareIndex((byte) -1);
			}
		}
		
		toggleLayout();
	}
	
	/**
	 * true starts a ConnectingThread only when none is referenced; false clears the reference
	 * without stopping any thread from this method.
	 */
	public void setIsConnecting(boolean connecting)
	{
		m_isConnecting = connecting;
		
		if (m_isConnecting)
		{
			if (m_connectThread == null)
			{
				m_connectThread = new ConnectingThread(this, m_vierwport.getCConn());
				m_connectThread.start();
			}
		}
		else
		{
			m_connectThread = null;
		}
		
		toggleLayout();
	}
	
	/**
	 * Maps true to STATE_WAITING and false to STATE_DISCONNECT; false sets DISCONNECT even if the
	 * state was CONNECT.
	 */
	public void setIsDiscovering(boolean discovering)
	{
		m_isDiscovering = discovering;
		
		if (m_isDiscovering)
		{
			setConnectionState(STATE_WAITING);
		}
		else
		{
			setConnectionState(STATE_DISCONNECT);
		}
		
		toggleLayout();
	}	
	
	/**
	 * Numbers the selected rows from 0 in row order and marks them mounted; for example, rows 1, 4
	 * and 7 get share indexes 0, 1 and 2. The connect button only allows 1 to 16 rows, so on that
	 * path the byte counter stays at 15 or below.
	 */
	protected void shareDevices()
	{
		byte lptAdaptor = 0;
		Collection<Integer> deviceIndexes = getDevicesSelected();
		Iterator<Integer> iter = deviceIndexes.iterator();
		Collection<DriveData> devicesSelected = new ArrayList<DriveData>();
		
		while (iter.hasNext())
		{
			int rowSelected = iter.next().intValue();
			DriveData selDrive = m_storageModel.getRow(rowSelected);
			selDrive.setShareIndex(lptAdaptor);
			selDrive.setMounted(true);
			lptAdaptor++;
			devicesSelected.add(selDrive);
		}	
		
		shareDevices(devicesSelected);
	}

	/**
	 * Saves the drives when mounting succeeds. On failure it shows the storage-server error and
	 * releases the toggle, but leaves m_connectionState as it is.
	 */
	public void shareDevices(Collection<DriveData> devicesSelected)
	{
		MountedDriveMgr mountMgr = MountedDriveMgr.getInstance();
		ResourceMgr resMgr = ResourceMgr.getInstance();

		if (mountMgr.mountDevice(devicesSelected))
		{					
			mountMgr.writeDrives();
		}
		else
		{
			String strMsg = null;

			if (m_vierwport.getCConn().isAlt0Text())
			{
				strMsg = resMgr.getResourceString("alt.0.err.storage.server.err"); //$NON-NLS-1$
			}
			else
			{
				strMsg = resMgr.getResourceString("err.storage.server.err"); //$NON-NLS-1$
			}
			
			if (m_msgDlg == null)
			{
				m_msgDlg = MsgBox.showModallessMsgDlg(
					MountDialog.this, 
					strMsg, 
					MountDialog.this, 268435464L
				);
				m_msgDlg.setVisible(true);
			}
			else
			{
				m_msgDlg.setMessage(
					strMsg,
					268435464L
				);							
			}	
			
			setConnectDisconnect(false);
		}
	}
	
	/**
	 * Setting DISCONNECT first makes repeated calls do nothing. Mounted rows are reset, the
	 * selection is cleared (which runs onSelection), and onOK is called as if OK were pressed.
	 */
	public void unshareDevices()
	{
		// only act when not already disconnected:
		if (getConnectionState() != STATE_DISCONNECT)
		{
			setConnectionState(STATE_DISCONNECT);
			
			Collection<DriveData> allDrives = m_storageModel.getCollection();
			Iterator<DriveData> iter = allDrives.iterator();
			
			while (iter.hasNext())
			{
				DriveData currentRow = iter.next();
				if (currentRow.isMounted())
				{
					currentRow.setMounted(false);
					currentRow.setShareIndex((byte) -1);
				}
			}
			clearSelections();
			onOK();
		}
	}
	
	/**
	 * By the time this runs, the toggle's pressed state already shows the new choice. Pressed: a
	 * token is needed, and the storage init with the SSL choice is sent before sharing. Without a
	 * token, storage status 2 is set and the layout refresh usually releases the toggle again.
	 * Released: the connection handles unsharing.
	 */
	protected void onConnectDisconnect()
	{
		Collection<DriveData> devicesSelected = null;
		
		if (m_connectDisconnectButton.isSelected())
		{
			byte[] token = m_vierwport.getCConn().getToken();
			if (token != null)
			{
				m_vierwport.getCConn().sendStorageInit(token, m_SSLEnabledCheckbox.isSelected());
				shareDevices();
				toggleLayout();
			}
			else
			{
				// no token available
				m_vierwport.getCConn().getViewport().setStorageStatus(2);
				toggleLayout();
			}
		}
		else
		{
			m_vierwport.getCConn().unshareDevices();
		}
	}

	/**
	 * Only asks for confirmation; the removal happens in yesNoCallback. A second click while the
	 * dialog is open just refocuses it.
	 */
	protected void onRemove()
	{
		ResourceMgr resMgr = ResourceMgr.getInstance();

		String strMsg = null;

		if (m_vierwport.getCConn().isAlt0Text())
		{
			strMsg = resMgr.getResourceString("alt.0.mount.dialog.confirm.remove"); //$NON-NLS-1$
		}
		else
		{
			strMsg = resMgr.getResourceString("mount.dialog.confirm.remove"); //$NON-NLS-1$
		}		
		
		if (m_confirmRemoveDlg == null)
		{
			m_confirmRemoveDlg = MsgBox.showModallessYesNoDlg(MountDialog.this, strMsg, this,
				268435487L);
			m_confirmRemoveDlg.setVisible(true);
		}
		else
		{
			m_confirmRemoveDlg.requestFocusInWindow();
		}
	}

	/**
	 * Shows or hides the progress bar and picks label texts by priority: the red sharing warning
	 * whenever the manager is sharing, then the black discovering text when show is true, else
	 * empty labels with their colour unchanged. It packs but does not reposition.
	 */
	public void discoverDevices(boolean show)
	{
		ResourceMgr resMgr = ResourceMgr.getInstance();
		MountedDriveMgr mountMgr = MountedDriveMgr.getInstance();

		m_deviceDiscoveryProgressBar.setVisible(show);
		String resInfo1 = null;
		String resInfo2 = null;

		if (mountMgr.isSharingDevices())
		{
			if (m_vierwport.getCConn().isAlt0Text())
			{
				resInfo1 = "alt.0.mount.dialog.remove.devices.a"; //$NON-NLS-1$
				resInfo2 = "alt.0.mount.dialog.remove.devices.b"; //$NON-NLS-1$				
			}
			else
			{
				resInfo1 = "mount.dialog.remove.devices.a"; //$NON-NLS-1$
				resInfo2 = "mount.dialog.remove.devices.b"; //$NON-NLS-1$
			}
			
			m_infoLabel_A.setForeground(Color.RED);
			m_infoLabel_B.setForeground(Color.RED);
		}
		else if (show)
		{
			if (m_vierwport.getCConn().isAlt0Text())
			{
				resInfo1 = "alt.0.mount.dialog.discovering.devices"; //$NON-NLS-1$
				resInfo2 = "empty.string"; //$NON-NLS-1$
			}
			else
			{
				resInfo1 = "mount.dialog.discovering.devices"; //$NON-NLS-1$
				resInfo2 = "empty.string"; //$NON-NLS-1$
			}
			m_infoLabel_A.setForeground(Color.BLACK);
			m_infoLabel_B.setForeground(Color.BLACK);
		}
		else
		{
			resInfo1 = "empty.string"; //$NON-NLS-1$
			resInfo2 = "empty.string"; //$NON-NLS-1$
		}

		m_infoLabel_A.setText(resMgr.getResourceString(resInfo1));
		m_infoLabel_B.setText(resMgr.getResourceString(resInfo2));
		pack();
	}

	/**
	 * Opens a single ConnectRemoteStorageDlg; clearRemoteStorageDlg sets the field back to null so
	 * a later call can open a new one.
	 */
	protected void onRemoteStorage()
	{
		if (m_connectRemoteStorageDlg == null)
		{
			m_connectRemoteStorageDlg = new ConnectRemoteStorageDlg(MountDialog.this);
			m_connectRemoteStorageDlg.setVisible(true);
		}
		else
		{
			m_connectRemoteStorageDlg.requestFocusInWindow();
		}
	}

	protected void insertDriveToTable(DriveData newDrive)
	{
		//This uses a binary array search. 
		//The returned index of the search is either the index of the desired data or the insertion point.
		//The insertion point is the (-index - 1) as defined by the Java documentation for Binary Search.
		int returnedIndex = Collections.binarySearch(m_storageModel.getCollection(), newDrive);
		if (returnedIndex < 0)		
		{								
			// For example, with rows [a, c] and a new drive b, the search returns -2 and b is
			// inserted at row 1. A drive that compares equal to an existing row gives an index of
			// 0 or more and is skipped without a message.
			addRow(newDrive, -1 - returnedIndex);
		}
	}

	/**
	 * Rebuilds the table from the manager under the dialog's monitor, inserting each drive in
	 * sorted order. Mounted drives become selected through addRow, and that selection in turn runs
	 * onSelection. Debug markers 0 to 4 trace progress, with the last one logged outside the lock.
	 */
	public void reloadDrives()
	{
		synchronized (this)
		{
			if (s_logger.isDebugLoggingEnabled())
			{
				s_logger.debug("reloadDrives - 0"); //$NON-NLS-1$
			}
			
			m_storageModel.clear();

			if (s_logger.isDebugLoggingEnabled())
			{
				s_logger.debug("reloadDrives - 1"); //$NON-NLS-1$
			}
			
			MountedDriveMgr mountMgr = MountedDriveMgr.getInstance();
			
			if (s_logger.isDebugLoggingEnabled())
			{
				s_logger.debug("reloadDrives - 2"); //$NON-NLS-1$
			}		
			
			for (Iterator<DriveData> iter = mountMgr.iterator(); iter.hasNext();)
			{
				DriveData currentData = iter.next();
				insertDriveToTable(currentData);
			}			
			
			if (s_logger.isDebugLoggingEnabled())
			{
				s_logger.debug("reloadDrives - 3"); //$NON-NLS-1$
			}
			
			toggleLayout();			
		}
		
		if (s_logger.isDebugLoggingEnabled())
		{
			s_logger.debug("reloadDrives - 4"); //$NON-NLS-1$
		}
	}

	/**
	 * Has no effect; callers may call it in any state.
	 */
	public void viewOnly(boolean vo)
	{
		// do nothing
	}
	
	/**
	 * Adds up to two remote drives at the same address and port, with share index -1. A server or
	 * upper value of -1 skips the matching drive. Drives are saved and the layout refreshed even
	 * when neither was added.
	 */
	public void onRemoteStorageShare(String remoteStorageIpAddress, short portNum, byte server, byte upper, 
		byte firstRespListDrive, byte secondRespListDrive)
	{
		MountedDriveMgr mountMgr = MountedDriveMgr.getInstance();

		// if valid server address, create and add drive
		if (server != -1)
		{
			StringBuffer strBfr = StringBufferPool.getInstance(remoteStorageIpAddress);				
			insertDriveToTable(mountMgr.addRemoteDrive(strBfr, portNum, (byte) -1, firstRespListDrive));				
			StringBufferPool.recycle(strBfr);
		}

		// if valid server address, create and add drive
		if (upper != -1)
		{
			StringBuffer strBfr = StringBufferPool.getInstance(remoteStorageIpAddress);				
			insertDriveToTable(mountMgr.addRemoteDrive(strBfr, portNum, (byte) -1, secondRespListDrive));				
			StringBufferPool.recycle(strBfr);					
		}

		mountMgr.writeDrives();
		toggleLayout();
	}

	public void clearRemoteStorageDlg()
	{
		m_connectRemoteStorageDlg = null;
	}
	
	/**
	 * Acts only on the dialog this class opened. The drive id is read before removeRow, because
	 * getDriveIdFromList reads the row at the lowest selection index; removing first would return
	 * the next row's id. The field is cleared on both answers, so the next Remove opens a new
	 * dialog.
	 */
	public void yesNoCallback(ModallessYesNoDlg dlg, boolean bYes)
	{
		if (dlg.equals(m_confirmRemoveDlg))
		{
			if (bYes)
			{
				String driveId = getDriveIdFromList();
				ListSelectionModel selModel = m_storageTable.getSelectionModel();
				
				m_storageModel.removeRow(selModel.getMinSelectionIndex());
				MountedDriveMgr mountMgr = MountedDriveMgr.getInstance();
				mountMgr.removeDrive(driveId);
				mountMgr.writeDrives();

				clearSelections();
				toggleLayout();
			}
			m_confirmRemoveDlg = null;
		}
	}
	
	/**
	 * Closes every open child dialog before the base class ends this one.
	 */
	public void endDialog()
	{	
		if (m_connectRemoteStorageDlg != null)
		{
			m_connectRemoteStorageDlg.endDialog();
		}
		
		if (m_selectDlg != null)
		{
			m_selectDlg.onCancel();
		}
		
		if (m_confirmRemoveDlg != null)
		{
			m_confirmRemoveDlg.dispose();
		}
			
		if (m_msgDlg != null)
		{
			m_msgDlg.dispose();
		}
		
		super.endDialog();
	}	
		
	/**
	 * Ignores both drives and only forgets the selection dialog.
	 */
	public void selectionMadeCallback(DriveData addedData, DriveData removedData)
	{
		selectionCancelCallback();
	}

	public void selectionCancelCallback()
	{
		m_selectDlg = null;
	}

	/**
	 * Clears the field only for the current message dialog, so the next error opens a new one
	 * instead of updating a closed one.
	 */
	public void okCallback(ModallessOKMsgDlg dlg)	
	{
		if (dlg.equals(m_msgDlg))
		{
			m_msgDlg = null;
		}
	}
		
	/**
	 * Routes by source object; a source that matches none of the buttons is ignored.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();

		if (src.equals(m_okBtn))
		{
			onOK();
		}
		else if (src.equals(m_addButon))
		{
			onAdd();
		}
		else if (src.equals(m_remoteStorageServerButton))
		{
			onRemoteStorage();
		}
		else if (src.equals(m_connectDisconnectButton))
		{
			onConnectDisconnect();
		}
		else if (src.equals(m_removeButon))
		{
			onRemove();
		}					
	}

	/**
	 * Runs on every event, including those fired while a mouse drag is still adjusting the
	 * selection.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		onSelection();
	}
	
	/**
	 * Sets the three buttons directly; the next doToggleLayout run overrides these values.
	 */
	public void enableButtons(boolean enable)
	{
		m_connectDisconnectButton.setEnabled(enable);
		m_addButon.setEnabled(enable);
		m_removeButon.setEnabled(enable);
	}
	
	public int getConnectionState()
	{
		return m_connectionState;
	}
	
	/**
	 * Does not refresh the layout; callers such as setIsDiscovering queue toggleLayout afterwards.
	 */
	public void setConnectionState(int state)
	{
		m_connectionState = state;
	}

	/**
	 * Cancel behaves exactly like OK.
	 */
	protected void onCancel()
	{
		onOK();
	}
	
	public JTable getStorageTable()
	{
		return m_storageTable;
	}
	
	/**
	 * True as soon as any selected row reports isLocked; the scan stops at the first such row.
	 */
	protected boolean isDisabledDevicesSelected()
	{
		boolean bDisabledDevicesSelected = false;
		ListSelectionModel selModel = m_storageTable.getSelectionModel();
		
		for (int i = 0; i < m_storageModel.getRowCount(); i++)
		{
			DriveData row = m_storageModel.getRow(i);
				
			if (selModel.isSelectedIndex(i))
			{
				if (row.isLocked())
				{
					bDisabledDevicesSelected = true;
					break;
				}
			}
		}
		
		return bDisabledDevicesSelected;
	}
}
