/*
 * Shows caller-supplied help text in a modeless dialog. getAdditionalInfoPanel stacks an icon
 * above a left-aligned HTML label built from the given StringBuffer. Both constructors go through
 * _AdditionalInfoDialog, which adds that panel and an OK button. OK, Enter, Escape and window
 * closing all reach endDialog, which tells the connection the dialog is done before it is
 * disposed.
 */
package com.dalrator.mahogany;

import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

class AdditionalInfoDialog extends BaseDialog implements ActionListener
{
	static final long serialVersionUID = 7270379176563134652L;

	protected JButton okButton;
	protected CConn m_cconn;

	/**
	 *  Creates a AdditionalInfoDialog object 
	 */
	public AdditionalInfoDialog(Dialog dlgOwner, CConn cconn, StringBuffer helpText)
	{
		// Passing false keeps the owner usable. The title may later be replaced by the alternate
		// one.
		super	(dlgOwner, ResourceMgr.getInstance().getResourceString("additional.info.dlg.title"), false);
		_AdditionalInfoDialog(cconn, helpText);
	}

	public AdditionalInfoDialog(Frame frmOwner, CConn cconn, StringBuffer helpText)
	{
		super	(frmOwner, ResourceMgr.getInstance().getResourceString("additional.info.dlg.title"), false);
		_AdditionalInfoDialog(cconn, helpText);		
	}

	protected void _AdditionalInfoDialog(CConn cconn, StringBuffer helpText)
	{
		Font locale;

		// The connection must be non-null, since its font is read before anything else.
		locale = cconn.getActualFont();
		
		m_cconn = cconn;
		
		ResourceMgr mgr = ResourceMgr.getInstance();

		if (m_cconn.isAlt0Text()) {
			this.setTitle(mgr.getResourceString("alt.0.additional.info.dlg.title"));
		}
		JPanel additionalInfoPanel = AdditionalInfoDialog.getAdditionalInfoPanel(m_cconn, locale, helpText);

		getContentPane().add("Center", additionalInfoPanel);

		JPanel buttonPanel  = new JPanel();
		okButton = new JButton(mgr.getResourceString("ok.btn"));
		okButton.setMnemonic(mgr.getResourceChar("ok.btn.mnemonic"));
		okButton.setFont(locale);

		// As the default button, OK also fires on Enter, which leads to onOK and endDialog.
		getRootPane().setDefaultButton(okButton);

		okButton.addActionListener(this);
		buttonPanel.add(okButton);

		getContentPane().add("South", buttonPanel);

		// Packing comes before initPosition, which centers the dialog using its packed size.
		pack();

		initPosition();
	}
	
	/**
	 * Serialization is refused in both directions, even though the inherited Swing dialog is
	 * Serializable.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		throw new NotSerializableException("Not serializable");
	}
	
	private void readObject(ObjectInputStream stream) throws IOException
	{
		throw new NotSerializableException("Not serializable");
	}

	/**
	 *   Gets the panel showing the icon and the additional info text
	 */
	public static JPanel getAdditionalInfoPanel(CConn cconn, Font locale, StringBuffer helpText)
	{
		// The pooled buffer exists only for the icon lookup and is recycled immediately.
		StringBuffer iconText = StringBufferPool.getInstance("kvms.gif");
		Image icon = Helper.getIcon(iconText).getImage();
		StringBufferPool.recycle(iconText);
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.gridwidth = 1;gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.ipadx = 0; gbc.ipady = 0;
		gbc.insets = new Insets(3, 3, 3, 3);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 0.0; gbc.weighty = 0.0;
		JPanel additionalInfoPanel = new JPanel(gbl);
		additionalInfoPanel.setFont(locale);

		JLabel imageLabel = new JLabel(new ImageIcon(icon));
		imageLabel.setFont(locale);
		gbl.setConstraints(imageLabel, gbc);
		additionalInfoPanel.add(imageLabel);

		// Moving to row 1 puts the text under the icon. weightx 1.0 lets the text row absorb extra
		// width.
		gbc.gridy++;
		gbc.weightx = 1.0;

		StringBuffer htmlText = null;
		
		// helpText is only read here and is never recycled, so the caller keeps ownership of it.
		htmlText = StringBufferPool.getInstance("<html><p align=\"left\">");
		htmlText.append(Helper.formatToHTML(helpText));
		htmlText.append("</p></html>");

		JLabel label = new JLabel(htmlText.toString());
		gbl.setConstraints(label, gbc);
		label.setFont(locale);
		additionalInfoPanel.add(label);
		// JLabel copied the string through toString, so the pooled buffer can be reused.
		StringBufferPool.recycle(htmlText);
		
		return additionalInfoPanel;
	}

	//////////////////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	//////////////////////////////////////////////////////////////////////////////////
	
	public void endDialog()
	{
		m_cconn.onAdditionalInfoComplete();
		super.endDialog();
	}

	public void actionPerformed(ActionEvent e)
	{
		onOK();
	}
}
