/*
 * Builds a modeless About dialog. The static getAboutPanel lays out an icon above an HTML label
 * whose text comes from resource strings filled with version numbers. Both constructors then go
 * through _AboutDialog, which adds that panel and an OK button. The text shown depends on the
 * connection: a null or unauthenticated connection gets the version-free secure text, and
 * isAlt0Text switches to the alternate resource set. Pooled buffers and argument lists are
 * borrowed and returned within getAboutPanel. OK, Enter, Escape and window closing all reach
 * endDialog, which notifies the connection before the dialog is disposed.
 */
package com.dalrator.mahogany;

import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;
import com.dalrator.resmgr.VersionResMgr;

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
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

class AboutDialog extends BaseDialog implements ActionListener
{
	static final long serialVersionUID = 7270379176563134650L;
	//////////////////////////////////////////////////////////////////////////////////
	// PROTECTED MEMBER VARIABLES
	//////////////////////////////////////////////////////////////////////////////////
	
	protected JButton okButton;
	protected CConn m_cconn;

	/**
	 *  Creates an AboutDialog object 
	 */
	public AboutDialog(Dialog dlgOwner, CConn cconn)
	{
		// The false argument makes the dialog modeless, so the owner stays usable while it is
		// open.
		super	(dlgOwner, ResourceMgr.getInstance().getResourceString("about.dlg.title"), false);
		_AboutDialog(cconn);
	}

	/**
	 *  Creates an AboutDialog object 
	 */
	public AboutDialog(Frame frmOwner, CConn cconn)
	{
		super	(frmOwner, ResourceMgr.getInstance().getResourceString("about.dlg.title"), false);
		_AboutDialog(cconn);		
	}
	
	/**
	 *  Helper method for the constructor of the object, places commonly used
	 *  code here for re-use and effiency.
	 */
	protected void _AboutDialog(CConn cconn)
	{
		Font locale;
		ResourceMgr mgr;
		
		m_cconn = cconn;
		// The connection's font is applied to the panel, both labels and the OK button, so every
		// piece of text uses the same font.
		locale = m_cconn.getActualFont();

		// When tap is enabled, the fixed value 64L is passed to the tap sender's sendDialog before
		// the dialog is built.
		if (m_cconn.isTapEnabled()) {
			m_cconn.getTapSender().sendDialog(64L);
		}
			
		mgr = ResourceMgr.getInstance();

		// This replaces the title already set by the superclass constructor.
		if (m_cconn.isAlt0Text()) {
			this.setTitle(mgr.getResourceString("alt.0.about.dlg.title"));
		}
		JPanel aboutPanel = AboutDialog.getAboutPanel(m_cconn, locale);

		getContentPane().add("Center", aboutPanel);

		JPanel buttonPanel  = new JPanel();
		okButton = new JButton(mgr.getResourceString("ok.btn"));
		okButton.setMnemonic(mgr.getResourceChar("ok.btn.mnemonic"));
		okButton.setFont(locale);

		// Making OK the default button lets Enter close the dialog through actionPerformed and
		// onOK.
		getRootPane().setDefaultButton(okButton);

		okButton.addActionListener(this);
		buttonPanel.add(okButton);

		getContentPane().add("South", buttonPanel);

		// pack must run before initPosition, because centering uses the packed size.
		pack();

		initPosition();
	}
	
