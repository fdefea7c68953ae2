package com.dalrator.mahogany;

import com.dalrator.helper.DimensionPool;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Base for the dialogs: Escape and window closing both lead to onCancel, and endDialog stores the
 * position, then disposes.
 */
public abstract class BaseDialog extends JDialog implements WindowListener
{
	static final long serialVersionUID = 6909190642902542131L;
	//////////////////////////////////////////////////////////////////////////////////
	// PROTECTED MEMBER VARIABLES
	//////////////////////////////////////////////////////////////////////////////////
	
	/** Value that is true if the user decides to click on okay */
	protected boolean ok;
	// True if we are done doing the operations in this dialog
	protected boolean done;
	// Setting to true prevents any other window from taking focus until this one is closed
	protected boolean modal;
	
	protected int m_XLocation;
	protected int m_YLocation;
	
	/**
	 * Creates a modal dialog without a parent and sets the dialog title. 
	 * 
	 * @param title The dialog box title.
	 */
	public BaseDialog(String title) {
		this(title, true);
	}
	
	/**
	 * Creates a modal/non-modal dialog without a parent and sets the dialog title. 
	 * 
	 * @param title The dialog box title.
	 * @param fIsModal Flag set to true if this is to be a modal dialog
	 */
	public BaseDialog(String title, boolean fIsModal) {
		// With no owner, title and modality are set after the no-argument super constructor.
		this.setTitle(title);
		this.setModal(fIsModal);
		_BaseDialog(fIsModal);
	}
	
	/**
	 * Creates a modal dialog with the specified Dialog as its owner and the title specified by title. 
	 * @param dlgOwner The dialog that will own this dialog
	 * @param title The dialog box title.
	 */
	public BaseDialog(Dialog dlgOwner, String title) {
		this(dlgOwner, title, true);
	}
	
	/**
	 * Creates a modal dialog with the specified Frame as its owner and the title specified by title. 
	 * @param frmOwner The frame that will contain this dialog
	 * @param title The dialog box title.
	 */
	public BaseDialog(Frame frmOwner, String title) {
		this(frmOwner, title, true);
	}
	
	/**
	 *  Creates an BaseDialog object which is dependent on the dialog instance that created it
	 *  
	 *  @param dlgOwner The dialog that will own the dialog box that we are creating
	 *  @param title The dialog box title.
	 *  @param fIsModal True for a modal dialog (parent isn't usable until this dialog sees
	 *  an endDialog event), false for a modeless one (parent is still selectable) 
	 */
	public BaseDialog(Dialog dlgOwner, String title, boolean fIsModal) {
		super	(dlgOwner, title, fIsModal);
		_BaseDialog(fIsModal);
	}

	/**
	 *  Creates an BaseDialog object which is dependent on the 
	 *  frame instance that created it
	 *  
	 *  @param frmOwner The frame that will own the dialog box that we are creating
	 *  @param title The dialog box title.
	 *  @param fIsModal True for a modal dialog (parent isn't usable until this dialog sees
	 *  an endDialog event), false for a modeless one (parent is still selectable) 
	 */
	public BaseDialog(Frame frmOwner, String title, boolean fIsModal) {
		super	(frmOwner, title, fIsModal);
		_BaseDialog(fIsModal);
	}

	/**
	 * Initializes the Base Dialog and supports the other constructors
	 * for this Base Dialog by doing high-level initialization
	 * @param isModal flag set to true if this is to be a modal dialog
	 */
	public void _BaseDialog(boolean isModal) {
		modal = isModal;
		ok = false;
		done = false;
		m_XLocation = 0;
		m_YLocation = 0;
        addWindowListener(this);

		// true fires on key release rather than key press.
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
		Action escapeAction = new AbstractAction() {
			static final long serialVersionUID = -6803159439231523484L;
			public void actionPerformed(ActionEvent evt) {
				onCancel();
			}
		};
		
		JRootPane rPane = getRootPane();
		// WHEN_IN_FOCUSED_WINDOW lets Escape work whichever child has focus.
		InputMap iMap = rPane.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW);
		ActionMap aMap = rPane.getActionMap();
		
		// Add the keystroke to the input-action map
		iMap.put(keyStroke, "ESCAPE");
		// Add the action mapping for this specific action
		aMap.put("ESCAPE", escapeAction);
	}
	
	/**
	 * ok is set before endDialog so overrides of endDialog can read the result.
	 */
	protected void onOK() {
		ok = true; 
		endDialog();
	}
	
	protected void onCancel() {
		ok = false; 
		endDialog();
	}
	
	protected void initPosition() {
		Toolkit tk = getToolkit();
		
		Dimension d1 = tk.getScreenSize();
		Dimension d2 = getSize(DimensionPool.getInstance());
		
		// Centres the dialog: a 1920-wide screen and 400-wide dialog give x 760. A dialog larger
		// than the screen gives a negative position.
		m_XLocation = (d1.width - d2.width) >> 1;
		m_YLocation = (d1.height - d2.height) >> 1;
		setLocation(m_XLocation, m_YLocation);
		
		// Only the pooled dimension is returned; the screen size is not from the pool.
		DimensionPool.recycle(d2);
	}
	
	protected void packDialog() {
		setResizable(true);
		pack();
		initPosition();
		requestFocusInWindow();
	}
	
	public void endDialog() {
		done = true;
		// Keeps the last position so a later setVisible(true) reopens the dialog there.
		m_XLocation = getX();
		m_YLocation = getY();
		dispose();
	}
	
	public void setVisible(boolean b)
	{		
        if (b) {
       		// Before initPosition or endDialog has run, the stored position is 0,0.
       		setLocation(m_XLocation, m_YLocation);
        }
        super.setVisible(b);

	}
	
	/**
	 * Equality is identity only, which stays consistent with the inherited hashCode.
	 */
	public boolean equals(Object obj) {
		boolean fIsSame = false;
		if (obj instanceof BaseDialog) {
			fIsSame = (this == obj);
		}
		return fIsSame;
	}
	
	public void windowActivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	/**
	 * Closing from the window frame counts as a cancel.
	 */
	public void windowClosing(WindowEvent e) {
		onCancel();
	}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
}
