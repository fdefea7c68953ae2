/*
 * Shows a modal dialog that lists a server's X.509 certificate chain and why it failed validation,
 * and lets the user accept it, refuse it or read more. Both constructors pass the title resource
 * to BaseDialog and then call _TrustManagerDialog, which builds the text panel through
 * getTrustManagerPanel and adds the three buttons. Button clicks reach actionPerformed, which
 * routes them to onOK, onCancel or onAbout. On accept, the fingerprint of a single-certificate
 * chain is stored in KnownHosts under the host address. endDialog tells the CConn that the trust
 * step has finished before the base class ends the dialog.
 */
package com.dalrator.mahogany;

import com.dalrator.helper.Helper;
import com.dalrator.helper.KnownHosts;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.kvm.LogWriter;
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
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A dialog for deciding whether to trust a host's SSL certificate.
 */
@SuppressWarnings("serial")
class TrustManagerDialog extends BaseDialog implements ActionListener
{

	static final long serialVersionUID = 7270379176563134651L;

	protected JButton okButton;
	protected JButton cancelButton;
	protected JButton aboutButton;
	protected CConn m_cconn;
	/**
	 * The chain shown to the user. The panel text is built from it once, during construction, and
	 * onOK reads it again to decide whether to record the host.
	 */
	protected X509Certificate[] m_chain;
	
	/**
	 * One logger is shared by all instances and by the static helpers; each debug and info message
	 * is built only when that level is enabled.
	 */
	protected static LogWriter s_log = new LogWriter(TrustManagerDialog.class.getName());
	public TrustManagerDialog(Dialog parent, CConn cconn, X509Certificate[] chain, CertificateException expt)
	{
		super(parent, ResourceMgr.getInstance().getResourceString("trust.manager.dlg.title"), true);
		_TrustManagerDialog(cconn, chain, expt);
	}
	public TrustManagerDialog(Frame parent, CConn cconn, X509Certificate[] chain, CertificateException expt)
	{
		super(parent, ResourceMgr.getInstance().getResourceString("trust.manager.dlg.title"), true);
		_TrustManagerDialog(cconn, chain, expt);
	}
	/**
	 * Shared body of both constructors. cconn must be non-null, because the font and the
	 * alternate-text flag come from it, and chain and exptn are passed unchanged to
	 * getTrustManagerPanel, which needs both to be non-null.
	 */
	protected void _TrustManagerDialog(CConn cconn, X509Certificate[] chain, CertificateException exptn)
	{
		Font fontActual = cconn.getActualFont();

		m_cconn = cconn;
		m_chain = chain;
		
		ResourceMgr resMgr = ResourceMgr.getInstance();

		// With the alternate text set, only the title and the cancel label switch to their alt.0
		// resources; the OK and About labels stay the same.
		if (m_cconn.isAlt0Text())
			setTitle(resMgr.getResourceString("alt.0.trust.manager.dlg.title"));

		JPanel panelInfo = getTrustManagerPanel(m_cconn, fontActual, m_chain, exptn);
		getContentPane().add("Center", panelInfo);

		// Add control buttons
		JPanel panelButtons = new JPanel();
		if (m_cconn.isAlt0Text())
			cancelButton = new JButton(resMgr.getResourceString("alt.0.trust.cancel.btn"));
		else
			cancelButton = new JButton(resMgr.getResourceString("trust.cancel.btn"));

		cancelButton.setMnemonic(resMgr.getResourceChar("trust.cancel.btn.mnemonic"));
		cancelButton.setFont(fontActual);
		cancelButton.addActionListener(this);
		// Cancel is the root pane's default button, so pressing Enter refuses the certificate
		// rather than accepting it.
		getRootPane().setDefaultButton(cancelButton);
		panelButtons.add(cancelButton);
		okButton = new JButton(resMgr.getResourceString("trust.ok.btn"));
		okButton.setMnemonic(resMgr.getResourceChar("trust.ok.btn.mnemonic"));
		okButton.setFont(fontActual);
		okButton.addActionListener(this);
		panelButtons.add(okButton);

		aboutButton = new JButton(resMgr.getResourceString("trust.about.btn"));
		aboutButton.setMnemonic(resMgr.getResourceChar("about.btn.mnemonic"));
		aboutButton.setFont(fontActual);
		aboutButton.addActionListener(this);
		panelButtons.add(aboutButton);

		// Add the buttons, center justified
		getContentPane().add("South", panelButtons);
		// pack sizes the dialog to its two panels before initPosition is called.
		pack();
		initPosition();
	}