	/**
	 * Serialization is refused in both directions, even though Swing dialogs are Serializable.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		throw new NotSerializableException("Not serializable");
	}
	
	private void readObject(ObjectInputStream stream) throws IOException
	{
		throw new NotSerializableException("Not serializable");
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// STATIC METHODS
	//////////////////////////////////////////////////////////////////////////////////
	
	/**
	 *   Gets an about panel for use with both dialogs
	 */
	public static JPanel getAboutPanel(CConn cconn, Font locale)
	{
		ArrayList textArgs = null;
		StringBuffer firmwareText = null;
		ResourceMgr mgr = ResourceMgr.getInstance(); 
		// The icon name is wrapped in a pooled buffer only for the lookup and is recycled straight
		// after.
		StringBuffer iconText = StringBufferPool.getInstance("kvms.gif");
		Image icon = Helper.getIcon(iconText).getImage();
		StringBufferPool.recycle(iconText);
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		// This is a one-column grid: the image sits in row 0 and the text in row 1 after gridy++.
		// The text row gets weightx 1.0 so it takes any extra width.
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.gridwidth = 1;gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.ipadx = 0; gbc.ipady = 0;
		gbc.insets = new Insets(3, 3, 3, 3);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 0.0; gbc.weighty = 0.0;
		JPanel aboutPanel = new JPanel(gbl);
		aboutPanel.setFont(locale);
		
		JLabel imageLabel = new JLabel(new ImageIcon(icon));
		imageLabel.setFont(locale);
		gbl.setConstraints(imageLabel, gbc);
		aboutPanel.add(imageLabel);

		gbc.gridy++;
		gbc.weightx = 1.0;

		VersionResMgr rmgr = VersionResMgr.getInstance();
		StringBuffer releaseVersion = StringBufferPool.getInstance(rmgr.getResourceString("release.version"));

		// Arguments are added in the order release, major, minor, build, and the about text format
		// receives them in that order.
		textArgs = ArrayListStringBufferPool.getInstance();
		textArgs.add(releaseVersion);
		StringBuffer majorVersion = StringBufferPool.getInstance(rmgr.getResourceString("major.version"));
		textArgs.add(majorVersion);
		StringBuffer minorVersion = StringBufferPool.getInstance(rmgr.getResourceString("minor.version"));
		textArgs.add(minorVersion);
		StringBuffer buildNumber = StringBufferPool.getInstance(rmgr.getResourceString("build.number"));
		textArgs.add(buildNumber);

		String textEncoded;
		// Only an authenticated connection gets the version arguments. With a null connection, or
		// one that is not authenticated, the secure text is used without arguments.
		if (cconn != null) {

			boolean isAuth = cconn.isAuthenticated();

			if (cconn.isAlt0Text()) {
				if (isAuth)
					textEncoded = mgr.getResourceString("alt.0.about.dlg.text", textArgs);
				else
					textEncoded = mgr.getResourceString("alt.0.about.dlg.secure.text");
			} else {
				if (isAuth)
					textEncoded = mgr.getResourceString("about.dlg.text", textArgs);
				else
					textEncoded = mgr.getResourceString("about.dlg.secure.text");
			}
		} else {
			textEncoded = mgr.getResourceString("about.dlg.secure.text");
		}

		// The chosen text is copied into a pooled buffer so the firmware line can be appended to
		// it.
		StringBuffer textUnsecure = StringBufferPool.getInstance(textEncoded);
		if (cconn != null) {
			ArrayList firmwareArgs = ArrayListStringBufferPool.getInstance();
			String firmware = cconn.getFirmwareVersion();
			// The firmware line is added only when the reported version differs from the
			// resource's unknown marker.
			if (!firmware.equals(mgr.getResourceString("about.firmware.unknown"))) {
				firmwareText = StringBufferPool.getInstance(firmware);
				firmwareArgs.add(firmwareText);
				textUnsecure.append(mgr.getResourceString("about.firmware.version", firmwareArgs));
			}
			ArrayListStringBufferPool.recycle(firmwareArgs);
		}
		
		// The text is wrapped in HTML so the JLabel renders it as a centered paragraph.
		StringBuffer htmlText = StringBufferPool.getInstance("<html><p align=\"center\">");
		htmlText.append(Helper.formatToHTML(textUnsecure));
		htmlText.append("</p></html>");
		
		JLabel label = new JLabel(htmlText.toString());
		gbl.setConstraints(label, gbc);
		label.setFont(locale);
		aboutPanel.add(label);
		
		// The label already copied its text through toString. Every borrowed buffer and both lists
		// can therefore go back to their pools here.
		StringBufferPool.recycle(htmlText);
		StringBufferPool.recycle(textUnsecure);
		if (firmwareText != null) {
			StringBufferPool.recycle(firmwareText);
		}
		
		StringBufferPool.recycle(buildNumber);
		StringBufferPool.recycle(minorVersion);
		StringBufferPool.recycle(majorVersion);
		StringBufferPool.recycle(releaseVersion);
		ArrayListStringBufferPool.recycle(textArgs);

		return aboutPanel;
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	//////////////////////////////////////////////////////////////////////////////////
	
	public void endDialog()
	{
		// The connection is notified first; the base class then records the position, marks the
		// dialog done and disposes it.
		m_cconn.onAboutComplete();
		super.endDialog();
	}

	public void actionPerformed(ActionEvent e)
	{
		onOK();
	}
}
