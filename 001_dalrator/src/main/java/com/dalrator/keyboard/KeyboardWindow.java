/*
 * A non-modal dialog that shows the on-screen keyboard held by KeyboardMgr, with a menu to switch
 * between the enhanced and standard layouts and to close it. Both constructors run the same setup,
 * which reads the connection and keyboard from KeyboardMgr. KeyboardMgr.getKeyboard(type, size,
 * cconn) must therefore have been called first, or the shared connection is still null. Switching
 * layouts rebuilds the content pane, and closing releases held keys before the connection is told
 * the window is gone.
 */
package com.dalrator.keyboard;

import com.dalrator.mahogany.BaseDialog;
import com.dalrator.mahogany.CConn;
import com.dalrator.resmgr.ResourceMgr;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;

public class KeyboardWindow extends BaseDialog
{
    static final long   serialVersionUID    = 4918636203247993498L;

    /**
     * Constructor for a keyboard window
     *
     * @param   owner   the owner of the dialog
     */
    public KeyboardWindow(Dialog owner)
    {
        // The false argument makes the dialog non-modal, so other windows stay usable while the
        // keyboard is open.
        super(owner, ResourceMgr.getInstance().getResourceString("keyboard.window.title"), false);
        _KeyboardWindow();
    }

    /**
     * Constructor for a keyboard window
     *
     * @param   owner   the owner of the dialog
     */
    public KeyboardWindow(Frame owner)
    {
        super(owner, ResourceMgr.getInstance().getResourceString("keyboard.window.title"), false);
        _KeyboardWindow();
    }

    protected void _KeyboardWindow()
    {
        // This value is set only by KeyboardMgr.getKeyboard(type, size, cconn); before that call
        // it is null.
        CConn   cconn   = KeyboardMgr.getInstance().getCConn();
        if (cconn.isTapEnabled())
            cconn.getTapSender().sendDialog(96L);

        // Builds the menu and lays out the enhanced keyboard, which packs the dialog, before
        // initPosition places it; sizing therefore happens before positioning.
        changeLayout();
        initPosition();

        setResizable(false);
    }

    protected void initMenu()
    {
        Keyboard            m_keyboard  = KeyboardMgr.getInstance().getKeyboard();
        ResourceMgr         resMgr      = ResourceMgr.getInstance();
        JMenuBar            menuBar     = new JMenuBar();
        ButtonGroup         bg          = new ButtonGroup();
        JMenu               mnuKeyboard = new JMenu(resMgr.getResourceString("keyboard.menu.menu"));
        // Selected by default to match the enhanced layout that changeLayout builds first.
        JRadioButtonMenuItem    mi      = new JRadioButtonMenuItem(resMgr.getResourceString("keyboard.menu.enhanced"), true);

        mnuKeyboard.add(mi);
        // The shared ButtonGroup keeps the enhanced and standard items mutually exclusive.
        bg.add(mi);
        mi.addActionListener(
                             new ActionListener()
                             {
                                 public void actionPerformed( ActionEvent e )
                                 {
                                     onEnhancedKeyboard();
                                 }
                             }
                            );

        //  standard keyboard
        mi  = new JRadioButtonMenuItem(resMgr.getResourceString("keyboard.menu.standard"),
                false);
        bg.add(mi);
        mnuKeyboard.add(mi);
        mi.addActionListener(
                             new ActionListener()
                             {
                                 public void actionPerformed( ActionEvent e )
                                 {
                                     onStandardKeyboard();
                                 }
                             }
                            );

        //  Important, we NEED to add the separator before
        //  exit
        mnuKeyboard.addSeparator();

        JMenuItem   miExit  = new javax.swing.JMenuItem(resMgr.getResourceString("menu.kvms.exit"));
        mnuKeyboard.add(miExit);
        miExit.addActionListener(
                                 new ActionListener()
                                 {
                                     public void actionPerformed( ActionEvent e )
                                     {
                                         onOK();
                                     }
                                 }
                                );

        menuBar.add(mnuKeyboard);
        //  Set the menu for the keyboard, so it can verify
        //  who's selected
        m_keyboard.setMenu(menuBar);

        setJMenuBar(menuBar);

    }/* END: initMenu()                                              */

    protected void configureLayout( boolean isEnhancedKeyboard )
    {
        Keyboard    m_keyboard  = KeyboardMgr.getInstance().getKeyboard();

        // Clears the previous layout first; without this, switching layouts would stack a second
        // keyboard panel in the pane.
        getContentPane().removeAll();

        m_keyboard.initKeyboardLockedKeys(this);

        JPanel  pnlKeyboard =   m_keyboard.getLayout(isEnhancedKeyboard);

        getContentPane().add(BorderLayout.CENTER, pnlKeyboard);
        // Sizes the dialog to the new panel's preferred size; setResizable(false) keeps the user
        // from changing it.
        pack();
    }

    /**
     * Change the layout format of the control.
     */
    public void changeLayout()
    {
        //  Reinitialize the menu
        //  because we are a totally different keyboard
        initMenu();
        configureLayout(true);
    }

    public void onOK()
    {
        //  Reset any held keys
        KeyboardMgr.getInstance().getKeyboard().unsetKeysDown();
        // Runs only after held keys are released, so the connection learns of the close once no
        // key is left held.
        KeyboardMgr.getInstance().getCConn().closeKeyboardWindow();
        super.onOK();
    }

    protected void onEnhancedKeyboard()
    {
        configureLayout(true);
    }

    protected void onStandardKeyboard()
    {
        configureLayout(false);
    }

    protected void onCancel()
    {
        // Cancel goes through onOK, so closing by either path releases held keys and notifies the
        // connection.
        onOK();
    }
}