	/**
	 * Both hooks throw NotSerializableException, so writing or reading this dialog through object
	 * streams always fails, even though AWT components are Serializable.
	 */
	@SuppressWarnings( { "unused", "unchecked" })
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		throw new NotSerializableException("Not serializable");
	}

	@SuppressWarnings( { "unused", "unchecked" })
	private void readObject(ObjectInputStream in) throws IOException
	{
		throw new NotSerializableException("Not serializable");

	}

	/**
	 * Returns true when every certificate before the last names the next certificate's subject
	 * as its issuer and verifies against the next certificate's public key, and the last
	 * certificate is issued and signed by itself. So chain[1] is treated as the issuer of
	 * chain[0]. An empty chain returns true without any check. A null chain throws
	 * NullPointerException.
	 */
	public static boolean isSelfSigned(X509Certificate[] chain)
	{
		// Stays null while index 0 is handled, so the pairwise checks begin with the second
		// certificate. For a chain [leaf, root]: at i = 0 the leaf's issuer is stored; at i = 1
		// the root's subject must equal that issuer and the leaf must verify with the root's key;
		// after the loop the root must name itself as issuer and verify with its own key.
		Principal prevIssuer = null;
		int chainLength = chain.length;

		for (int i = 0; i < chainLength; i++)
		{
			X509Certificate currCert = chain[i];
			Principal currIssuer = currCert.getIssuerX500Principal();
			X500Principal currSubject = currCert.getSubjectX500Principal();

			if (prevIssuer != null)
			{
				// Verify that previous issuer == current subject
				if (!currSubject.equals(prevIssuer))
				{
					if (s_log.isDebugLoggingEnabled()) s_log.debug("Subject/issuer verification failed");
					return false;
				}

				// Verify previous cert was signed with current public key

				try
				{
					PublicKey external_key = chain[i].getPublicKey();
					chain[i - 1].verify(external_key);
				}
				catch (GeneralSecurityException e)
				{
					if (s_log.isDebugLoggingEnabled()) s_log.debug("Signature verification failed");
					return false;
				}
			}

			// prevIssuer holds the previous certificate's issuer.
			prevIssuer = currIssuer;
		}

		// The last certificate must be issued and signed by itself
		if (chainLength > 0)
		{
			X509Certificate lastCert = chain[chainLength - 1];
			if (!lastCert.getIssuerX500Principal().equals(lastCert.getSubjectX500Principal()))
				return false;
			try
			{
				lastCert.verify(lastCert.getPublicKey());
			}
			catch (GeneralSecurityException e)
			{
				if (s_log.isDebugLoggingEnabled()) s_log.debug("Signature verification failed");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Builds the info panel, with the icon in grid row 0 and one HTML label in row 1. chain and
	 * exptn must be non-null; an empty chain simply lists no certificates.
	 */
	public static JPanel getTrustManagerPanel(CConn cconn, Font fontActual, X509Certificate[] chain,
	        CertificateException exptn)
	{
		ResourceMgr resMgr = ResourceMgr.getInstance();
		// The icon name is built in a pooled buffer, which goes back to the pool as soon as the
		// image has been loaded.
		StringBuffer iconName = StringBufferPool.getInstance("kvms.gif");

		Image image = Helper.getIcon(iconName).getImage();
		StringBufferPool.recycle(iconName);
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.insets = new Insets(3, 3, 3, 3);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 0;
		gbc.weighty = 0;

		// create a panel to store the information
		JPanel panelInfo = new JPanel(gbl);

		panelInfo.setFont(fontActual);

		// add the kvms icon to the panel
		JLabel lblImage = new JLabel(new ImageIcon(image));

		lblImage.setFont(fontActual);
		// setConstraints stores a copy of gbc, so the same object can be changed afterwards for
		// the next row.
		gbl.setConstraints(lblImage, gbc);
		panelInfo.add(lblImage);

		// Row 1 gets weightx 1, so the text label takes any extra width.
		gbc.gridy++;
		gbc.weightx = 1;

		StringBuffer info = StringBufferPool.getInstance(resMgr.getResourceString("trust.manager.dlg.problem"));
		StringBuffer desc = StringBufferPool.getInstance(resMgr.getResourceString("trust.manager.dlg.description"));
		
		info.append(Helper.formatNewline(desc));
		info.append(resMgr.getResourceString("trust.manager.dlg.cert.info") + '\n');
		for (X509Certificate cert : chain)
		{
			info.append(resMgr.getResourceString("trust.manager.dlg.cert.subject") + ' '
			        + cert.getSubjectX500Principal() + '\n');
			
			info.append(resMgr.getResourceString("trust.manager.dlg.cert.issuer") + ' '
			        + cert.getIssuerX500Principal() + '\n');
			
			info.append(resMgr.getResourceString("trust.manager.dlg.cert.serial") + ' '
			        + cert.getSerialNumber() + '\n');
			
			info.append(resMgr.getResourceString("trust.manager.dlg.cert.fingerprint") + ' ');
			// A fingerprint failure is logged and replaced by the fingerprint_err text, so one bad
			// certificate does not stop the rest of the list.
			try
			{
				info.append(Helper.generateCertFingerprint(cert));
			}
			catch (CertificateEncodingException e)
			{
				if (s_log.isInfoLoggingEnabled()) s_log
				        .info("Fingerprint not calculated, encoding failed ");
				
				info.append(resMgr.getResourceString("trust.manager.dlg.cert.fingerprint_err"));
			}
			catch (NoSuchAlgorithmException e)
			{
				if (s_log.isInfoLoggingEnabled()) s_log
				        .info("Fingerprint not calculated, no such digest algorithm ");

				info.append(resMgr.getResourceString("trust.manager.dlg.cert.fingerprint_err"));
			}
		}

		info.append("\n\n" + resMgr.getResourceString("trust.manager.dlg.cause") + '\n');
		// Walks the cause chain to its innermost Throwable and shows only that message. For
		// example, a CertificateException whose cause has no cause of its own shows the cause's
		// message. A null exptn throws NullPointerException here.
		Throwable cause;
		for (cause = exptn; cause.getCause() != null; cause = cause.getCause())
			;
		info.append(cause.getMessage() + '\n');
		
		// The self-signed note appears only when isSelfSigned accepts every link of the chain, not
		// just its last certificate.
		if (TrustManagerDialog.isSelfSigned(chain))
			info.append(resMgr.getResourceString("trust.manager.dlg.self.signed") + '\n');
		
		info.append("\n");

		// The text is wrapped in html tags so that the JLabel renders it as HTML across several
		// lines.
		StringBuffer temp = StringBufferPool.getInstance("<html><p align=\"left\">");
		temp.append(Helper.formatToHTML(info));
		temp.append("</p></html>");
		
		JLabel lblText = new JLabel(temp.toString());

		gbl.setConstraints(lblText, gbc);
		lblText.setFont(fontActual);
		panelInfo.add(lblText);
		
		// The pooled buffers go back only after temp.toString has produced the label's own String.
		StringBufferPool.recycle(temp);
		StringBufferPool.recycle(desc);
		StringBufferPool.recycle(info);
		return panelInfo;
	}

	/** 
	 * Called when 'ok' button is pressed.
	 */
	@Override
	protected void onOK()
	{
		// The base handling runs first. Afterwards the host is recorded only for a chain of
		// exactly one certificate, keyed by the host address and that certificate's fingerprint.
		// Any exception from this step is logged and otherwise ignored, so the accept still
		// stands.
		super.onOK();
		
		//Add the host info to the known hosts store
		if ((null != m_chain) && (1 == m_chain.length))
		{
			try 
			{
				KnownHosts.getInstance().addHostInfo(m_cconn.geHostAddr().toString(), Helper.generateCertFingerprint(m_chain[0]));
			}
			catch (Exception e)
			{
				if (s_log.isErrorLoggingEnabled()) s_log.error("Host information could not be added to known hosts for: " + m_cconn.geHostAddr().toString());
			}
		}
		
		return;
	}

	/**
	 * Called when "Cancel" button is pressed.
	 */
	@Override
	protected void onCancel()
	{
		super.onCancel();
	}

	/**
	 * Called when about button is pressed
	 * Shows additional information
	 */
	public void onAbout()
	{
		// The additional-info text is taken into a pooled buffer, handed to the connection
		// together with this dialog, and returned to the pool after the call.
		StringBuffer infoMessage = StringBufferPool.getInstance(
			ResourceMgr.getInstance().getResourceString("trust.manager.dlg.additional.info"));
		Helper.formatNewline(infoMessage);
		m_cconn.showAdditionalInfo(this, infoMessage);
		StringBufferPool.recycle(infoMessage);
		return;
	}
	
	@Override
	public void endDialog()
	{
		// The connection is told the trust step is complete before the base class ends the dialog.
		m_cconn.onTrustManagerComplete();
		super.endDialog();
	}

	public void actionPerformed(ActionEvent event)
	{
		// Events from any source other than the three buttons are ignored.
		Object object = event.getSource();

		if (object.equals(okButton))
			onOK();
		else if (object.equals(cancelButton))
			onCancel();
		else if (object.equals(aboutButton)) onAbout();
	}
}
