/*
 * Builds a modeless options dialog and pre-fills its controls from the connection, keyboard,
 * mouse, logger and stored settings. Controls are laid out row by row in one grid panel above an
 * OK/Cancel row. All control events arrive at actionPerformed, which only enables or disables
 * dependent controls until OK is pressed. onOK validates the log path, custom bandwidth, timeout
 * and port fields, pushes the chosen values to the connection, its video handler, the keyboard and
 * the logger, stores them in the settings resources, writes those resources and hands over to the
 * base dialog. endDialog disposes any open error box and tells the connection the preferences are
 * done.
 */
package com.dalrator.mahogany;

import com.dalrator.graphics.GraphicsMgr;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.kvm.LogWriter;
import com.dalrator.mouse.MouseMgr;
import com.dalrator.nativeinterface.NativeInterface2;
import com.dalrator.resmgr.AppResMgr;
import com.dalrator.resmgr.ResourceMgr;
import com.dalrator.resmgr.SettingsResMgr;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SettingsDialog extends BaseDialog implements IOKDlgCallback, 
	ActionListener
{
	static final long serialVersionUID = -3790270072148551689L;
	
	public static final int NONSECURE_CONNECTION = 0;
	public static final int SECURE_CONNECTION = 1;
	
	protected CConn m_cconn;

	public static final int LOG_ERROR = 0;
	public static final int LOG_STATUS = 1;
	public static final int LOG_INFO =  2;
	public static final int LOG_DEBUG = 3;

	/**
	 * Combo boxes whose entry counts come from app resources; the stored indices selected into
	 * them must be below those counts, since JComboBox.setSelectedIndex throws
	 * IllegalArgumentException for an index outside the list.
	 */
	protected JComboBox m_languageChoice, m_sizeChoice, m_loggingChoice, m_loggingLevel;
	protected JLabel m_sizeLabel, m_logLabel, m_bseLabel, levelLabel;
	protected JTextField m_logFileText;
	protected JButton m_logFileBrowseBtn;
	protected JCheckBox m_allowTimeoutCountdownChkBx;
	/**
	 * Custom bandwidth read at construction when the current maximum matches no preset; stays 0
	 * otherwise, and onBandwidthChange writes it back into the text field on every bandwidth
	 * selection.
	 */
	public int prevCustomBandwidth;
	/**
	 * Neither this checkbox nor the sleep-mode one below is created here; onBSEChange and onOK
	 * touch them only when they are non-null.
	 */
	protected JCheckBox m_hLevelCompressionEnabled;
	protected JCheckBox m_sleepModeEnabled;
	protected JLabel m_timeoutLabel;
	/**
	 * Timeout controls exist only when the connection allows a countdown; they stay null
	 * otherwise, so every use must check for null first.
	 */
	protected JTextField m_timeoutText;
	protected JCheckBox m_allowMouseSynchOnModeChange;
	protected JComboBox m_bseChoice;
	protected JComboBox m_bandwidthChoice;
	protected JTextField m_bandwidthText;
	/**
	 * Read while the dialog is built, to decide whether the internal port row is added, and again
	 * in onOK before that field is validated.
	 */
	public boolean internalPortConfigEnabled;
	protected JTextField m_internalPortText;
	protected JTextField m_tapPortText;
	
	protected JButton m_okBtn, m_cancelBtn;
	
	/**
	 * The one modeless error box this dialog shows; reused for each later validation error and
	 * cleared by okCallback when it is dismissed.
	 */
	protected ModallessOKMsgDlg m_msgDlg;
	
	/**Utility instances*/
	protected static LogWriter vlog = new LogWriter(SettingsDialog.class.getName());

	ViewportFrame viewport;
	
	public SettingsDialog(Dialog parent, CConn cconnection) 
	{
		super(parent, ResourceMgr.getInstance().getResourceString("options.dlg.titile"), false);
		prevCustomBandwidth = 0;
		internalPortConfigEnabled = false;
		_SettingsDialog(cconnection);
	}
	
	public SettingsDialog(Frame parent, CConn cconnection)
	{
		super(parent, ResourceMgr.getInstance().getResourceString("options.dlg.titile"), false);
		prevCustomBandwidth = 0;
		internalPortConfigEnabled = false;
		_SettingsDialog(cconnection);
	}
	
	/**
	 * Shared body of both constructors; the base dialog must already exist because it adds to the
	 * content pane, packs and positions itself.
	 */
	protected void _SettingsDialog(CConn cconnection)
	{
		m_cconn = cconnection;
		ResourceMgr resMgr = ResourceMgr.getInstance();
		m_msgDlg = null;
		// When tap is enabled, the opening of this dialog is reported through the tap sender.
		if(m_cconn.isTapEnabled())
			m_cconn.getTapSender().sendDialog(16L);
		m_hLevelCompressionEnabled = null;
		m_sleepModeEnabled = null;
		AppResMgr appResMgr = AppResMgr.getInstance();
		SettingsResMgr settingsResMgr = SettingsResMgr.getInstance();
		MouseMgr mouseMgr = MouseMgr.getInstance(m_cconn);
		JPanel optionPanel = new JPanel();
		
		GridBagLayout layout = new GridBagLayout();
		optionPanel.setLayout(layout);
		// One constraints object is reused for every cell: each row bumps gridy and resets gridx
		// to 0 for its label, and each control to the right bumps gridx. The first row therefore
		// lands at gridy 1.
		GridBagConstraints gridC = new GridBagConstraints();
		gridC.gridx = 0;
		gridC.gridy = 0;
		gridC.gridwidth = 1;
		gridC.gridheight = 1;
		gridC.fill = GridBagConstraints.BOTH;
		gridC.ipadx = 0;
		gridC.ipady = 0;
		gridC.insets = new Insets(3, 3, 3, 3);
		gridC.anchor = GridBagConstraints.WEST;
		gridC.weightx = 0.0;
		gridC.weighty = 0.0;
		Font keyboardFont, plainFont;
		keyboardFont = m_cconn.getActualFont();
		plainFont = m_cconn.getActualPlainFont();

		//Mouse synchronize Mode Settings
		m_allowMouseSynchOnModeChange = new JCheckBox(resMgr.getResourceString("options.dlg.mouse.synch.mode.change"), mouseMgr.isAllowMouseSynchOnModeChg());
		m_allowMouseSynchOnModeChange.setMnemonic(resMgr.getResourceChar("options.dlg.mouse.synch.mode.change.mnemonic"));
		m_allowMouseSynchOnModeChange.setFont(keyboardFont);
		
		gridC.gridy++;
		gridC.gridx = 0;
		// This checkbox row spans three columns; the next row sets gridwidth back to 1, or every
		// later cell would span three as well.
		gridC.gridwidth = 3;
		layout.setConstraints(m_allowMouseSynchOnModeChange, gridC);
		optionPanel.add(m_allowMouseSynchOnModeChange);
		
		//Keyboard Settings
		KeyboardMgr keyboardMgr = KeyboardMgr.getInstance();		
		int keyboardLayoutIndex = keyboardMgr.getKeyboard().getKeyboardLayout();

		JLabel langLabel = new JLabel(resMgr.getResourceString("options.dlg.language.language"));
		langLabel.setDisplayedMnemonic(resMgr.getResourceChar("options.dlg.language.language.mnemonic"));
		langLabel.setFont(keyboardFont);
		gridC.gridy++;
		gridC.gridx = 0;
		gridC.gridwidth = 1;
		layout.setConstraints(langLabel, gridC);
		optionPanel.add(langLabel);
		
		int langNum = appResMgr.getResourceInt("num.languages");
		int index;
		String langPrefix = "language.";
		
		DefaultComboBoxModel langModel = new DefaultComboBoxModel();
		for(index = 0; index < langNum; index++)
			langModel.addElement(resMgr.getResourceString(langPrefix + index));
		m_languageChoice = new JComboBox(langModel);
		
		// The keyboard's current layout index picks the entry directly, so it must lie inside the
		// language list read from resources.
		m_languageChoice.setSelectedIndex(keyboardLayoutIndex);
		langLabel.setLabelFor(m_languageChoice);
		m_languageChoice.setFont(keyboardFont);
		
		gridC.gridx++;
		layout.setConstraints(m_languageChoice, gridC);
		optionPanel.add(m_languageChoice);
		
		
		int keyboardSizeIndex = keyboardMgr.getKeyboard().getKeyboardSize();
		
		m_sizeLabel = new JLabel(resMgr.getResourceString("options.dlg.size.size"));
		m_sizeLabel.setDisplayedMnemonic(resMgr.getResourceChar("options.dlg.size.size.mnemonic"));
		m_sizeLabel.setFont(keyboardFont);
		gridC.gridy++;
		gridC.gridx = 0;
		layout.setConstraints(m_sizeLabel, gridC);
		optionPanel.add(m_sizeLabel);
		
		DefaultComboBoxModel sizeModel = new DefaultComboBoxModel();
		int sizeNum = appResMgr.getResourceInt("num.size.options");
		for(index = 0; index < sizeNum; index++)
			sizeModel.addElement(resMgr.getResourceString("options.dlg.size.size.opt." + index));
		m_sizeChoice = new JComboBox(sizeModel);
		m_sizeChoice.setSelectedIndex(keyboardSizeIndex);
		m_sizeChoice.setFont(keyboardFont);
		
		m_sizeLabel.setLabelFor(m_sizeChoice);
		gridC.gridx++;
		layout.setConstraints(m_sizeChoice, gridC);
		optionPanel.add(m_sizeChoice);
		
		//Bandwidth Settings
		JLabel bandwidthLabel;
		int bandwidthNo;
		
		int bandwidthIndex = 0;
		int bandWidth;
		bandwidthLabel = new JLabel(resMgr.getResourceString("options.dlg.bandwidth.label"));
		bandwidthLabel.setDisplayedMnemonic(resMgr.getResourceChar("options.dlg.bandwidth.label.mnemonic"));
		bandwidthLabel.setFont(keyboardFont);

		gridC.gridy++;
		gridC.gridx = 0;
		gridC.gridwidth = 1;
		layout.setConstraints(bandwidthLabel, gridC);
		optionPanel.add(bandwidthLabel);
		
		DefaultComboBoxModel bandwidthModel = new DefaultComboBoxModel();
		bandwidthNo = appResMgr.getResourceInt("num.bandwidth.modes");
		for(index = 0; index < bandwidthNo; index++)
			 bandwidthModel.addElement(resMgr.getResourceString("options.dlg.bandwidth.mode." + index));
		
		m_bandwidthChoice = new JComboBox(bandwidthModel);
		bandwidthLabel.setLabelFor(m_bandwidthChoice);
		
		bandWidth = m_cconn.getMaxBandwidth();
		// Maps the current maximum bandwidth onto the combo: 16384, 49152, 131072 and 196608 bytes
		// select entries 0 to 3, and -1 selects entry 5. Any other value, for example 100000,
		// selects entry 4, which is the custom entry.
		switch (bandWidth) 
		{
		case 16*1024:
			bandwidthIndex = 0;
			break;
		case 48*1024:
			bandwidthIndex = 1;
			break;
		case 128*1024:
			bandwidthIndex = 2;
			break;
		case 192*1024:
			bandwidthIndex = 3;
			break;
		case -1:
			bandwidthIndex = 5;
			break;
		default:
			bandwidthIndex = 4;
		}
		
		// The listener is added after this selection, so building the dialog does not run
		// onBandwidthChange.
		m_bandwidthChoice.setSelectedIndex(bandwidthIndex);
		m_bandwidthChoice.setFont(keyboardFont);
		m_bandwidthChoice.addActionListener(this);

		gridC.gridx++;
		layout.setConstraints(m_bandwidthChoice, gridC);
		optionPanel.add(m_bandwidthChoice);

		m_bandwidthText = new JTextField(16);
		// The text field is editable only for the custom entry. For 100000 it shows "100000", and
		// prevCustomBandwidth is set to 100000.
		m_bandwidthText.setEnabled(bandwidthIndex == 4);
		if(bandwidthIndex == 4)
		{
			m_bandwidthText.setText("" + m_cconn.getMaxBandwidth());
			prevCustomBandwidth = m_cconn.getMaxBandwidth();
		}
		else
			m_bandwidthText.setText(settingsResMgr.getResourceString("empty.string"));
		m_bandwidthText.setFont(keyboardFont);
		gridC.gridx++;
		layout.setConstraints(m_bandwidthText, gridC);
		optionPanel.add(m_bandwidthText);

		//BSE Settings
		int bseIndex = 0;
		
		m_bseLabel = new JLabel(resMgr.getResourceString("options.dlg.bse.label"));
		m_bseLabel.setDisplayedMnemonic(resMgr.getResourceChar("options.dlg.bse.label.mnemonic"));
		m_bseLabel.setFont(keyboardFont);

		gridC.gridy++;
		gridC.gridx = 0;
		gridC.gridwidth = 1;
		layout.setConstraints(m_bseLabel, gridC);
		optionPanel.add(m_bseLabel);
		
		DefaultComboBoxModel bseModel = new DefaultComboBoxModel();
		bandwidthNo = appResMgr.getResourceInt("num.bse.modes");
		for(index = 0; index < bandwidthNo; index++)
			 bseModel.addElement(resMgr.getResourceString("options.dlg.bse.mode." + index));
		
		m_bseChoice = new JComboBox(bseModel);
		m_bseLabel.setLabelFor(m_bseChoice);
		// Must run after both the BSE label and combo exist, since it enables or disables both
		// from the connection's bits per pixel.
		toggleBSE();
		bseIndex = m_cconn.getBSEMode();
		// Map the BSE mode to its combo box index; Integer.MAX_VALUE (no mode set) shows the last entry
		// as the login dialog does, other modes are used as is
		switch(bseIndex)
		{
		case 1:
			bseIndex = 1;
			break;
		case 2:
			bseIndex = 2;
			break;
		case 3:
			bseIndex = 3;
			break;
		case 5:
			bseIndex = 0;
			break;
		case Integer.MAX_VALUE:
			bseIndex = 5;
			break;
		default:
			break;
		}
		
		// Auto BSE overrides the mapped mode and selects entry 5.
		if(m_cconn.getAutoBSE())
			bseIndex = 5;
			
		m_bseChoice.setSelectedIndex(bseIndex);
		m_bseChoice.setFont(keyboardFont);
		m_bseChoice.addActionListener(this);

		gridC.gridx++;
		layout.setConstraints(m_bseChoice, gridC);
		optionPanel.add(m_bseChoice);
		
		//Logging
		JLabel loggingLabel;
		
		loggingLabel = new JLabel(resMgr.getResourceString("options.dlg.logging.global.logging"));
		loggingLabel.setDisplayedMnemonic(resMgr.getResourceChar("options.dlg.logging.global.logging.mnemonic"));
		loggingLabel.setFont(keyboardFont);
		gridC.gridy++;
		gridC.gridx = 0;
		layout.setConstraints(loggingLabel, gridC);
		optionPanel.add(loggingLabel);

		DefaultComboBoxModel loggingModel = new DefaultComboBoxModel();
		int logNo = appResMgr.getResourceInt("num.log.options");
		for(index = 0; index < logNo; index++)
			loggingModel.addElement(resMgr.getResourceString("options.dlg.logging.opt." + index));
		
		// The listener is added before setSelectedIndex below. That call fires this combo's action
		// event, which reaches toggleLogFileControls, so the log file controls must already exist
		// by then.
		m_loggingChoice = new JComboBox(loggingModel);
		m_loggingChoice.addActionListener(this);
		
		loggingLabel.setLabelFor(m_loggingChoice);
		m_loggingChoice.setFont(keyboardFont);
		gridC.gridx++;
		layout.setConstraints(m_loggingChoice, gridC);
		optionPanel.add(m_loggingChoice);
		
		levelLabel = new JLabel(resMgr.getResourceString("options.dlg.logging.level"));
		levelLabel.setDisplayedMnemonic(resMgr.getResourceChar("options.dlg.logging.level.mnemonic"));
		levelLabel.setFont(keyboardFont);
		gridC.gridy++;
		gridC.gridx = 0;
		layout.setConstraints(levelLabel, gridC);
		optionPanel.add(levelLabel);

		DefaultComboBoxModel loggingLevelModel = new DefaultComboBoxModel();
		int logLevelNo = appResMgr.getResourceInt("num.loglevel.options");
		for(index = 0; index < logLevelNo; index++)
			loggingLevelModel.addElement(resMgr.getResourceString("options.dlg.logging.level.opt." + index));

		m_loggingLevel = new JComboBox(loggingLevelModel);
		m_loggingLevel.addActionListener(this);
		
		levelLabel.setLabelFor(m_loggingLevel);
		m_loggingLevel.setFont(keyboardFont);
		gridC.gridx++;
		layout.setConstraints(m_loggingLevel, gridC);
		optionPanel.add(m_loggingLevel);

		gridC.gridy++;
		
		m_logLabel = new JLabel(resMgr.getResourceString("options.dlg.logging.console.logfile"));
		m_logLabel.setDisplayedMnemonic(resMgr.getResourceChar("options.dlg.logging.console.logfile.mnemonic"));
		gridC.gridx = 0;
		m_logLabel.setFont(keyboardFont);
		layout.setConstraints(m_logLabel, gridC);
		optionPanel.add(m_logLabel);
	
		m_logFileText = new JTextField(16);
		m_logLabel.setLabelFor(m_logFileText);
		m_logFileText.setText(settingsResMgr.getResourceString("log.file"));
		m_logFileText.setFont(plainFont);
		gridC.gridx++;
		layout.setConstraints(m_logFileText, gridC);
		optionPanel.add(m_logFileText);
		
		m_logFileBrowseBtn = new JButton(resMgr.getResourceString("browse.btn"));
		m_logFileBrowseBtn.setMnemonic(resMgr.getResourceChar("browse.btn.mnemonic"));
		m_logFileBrowseBtn.setFont(keyboardFont);
		m_logFileBrowseBtn.addActionListener(this);
		gridC.gridx++;
		layout.setConstraints(m_logFileBrowseBtn, gridC);
		optionPanel.add(m_logFileBrowseBtn);

		// The stored logging choice is an index whose bit 2 turns on the log file controls. For
		// example, choices 2 and 3 enable them, and choice 1 does not.
		int selectedLogOptions = settingsResMgr.getResourceInt("initial.enable.msgs");
		m_loggingChoice.setSelectedIndex(selectedLogOptions);
		
		// Maps the global logger level onto the level combo: 0, 10, 30 and 100 select entries 0 to
		// 3. Any other level, including the -10 that onOK sets when logging is off, falls back to
		// entry 0.
		switch(LogWriter.getGlobalLoggingLevel())
		{
		case 0:
			m_loggingLevel.setSelectedIndex(0);
			break;
		case 10:
			m_loggingLevel.setSelectedIndex(1);
			break;
		case 30:
			m_loggingLevel.setSelectedIndex(2);
			break;
		case 100:
			m_loggingLevel.setSelectedIndex(3);
			break;
		default:
			m_loggingLevel.setSelectedIndex(0);
			break;
		}
		
		// Applies the enable rules once for the initial selections, after every logging control
		// has been created.
		toggleLogFileControls();
		
		//Timeout
		m_allowTimeoutCountdownChkBx = null;
		m_timeoutLabel = null;
		m_timeoutText = null;
		if(m_cconn.allowTimeDown())
		{
			m_allowTimeoutCountdownChkBx = new JCheckBox(resMgr.getResourceString("options.dlg.logging.timeout"), m_cconn.isTimingDown());
			m_allowTimeoutCountdownChkBx.setMnemonic(resMgr.getResourceChar("options.dlg.logging.timeout.mnemonic"));
			m_allowTimeoutCountdownChkBx.addActionListener(this);
			
			gridC.gridy++;
			gridC.gridx = 0;
			gridC.gridwidth = 1;
			layout.setConstraints(m_allowTimeoutCountdownChkBx, gridC);
			optionPanel.add(m_allowTimeoutCountdownChkBx);
	
			m_timeoutLabel = new JLabel(resMgr.getResourceString("options.dlg.logging.timeout.limit"));
			m_timeoutLabel.setDisplayedMnemonic(resMgr.getResourceChar("options.dlg.logging.timeout.limit.mnemonic"));
			m_timeoutLabel.setFont(keyboardFont);
			gridC.gridx++;
			layout.setConstraints(m_timeoutLabel, gridC);
			optionPanel.add(m_timeoutLabel);
			
			m_timeoutText = new JTextField(settingsResMgr.getResourceString("session.timeout"));
			m_timeoutLabel.setLabelFor(m_timeoutText);
			m_timeoutText.setFont(keyboardFont);
			
			gridC.gridx++;
			layout.setConstraints(m_timeoutText, gridC);
			optionPanel.add(m_timeoutText);
			
			// Sets the initial enabled state of the limit label and field from the checkbox's
			// starting value.
			toggleTimeoutControls();
		}
		
		// The internal port row is added only when internalPortConfigEnabled is already true at
		// this point.
		if(internalPortConfigEnabled)
		{
			JLabel internalPortLabel;
			internalPortLabel = new JLabel(resMgr.getResourceString("options.dlg.internal.port"));
			internalPortLabel.setDisplayedMnemonic(resMgr.getResourceChar("options.dlg.internal.port.mnemonic"));
			gridC.gridy++;
			gridC.gridx = 0;
			layout.setConstraints(internalPortLabel, gridC);
			optionPanel.add(internalPortLabel);
			
			m_internalPortText = new JTextField(16);
	        internalPortLabel.setLabelFor(m_internalPortText);
	        m_internalPortText.setText(settingsResMgr.getResourceString("internal.tcp.port"));
			gridC.gridx++;
			layout.setConstraints(m_internalPortText, gridC);
			optionPanel.add(m_internalPortText);

			// The port can be edited only while the native interface is not loaded; onOK validates
			// the field only when it is enabled.
			boolean isLoaded = NativeInterface2.isLoaded();
			internalPortLabel.setEnabled(!isLoaded);
			m_internalPortText.setEnabled(!isLoaded);
		}
		
		// Extra row for a tap port, shown only when tap is enabled; onOK checks this field in that
		// case.
		if(m_cconn.isTapEnabled())
		{
			JLabel tapLabel;
			tapLabel = new JLabel(resMgr.getResourceString("options.dlg.tap"));
			tapLabel.setDisplayedMnemonic(resMgr.getResourceChar("options.dlg.tap.mnemonic"));
			gridC.gridy++;
			gridC.gridx = 0;
			layout.setConstraints(tapLabel, gridC);
			optionPanel.add(tapLabel);
			
			m_tapPortText = new JTextField(16);
	        tapLabel.setLabelFor(m_tapPortText);
			gridC.gridx++;
			layout.setConstraints(m_tapPortText, gridC);
			optionPanel.add(m_tapPortText);
		}
		
		getContentPane().add(BorderLayout.CENTER, optionPanel);

		JPanel pnlButton = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
		m_okBtn = new JButton(resMgr.getResourceString("ok.btn"));
		m_okBtn.setMnemonic(resMgr.getResourceChar("ok.btn.mnemonic"));		
		// Makes Enter in the dialog press OK, which routes to onOK through actionPerformed.
		getRootPane().setDefaultButton(m_okBtn);
		m_okBtn.setFont(keyboardFont);
		m_okBtn.addActionListener(this);
		pnlButton.add(m_okBtn);

		m_cancelBtn = new JButton(resMgr.getResourceString("cancel.btn"));
		m_cancelBtn.setMnemonic(resMgr.getResourceChar("cancel.btn.mnemonic"));
		m_cancelBtn.setFont(keyboardFont);
		m_cancelBtn.addActionListener(this);
		pnlButton.add(m_cancelBtn);

		getContentPane().add(BorderLayout.SOUTH, pnlButton);

		setResizable(true);
		pack();
		initPosition();
	}
	
	/**
	 * Both serialization hooks throw, so an instance of this dialog can be neither written nor
	 * read, whatever serialVersionUID says.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException 
	{
        throw new NotSerializableException("Not serializable");
    }

    private void readObject(ObjectInputStream in) throws IOException 
    {
        throw new NotSerializableException("Not serializable");
    }

	/**
	 * Enables the BSE label and combo for every bits-per-pixel value except those up to 8. For
	 * example, 8 disables them, while 16 and 31 enable them.
	 */
	protected void toggleBSE()
	{
		if(m_cconn.GetBPP() == 31)
		{
			m_bseLabel.setEnabled(true);
			m_bseChoice.setEnabled(true);
		}
		else if(m_cconn.GetBPP() <= 8)
		{
			m_bseLabel.setEnabled(false);
			m_bseChoice.setEnabled(false);
		}
		else
		{
			m_bseLabel.setEnabled(true);
			m_bseChoice.setEnabled(true);
		}
	}
	
	/**
	 * Called only when the countdown checkbox exists, since it dereferences the checkbox, label
	 * and field without null checks.
	 */
	protected void toggleTimeoutControls()
	{
		boolean isTimingDown = m_allowTimeoutCountdownChkBx.isSelected();
		m_timeoutLabel.setEnabled(isTimingDown);
		m_timeoutText.setEnabled(isTimingDown);		
	}
	
	/**
	 * The compression checkbox is enabled only when the viewer is not view-only and the first BSE
	 * entry is selected; it is skipped when no checkbox was created.
	 */
	protected void onBSEChange()
	{
		int bseSelectedIndex = m_bseChoice.getSelectedIndex();
		//Compression option is only available for the first BSE mode outside view-only
		if(m_hLevelCompressionEnabled != null)
			m_hLevelCompressionEnabled.setEnabled(!m_cconn.viewer.viewOnly.getValue() && bseSelectedIndex == 0);
	}

	/**
	 * Writes prevCustomBandwidth into the field on every selection, not only on the custom one. If
	 * no custom value was seen, the field shows "0" while disabled.
	 */
	protected void onBandwidthChange()
	{
		m_bandwidthText.setEnabled(m_bandwidthChoice.getSelectedIndex() == 4);
		m_bandwidthText.setText(prevCustomBandwidth + "");
	}
	
	/**
	 * Opens a file chooser that starts at the path currently in the log file field and accepts a
	 * single file.
	 */
	protected void onLogFileBrowse()
	{
		// When tap is enabled, the opening of the browse dialog is reported through the tap
		// sender.
		if(m_cconn.isTapEnabled())
			m_cconn.getTapSender().sendDialog(17L);
		ResourceMgr resMgr = ResourceMgr.getInstance();
		JFileChooser fc = new JFileChooser(m_logFileText.getText());
		fc.setDialogTitle(resMgr.getResourceString("options.dlg.storage.log.browse.title"));
		fc.setFileHidingEnabled(false);
		fc.setApproveButtonText(resMgr.getResourceString("select.btn"));
		fc.setApproveButtonMnemonic(resMgr.getResourceChar("select.btn.mnemonic"));
		fc.setApproveButtonToolTipText(resMgr.getResourceString("options.dlg.approve.tooltip"));
		fc.setMultiSelectionEnabled(false);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			// The pooled buffer holds the chosen path only until it is recycled at the end of this
			// block, so nothing may keep a reference to it.
			StringBuffer tmpPath = StringBufferPool.getInstance(fc.getSelectedFile().getPath());
			File f = new File(tmpPath.toString());
			boolean isDir = f.isDirectory();
			// A directory is refused with an error box and leaves the field unchanged; only a
			// non-directory path is copied into the field.
			if(isDir)
			{
				MsgBox.showErrorMsgBox(this, resMgr.getResourceString("err.not.file"), 268435480L);
			}
			else
				m_logFileText.setText(tmpPath.toString());
			StringBufferPool.recycle(tmpPath);
		}
	}
	
	/**
	 * Validates and applies the settings in a fixed order. Each failed check shows or updates the
	 * shared error box, focuses the bad field and returns. Any settings applied before that return
	 * stay applied.
	 */
	protected void onOK()
	{
		ResourceMgr resMgr = ResourceMgr.getInstance();
		SettingsResMgr settingsResMgr = SettingsResMgr.getInstance();

		String logFilePath = m_logFileText.getText().trim();
		// The log path is checked only when the chosen logging option has bit 2 set and the
		// trimmed path is non-empty. A directory path stops here, before anything is changed.
		if((m_loggingChoice.getSelectedIndex() & 2) != 0 && logFilePath.length() > 0)
		{
			File f = new File(logFilePath);
			if(f.isDirectory())
			{
				if(m_msgDlg == null)
				{
					m_msgDlg = MsgBox.showModallessMsgDlg(this, resMgr.getResourceString("err.not.file"), this, 268435480L);
					m_msgDlg.setVisible(true);
				}
				else
					m_msgDlg.setMessage(resMgr.getResourceString("err.not.file"), 268435480L);
				return;
			}
		}
		
		// BSE mode for the selected index
		int currentBSE = m_cconn.getBSEMode();
		// Maps the combo entry back to a BSE mode: entry 0 gives 5, entries 1 and 2 give 1 and 2,
		// and every other entry gives 3.
		switch(m_bseChoice.getSelectedIndex())
		{
		case 0:
			currentBSE = 5;
			break;
		case 1:
			currentBSE = 1;
			break;
		case 2:
			currentBSE = 2;
			break;
		default:
			currentBSE = 3;
		}
		
		boolean isAutoBSE = false;
		if(isAutoBSE && m_cconn.getBSEMode() == 0)
			currentBSE = 5;
		
		m_cconn.setAutoBSE(isAutoBSE);
		
		int currentBandwidth = 0;
		// Inverse of the constructor mapping: entries 0 to 3 give 16384, 49152, 131072 and 196608
		// bytes, and entry 5 gives -1. Entry 4 reads the custom field.
		switch(m_bandwidthChoice.getSelectedIndex())
		{
		case 0:
			currentBandwidth = 16*1024;
			break;
		case 1:
			currentBandwidth = 48*1024;
			break;
		case 2:
			currentBandwidth = 128*1024;
			break;
		case 3:
			currentBandwidth = 192*1024;
			break;
		case 5:
			currentBandwidth = -1;
			break;
		default:
			try
			{
				// The custom text is parsed as it is, so text with surrounding spaces or a
				// non-numeric value fails like text with letters. Zero passes, while a negative
				// number such as -1 is rejected.
				currentBandwidth = Integer.parseInt(m_bandwidthText.getText());
				if(currentBandwidth < 0)
				{
					if(m_msgDlg == null)
					{
						m_msgDlg = MsgBox.showModallessMsgDlg(this, resMgr.getResourceString("err.invalid.bandwidth"), this, 268435481L);
						m_msgDlg.setVisible(true);
					}
					else
						m_msgDlg.setMessage(resMgr.getResourceString("err.invalid.bandwidth"), 268435481L);
					m_bandwidthText.requestFocusInWindow();
					return;
				}
			}
			catch (NumberFormatException nfe) 
			{
				if(m_msgDlg == null)
				{
					m_msgDlg = MsgBox.showModallessMsgDlg(this, resMgr.getResourceString("err.invalid.bandwidth"), this, 268435481L);
					m_msgDlg.setVisible(true);
				}
				else
					m_msgDlg.setMessage(resMgr.getResourceString("err.invalid.bandwidth"), 268435481L);
				m_bandwidthText.requestFocusInWindow();
				return;
			}
		}
		
		if(isAutoBSE && currentBandwidth != m_cconn.getMaxBandwidth())
			currentBSE = 5;
		
		
		GraphicsMgr.getInstance().toggleMouse();
		int prevLangIndex = m_languageChoice.getSelectedIndex();
		int prevSizeIndex = m_sizeChoice.getSelectedIndex();
		// The chosen size and language indices are stored in the settings before the connection's
		// font and keyboard layout change calls are made.
		settingsResMgr.setResourceValue("default.size", prevSizeIndex);
		m_cconn.changeFontSize();
		MouseMgr mouseMgr = MouseMgr.getInstance(m_cconn);
		KeyboardMgr keyboardMgr = KeyboardMgr.getInstance();
		keyboardMgr.getKeyboard(prevLangIndex, prevSizeIndex, m_cconn);
		settingsResMgr.setResourceValue("default.language", prevLangIndex);
		m_cconn.changeKeyboardLayout();
		
		// The logging choice is stored first and then read back. Choice 0 sets the global level to
		// -10. Any other choice maps level entries 0 to 3 to the levels 0, 10, 30 and 100.
		settingsResMgr.setResourceValue("initial.enable.msgs", m_loggingChoice.getSelectedIndex());
		if(settingsResMgr.getResourceInt("initial.enable.msgs") == 0)
			LogWriter.setGlobalLoggingLevel(-10);
		else
		{
			switch(m_loggingLevel.getSelectedIndex())
			{
			case 0:
				LogWriter.setGlobalLoggingLevel(0);
				break;
			case 1:
				LogWriter.setGlobalLoggingLevel(10);
				break;
			case 2:
				LogWriter.setGlobalLoggingLevel(30);
				break;
			case 3:
				LogWriter.setGlobalLoggingLevel(100);
				break;
			}
		}
			
		// Skipped when the countdown controls were never created. When the countdown is selected,
		// the timeout must parse to at least 1: "0" and "abc" are both rejected.
		if(m_allowTimeoutCountdownChkBx != null)
		{
			boolean isTimingDown = m_allowTimeoutCountdownChkBx.isSelected();
			if(isTimingDown)
			{
				try
				{
					int timeout = Integer.parseInt(m_timeoutText.getText());
					if(timeout < 1)
					{
						if(m_msgDlg == null)
						{
							m_msgDlg = MsgBox.showModallessMsgDlg(this, resMgr.getResourceString("err.invalid.timeout"), this, 268435482L);
							m_msgDlg.setVisible(true);
						}
						else
							m_msgDlg.setMessage(resMgr.getResourceString("err.invalid.timeout"), 268435482L);
						m_timeoutText.requestFocusInWindow();
						return;
					}
					settingsResMgr.setResourceValue("session.timeout", timeout);
				}
				catch (NumberFormatException nfe) 
				{
					if(m_msgDlg == null)
					{
						m_msgDlg = MsgBox.showModallessMsgDlg(this, resMgr.getResourceString("err.invalid.timeout"), this, 268435482L);
						m_msgDlg.setVisible(true);
					}
					else
						m_msgDlg.setMessage(resMgr.getResourceString("err.invalid.timeout"), 268435482L);
					m_timeoutText.requestFocusInWindow();
					return;
				}
			}
			// The countdown flag is applied even when unchecked, and the connection's timeout
			// thread handler runs in both cases.
			m_cconn.setTimingDown(isTimingDown);
			m_cconn.onTimeoutThread();
		}
		
		// The internal port must parse to a non-negative number. It is then both stored in the
		// settings and set on the connection.
		if(internalPortConfigEnabled && m_internalPortText.isEnabled())
		{
			try
			{
				int intKHPortNum = Integer.parseInt(m_internalPortText.getText());
				if(intKHPortNum < 0)
				{
					if(m_msgDlg == null)
					{
						m_msgDlg = MsgBox.showModallessMsgDlg(this, resMgr.getResourceString("connect.remote.err.invalid.port"), this, 268435483L);
						m_msgDlg.setVisible(true);
					}
					else
						m_msgDlg.setMessage(resMgr.getResourceString("connect.remote.err.invalid.port"), 268435483L);
					m_internalPortText.requestFocusInWindow();
					return;
				}
				settingsResMgr.setResourceValue("internal.tcp.port", intKHPortNum);
				m_cconn.setKHPort(intKHPortNum);
			}
			catch (NumberFormatException nfe) 
			{
				if(m_msgDlg == null)
				{
					m_msgDlg = MsgBox.showModallessMsgDlg(this, resMgr.getResourceString("connect.remote.err.invalid.port"), this, 268435483L);
					m_msgDlg.setVisible(true);
				}
				else
					m_msgDlg.setMessage(resMgr.getResourceString("connect.remote.err.invalid.port"), 268435483L);
				m_internalPortText.requestFocusInWindow();
				return;
			}
		}

		if(m_cconn.isTapEnabled())
		{
			try
			{
				// An empty tap port passes. A non-empty value must parse to a number that is zero
				// or more, otherwise the error box is shown.
				if(m_tapPortText.getText().trim().length() > 0)
				{
					int tapPort = Integer.parseInt(m_tapPortText.getText());
					if(tapPort < 0)
					{
						if(m_msgDlg == null)
						{
							m_msgDlg = MsgBox.showModallessMsgDlg(this, resMgr.getResourceString("connect.remote.err.invalid.port"), this, 268435483L);
							m_msgDlg.setVisible(true);
						}
						else
							m_msgDlg.setMessage(resMgr.getResourceString("connect.remote.err.invalid.port"), 268435483L);
						m_tapPortText.requestFocusInWindow();
						return;
					}
				}
			}
			catch (NumberFormatException nfe) 
			{
				if(m_msgDlg == null)
				{
					m_msgDlg = MsgBox.showModallessMsgDlg(this, resMgr.getResourceString("connect.remote.err.invalid.port"), this, 268435483L);
					m_msgDlg.setVisible(true);
				}
				else
					m_msgDlg.setMessage(resMgr.getResourceString("connect.remote.err.invalid.port"), 268435483L);
				m_tapPortText.requestFocusInWindow();
				return;
			}
		}
		
		if(m_hLevelCompressionEnabled != null)
		{
			m_cconn.setHLevelCompressionOn(m_hLevelCompressionEnabled.isSelected());
			m_cconn.getVideoHandler().informHLevelCompressionOn(m_cconn.isHLevelCompressionOn());
		}
		
		m_cconn.setBSEMode(currentBSE);
		// The mode is passed to the video handler only when it is not Integer.MAX_VALUE.
		if(m_cconn.getBSEMode() != Integer.MAX_VALUE)
			m_cconn.getVideoHandler().informBSEMode(m_cconn.getBSEMode());
		
		mouseMgr.setAllowMouseSynchOnModeChg(m_allowMouseSynchOnModeChange.isSelected());

		// The mouse-sync choice is stored as 1 when allowed and as 0 otherwise.
		int synchMouseModeChange = 0;
		if(mouseMgr.isAllowMouseSynchOnModeChg())
			synchMouseModeChange = 1;
		settingsResMgr.setResourceValue("synch.mouse.mode.chg", synchMouseModeChange);

		m_cconn.setMaxBandwidth(currentBandwidth);
		m_cconn.getVideoHandler().informBandwidth(currentBandwidth);

		if(m_sleepModeEnabled != null)
		{
			m_cconn.setSleepMode(m_sleepModeEnabled.isSelected());
			// The video handler receives the inverse of the connection's sleep-mode flag.
			m_cconn.getVideoHandler().informSleepMode(!m_cconn.isSleepMode());
		}

		GraphicsMgr graphicsMgr = GraphicsMgr.getInstance();
		// The color mode is reset only when an image renderer exists; a VESA mode request is then
		// sent in every case.
		if(graphicsMgr.getImageRender() != null)
			graphicsMgr.getImageRender().setColorMode();
		m_cconn.getVideoHandler().requestVesaMode();
		StringBuffer tmpBuf = StringBufferPool.getInstance();
		// The log file path is stored only when the stored logging option has bit 2 set, and an
		// empty string is stored otherwise. configureLogging runs after both the path and the
		// level are in place.
		if((settingsResMgr.getResourceInt("initial.enable.msgs") & 2) != 0)
		{
			tmpBuf.append(logFilePath);
			settingsResMgr.setResourceValue("log.file", tmpBuf);
			tmpBuf.setLength(0);
		}
		else
			settingsResMgr.setResourceValue("log.file", "");
		LogWriter.configureLogging();
		StringBufferPool.recycle(tmpBuf);
		
		// Persists every value stored above before the base dialog's OK handling runs.
		settingsResMgr.writeResource();
		super.onOK();
	}
	
	/**
	 * Disposes a still-open error box before telling the connection that the preferences are
	 * complete.
	 */
	public void endDialog()
	{
		if(m_msgDlg != null)
			m_msgDlg.dispose();
		m_cconn.onPreferencesComplete();
		super.endDialog();
	}
	
	protected void toggleLogFileControls()
	{
		boolean isEnabled = (m_loggingChoice.getSelectedIndex() & 2) != 0;
		m_logLabel.setEnabled(isEnabled);
		m_logFileText.setEnabled(isEnabled);
		m_logFileBrowseBtn.setEnabled(isEnabled);

		isEnabled = m_loggingChoice.getSelectedIndex() != 0;
		levelLabel.setEnabled(isEnabled);
		m_loggingLevel.setEnabled(isEnabled);
	}
	
	protected void onLoggingCBChange()
	{
		toggleLogFileControls();
	}

	/** Call back method which will be called when the message dialog containing the ok button is dismissed */
	public void okCallback(ModallessOKMsgDlg msgDlg)
	{
		// Clears the reference only when the dismissed box is the current one, so a different box
		// closing does not drop m_msgDlg.
		if(msgDlg.equals(m_msgDlg))
			m_msgDlg = null;
	}
	
	/**
	 * Sends each event to its handler by comparing the event source with each control. The
	 * countdown checkbox may be null, which simply never matches, and sources without a branch,
	 * such as the level combo, are ignored.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		Object actionSource = ae.getSource();
		if(actionSource.equals(m_okBtn))
			onOK();
		else if(actionSource.equals(m_cancelBtn))
			onCancel();
		else if(actionSource.equals(m_loggingChoice))
			onLoggingCBChange();
		else if(actionSource.equals(m_logFileBrowseBtn))
			onLogFileBrowse();
		else if(actionSource.equals(m_allowTimeoutCountdownChkBx))
			toggleTimeoutControls();
		else if(actionSource.equals(m_bseChoice))
			onBSEChange();
		else if(actionSource.equals(m_bandwidthChoice))
			onBandwidthChange();
	}
}
