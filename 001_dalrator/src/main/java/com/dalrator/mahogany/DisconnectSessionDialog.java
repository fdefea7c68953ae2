/*
 * Non-modal dialog that lists the connection's valid users in a single-selection table so that one
 * of them can be chosen for disconnection. The OK button is enabled only while a row is selected.
 * OK or a double-click either rejects the user's own session with a message box or opens a yes/no
 * confirmation. A yes answer asks the video handler to disconnect the chosen slot and closes this
 * dialog. Both child boxes are held in fields so at most one of each is open, and their callbacks
 * null those fields when they close.
 */
package com.dalrator.mahogany;

import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.mahoganyprotocol.User;
import com.dalrator.resmgr.ResourceMgr;
import com.dalrator.storage.DriveIntTableRenderer;
import com.dalrator.storage.DriveStringTableRenderer;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** A dialog class for letting a user disconnect another user */
public class DisconnectSessionDialog extends BaseDialog implements IYesNoDlgCallback,
                                                                   IOKDlgCallback,
                                                                   ActionListener,
                                                                   ListSelectionListener,
                                                                   MouseListener
{
    static final long serialVersionUID = -6946739068535969456L;

    protected DisconnectSessiontTableModel      m_model;
    protected JTable                            m_userTable;
    protected JButton                           m_okBtn;
    protected JButton                           m_cancelBtn;
    /**
     * Null while no confirmation box is open; onOK focuses the existing box instead of opening
     * another.
     */
    protected ModallessYesNoDlg                 m_requestDisconnectDlg;
    protected ModallessOKMsgDlg                 m_msgDlg;
    protected CConn                             m_cconn;

    public DisconnectSessionDialog( Dialog dialogOwner, CConn cconn )
    {
        super( dialogOwner,
               ResourceMgr.getInstance().getResourceString( "disconnect.session.dlg.title" ),
               false );
        _DisconnectSessionDialog( cconn );
    }

    public DisconnectSessionDialog( Frame frameOwner, CConn cconn )
    {
        super( frameOwner,
               ResourceMgr.getInstance().getResourceString( "disconnect.session.dlg.title" ),
               false);
        _DisconnectSessionDialog( cconn );
    }

    /**
     * Shared by both constructors and run after the superclass has set the owner and title.
     */
    protected void _DisconnectSessionDialog( CConn cconn )
    {
        String name;
        
        m_cconn = cconn;
        ResourceMgr r = ResourceMgr.getInstance();
        m_model = new DisconnectSessiontTableModel();
        User []u = cconn.getUsers();
        String fullCtrl = r.getResourceString( "user.state.0" );
        String viewOnly = r.getResourceString( "user.state.1" );
        String type;
        m_requestDisconnectDlg = null;
        m_msgDlg = null;

        // Notify the tap sender that the dialog has popped up
        if( cconn.isTapEnabled() ) {
            cconn.getTapSender().sendDialog( 50L );
        }

        // The loop index is the slot number in the users array, so rows keep their slot ids even
        // when invalid users are skipped: if users 0 and 2 are valid, rows 0 and 1 carry ids 0 and
        // 2.
        for( byte i = 0; i < u.length; ++i ) {
            if( u[i].isUserValid() == true ) {
                if( u[i].isUserTakenFullControl() == true )
                    type = fullCtrl;
                else
                    type = viewOnly;
                DisconnectCandidate candidate = new DisconnectCandidate( i,
                                                     u[i].getUserNameStr(), type,
                                                     u[i].isThisUserIdentity() );
                m_model.addRow( candidate );
            }
        }
        m_userTable = new JTable( m_model );
        
        JScrollPane sp = new JScrollPane( m_userTable );
        
        // Only one row can be selected, which onOK and yesNoCallback rely on when they read the
        // minimum selection index.
        m_userTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        m_userTable.setColumnSelectionAllowed( false );
        m_userTable.setRowSelectionAllowed( true );

        m_userTable.setDefaultRenderer( String.class,
                                        new DriveStringTableRenderer() );
        m_userTable.setDefaultRenderer( Integer.class,
                                        new DriveIntTableRenderer() );
        m_userTable.setShowGrid( false );
        m_userTable.setBackground( getBackground() );
        m_userTable.requestFocusInWindow();
        // Selection changes re-run onSelection, which turns OK on or off; mouse clicks are watched
        // for double-clicks.
        m_userTable.getSelectionModel().addListSelectionListener( this );
        m_userTable.addMouseListener( this );

        // Add the table to the dialog
        getContentPane().add( "Center", sp );
        
        JPanel northPanel = new JPanel( new FlowLayout( FlowLayout.CENTER,
                                                        20, 5 ) );
        // Create the OK button
        m_okBtn = new JButton( r.getResourceString( "ok.btn" ) );
        m_okBtn.setMnemonic( r.getResourceChar( "ok.btn.mnemonic" ) );
        // Making OK the default button lets Enter trigger it, but only once it is enabled.
        getRootPane().setDefaultButton( m_okBtn );
        // Stays disabled until a row is selected.
        m_okBtn.setEnabled( false );
        m_okBtn.addActionListener( this );
        northPanel.add( m_okBtn );
        // Create the Cancel button
        m_cancelBtn = new JButton( r.getResourceString( "cancel.btn" ) );
        m_cancelBtn.setMnemonic( r.getResourceChar( "cancel.btn.mnemonic" ) );
        m_cancelBtn.addActionListener( this );
        northPanel.add( m_cancelBtn );

        // Add the button panel to the dialog, SOUTH
        getContentPane().add( "South", northPanel );

        setResizable( true );

        // Pack the dialog according to the preferred sizes
        pack();

        // Position the dialog
        initPosition();
    }

    /**
     * Serialization is refused in both directions by throwing NotSerializableException.
     */
    private void writeObject(ObjectOutputStream os) throws IOException {
        throw new NotSerializableException("Not serializable");
    }
        
    private void readObject(ObjectInputStream in) throws IOException {
        throw new NotSerializableException("Not serializable");
    }
        
    protected void onSelection()
    {
        // getMinSelectionIndex returns -1 when nothing is selected.
        int id = m_userTable.getSelectionModel().getMinSelectionIndex();
        // Check if there is a selected entry in the table
        m_okBtn.setEnabled( id > -1 ? true : false );
    }

    protected void onOK()
    {
        ResourceMgr r = ResourceMgr.getInstance();
        // Uses the connection held by KeyboardMgr, not m_cconn, to choose the message text.
        CConn cconn = KeyboardMgr.getInstance().getCConn();
        String msg;
        
        // Check which user is selected
        int id = m_userTable.getSelectionModel().getMinSelectionIndex();
        // With no row selected the self check is skipped and the confirmation still opens;
        // yesNoCallback then disconnects no one.
        if( id > -1 ) {
            DisconnectCandidate de = m_model.getRow( id );
            // Check to make sure it is not you
            if( de.isSelf() == true ) {
                // Chooses between two resource keys for the same message, based on the
                // connection's alternate-text setting.
                if( cconn.isAlt0Text() ) {
                    msg = "alt.0.disconnect.session.dlg.cant.disconnect.self";
                }
                else {
                    msg = "disconnect.session.dlg.cant.disconnect.self";
                }

                // Can't disconnect this session, prompt with OK
                if( m_msgDlg == null ) {
                    m_msgDlg = MsgBox.showModallessMsgDlg( this, 
                                       r.getResourceString( msg ),
                                       this,
                                       268435478L );
                    m_msgDlg.setVisible( true );
                }
                else {
                    m_msgDlg.requestFocusInWindow();
                }
                return;
            }
        }
            
        // Request disconnecting the user
        if( m_requestDisconnectDlg == null ) {
            m_requestDisconnectDlg = MsgBox.showModallessYesNoDlg( this,
                                          r.getResourceString( "disconnect.session.dlg.disconnect.user" ),
                                          this,
                                          268435479L );
            m_requestDisconnectDlg.setVisible( true );
        }
        else {
            m_requestDisconnectDlg.requestFocusInWindow();
        }
    }

    /** Called from within calls from inside the ModallessYesNoDlg. Must close
     * the dlg and empty the reference to the dialog because the destruction
     * can't happen inside the calling stack.
     */
    public void yesNoCallback( ModallessYesNoDlg dlg, boolean yesBtn )
    {
        // Callbacks from any other yes/no box are ignored.
        if( dlg.equals( m_requestDisconnectDlg ) == true ) {
            if( yesBtn == true ) {
                // Check which user is selected
                int id = m_userTable.getSelectionModel().getMinSelectionIndex();
                if( id > -1 ) {
                    DisconnectCandidate de = m_model.getRow( id );
                    // Passes the slot id stored in the candidate, not the table row index.
                    m_cconn.getVideoHandler().disconnectUser( de.getId() );
                    // Close the popup
                    super.onOK();
                }
            }
            // Cleared for either answer so that the next OK opens a new confirmation.
            m_requestDisconnectDlg = null;
        }
    }

    /** Close the dialog */
    public void endDialog()
    {
        // Dispose the dialog
        if( m_requestDisconnectDlg != null ) {
            // Child boxes are disposed before the superclass ends this dialog, so none stays open
            // after its owner is gone.
            m_requestDisconnectDlg.dispose();
            m_requestDisconnectDlg = null;
        }
        if( m_msgDlg != null ) {
            m_msgDlg.dispose();
            m_msgDlg = null;
        }
       super.endDialog();
    }

    /** Refresh the user list from the given connection */
    public void updateSessionDialog( CConn cconn )
    {
        // Rebuilds every row from the given connection, with the same filtering and slot numbering
        // as construction.
        m_model.clear();
 
        ResourceMgr r = ResourceMgr.getInstance();
        User []u = cconn.getUsers();
        String fullCtrl = r.getResourceString( "user.state.0" );
        String viewOnly = r.getResourceString( "user.state.1" );
        String type;
        for( byte i = 0; i < u.length; ++i ) {
            if( u[i].isUserValid() == true ) {
                if( u[i].isUserTakenFullControl() == true )
                    type = fullCtrl;
                else
                    type = viewOnly;
                DisconnectCandidate candidate = new DisconnectCandidate( i,
                                                           u[i].getUserNameStr(),
                                                           type,
                                                           u[i].isThisUserIdentity() );
                m_model.addRow( candidate );
            }
        }
        
        // Check for selection
        onSelection();
    }

    // Callback for OK message box
    public void okCallback( ModallessOKMsgDlg dlg )
    {
        // Only the tracked message box clears the field; onOK will then create a new box.
        if( dlg.equals( m_msgDlg ) ) {
            m_msgDlg = null;
        }
    }

    public void actionPerformed( ActionEvent ae )
    {
        Object o = ae.getSource();
        // Handles the two buttons; events from any other source are ignored.
        if( o.equals( m_okBtn ) ) {
            onOK();
        }
        else if( o.equals( m_cancelBtn ) ) {
            onCancel();
        }
    }

    public void valueChanged( ListSelectionEvent lse )
    {
        onSelection();
    }

    public void mouseClicked( MouseEvent me )
    {
        // A double-click acts like pressing OK, even while the OK button itself is disabled.
        if( me.getClickCount() == 2 ) {
            onOK();
        }
    }

    public void mouseEntered( MouseEvent me )
    {
    }
    
    public void mouseExited( MouseEvent me )
    {
    }
    
    public void mousePressed( MouseEvent me )
    {
    }

    public void mouseReleased( MouseEvent me )
    {
    }
}
